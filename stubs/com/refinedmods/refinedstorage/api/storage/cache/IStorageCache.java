// Stand-in for Refined Storage's IStorageCache: only what CraftFlow calls.
package com.refinedmods.refinedstorage.api.storage.cache;

import com.refinedmods.refinedstorage.api.util.IStackList;

public interface IStorageCache<T> {
    IStackList<T> getList();
}
