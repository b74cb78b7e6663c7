// Stand-in for Forge's DistExecutor: runs code only on the given side.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> code) {
        if (ModList.hostDist() == side) code.get().run();
    }
}
