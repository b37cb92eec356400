package com.refinedmods.refinedstorage.api.resource.list;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

/**
 * Stand-in for Refined Storage's MutableResourceList (outside code): only its OperationResult, one change to an amount.
 */
public interface MutableResourceList {
    record OperationResult(ResourceKey resource, long change) {
    }
}
