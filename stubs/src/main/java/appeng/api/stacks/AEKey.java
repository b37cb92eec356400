package appeng.api.stacks;

/**
 * Stand-in for Applied Energistics 2's AEKey (outside code): a kind of thing an ME storage counts.
 */
public abstract class AEKey {
}
