// Stand-in for Lychee's PostAction: only what CraftFlow calls.
package snownee.lychee.core.post;

import java.util.ArrayList;
import java.util.List;

public abstract class PostAction {
    private final List<Object> conditions = new ArrayList<>();

    public List<Object> getConditions() { return conditions; }
}
