package com.zaltetec.container;

import net.neoforged.neoforge.items.IItemHandler;

/**
 * Pairs an item handler with its nesting depth and a mutable slot cursor that starts at zero.
 */
final class ContainerTarget {
    final IItemHandler handler;
    final int depth;
    int slotIndex;

    ContainerTarget(IItemHandler handler, int depth) {
        this.handler = handler;
        this.depth = depth;
    }
}
