package appeng.api.config;

/**
 * Stand-in for Applied Energistics 2's Actionable (outside code): SIMULATE only reports what MODULATE would do.
 */
public enum Actionable {
    MODULATE,
    SIMULATE
}
