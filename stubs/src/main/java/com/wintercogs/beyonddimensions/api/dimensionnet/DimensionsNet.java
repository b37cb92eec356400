package com.wintercogs.beyonddimensions.api.dimensionnet;

/**
 * Stand-in for Beyond Dimensions' DimensionsNet (outside code): a net, which can be deleted.
 */
public final class DimensionsNet {
    public boolean deleted;
}
