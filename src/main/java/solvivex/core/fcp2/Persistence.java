package solvivex.core.fcp2;

/**
 * How long the node keeps a request.
 */
public enum Persistence {
    CONNECTION("connection");

    private final String name;

    Persistence(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
