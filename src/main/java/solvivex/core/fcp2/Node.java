package solvivex.core.fcp2;

/**
 * The address of a Freenet node's FCP port.
 */
public class Node {
    private final String host;
    private final int port;

    public Node(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
