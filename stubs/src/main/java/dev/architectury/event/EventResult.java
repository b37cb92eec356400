package dev.architectury.event;

/**
 * Stand-in for Architectury's EventResult (outside code): a listener's answer; pass lets the
 * remaining listeners run.
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult();

    private EventResult() {
    }

    public static EventResult pass() {
        return PASS;
    }
}
