// Stand-in for Refined Storage's Action: only what CraftFlow calls.
package com.refinedmods.refinedstorage.api.util;

public enum Action { PERFORM, SIMULATE }
