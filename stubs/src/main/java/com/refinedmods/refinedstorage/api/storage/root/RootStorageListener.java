package com.refinedmods.refinedstorage.api.storage.root;

import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;

/**
 * Stand-in for Refined Storage's RootStorageListener (outside code): told of every change to a root storage.
 */
public interface RootStorageListener {
    void changed(MutableResourceList.OperationResult change);
}
