// Stand-in for JEI's Internal: only what CraftFlow calls. JEI sets the runtime once its plugins
// are loaded; before that asking for it fails.
package mezz.jei.common;

import mezz.jei.api.runtime.IJeiRuntime;

public final class Internal {
    private static IJeiRuntime runtime;

    private Internal() {}

    public static IJeiRuntime getJeiRuntime() {
        if (runtime == null) throw new IllegalStateException("Jei Runtime has not been created yet.");
        return runtime;
    }

    public static void setRuntime(IJeiRuntime jeiRuntime) { runtime = jeiRuntime; }
}
