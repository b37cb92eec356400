package com.refinedmods.refinedstorage.common.api;

/**
 * Stand-in for Refined Storage's RefinedStorageApi (outside code): only whether networks need energy, which they do.
 */
public final class RefinedStorageApi {
    public static final RefinedStorageApi INSTANCE = new RefinedStorageApi();

    private RefinedStorageApi() {
    }

    public boolean isEnergyRequired() {
        return true;
    }
}
