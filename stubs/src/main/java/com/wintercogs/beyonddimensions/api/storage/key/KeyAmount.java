package com.wintercogs.beyonddimensions.api.storage.key;

/**
 * Stand-in for Beyond Dimensions' KeyAmount (outside code): a key and an amount.
 */
public record KeyAmount(IStackKey<?> key, long amount) {
}
