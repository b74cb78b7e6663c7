// Stand-in for CrockPot's FoodCategory: only what CraftFlow calls.
package com.sihenzhang.crockpot.base;

public enum FoodCategory { MEAT, MONSTER, FISH, EGG, FRUIT, VEGGIE, DAIRY, SWEETENER, FROZEN, INEDIBLE }
