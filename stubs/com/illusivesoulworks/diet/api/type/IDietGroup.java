// Stand-in for Diet's IDietGroup: only what CraftFlow calls.
package com.illusivesoulworks.diet.api.type;

public interface IDietGroup {
    String getName();
    float getDefaultValue();
}
