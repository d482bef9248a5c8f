package solvivex.core.fcp2;

/**
 * Priority of a request; lower values come first.
 */
public enum PriorityClass {
    INTERACTIVE(1);

    private final int value;

    PriorityClass(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
