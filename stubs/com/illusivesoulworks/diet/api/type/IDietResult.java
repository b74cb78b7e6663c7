// Stand-in for Diet's IDietResult: the group values one food gives.
package com.illusivesoulworks.diet.api.type;

import java.util.Map;

public interface IDietResult {
    Map<IDietGroup, Float> get();
}
