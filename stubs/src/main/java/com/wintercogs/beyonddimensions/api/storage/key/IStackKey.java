package com.wintercogs.beyonddimensions.api.storage.key;

/**
 * Stand-in for Beyond Dimensions' IStackKey (outside code): a kind of stack a net stores.
 */
public interface IStackKey<T> {
}
