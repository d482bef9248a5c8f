package solvivex.core.fcp2;

/**
 * Which progress messages the node sends for a request.
 */
public enum Verbosity {
    NONE(0);

    private final int value;

    Verbosity(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
