// Stand-in for Goety's Research: only what CraftFlow calls.
package com.Polarice3.Goety.common.research;

public class Research {
    private final String id;

    public Research(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
