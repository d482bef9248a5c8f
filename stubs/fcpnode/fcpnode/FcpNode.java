/*
 * Stand-in for the Freenet node (the host SolviVex talks to), not a Freenet node: a small FCP 2.0
 * server that keeps inserted data in memory. It answers ClientHello, GenerateSSK, ClientPut (CHK@,
 * KSK@ and SSK@ keys, GetCHKOnly, collision code 9) and ClientGet (AllData, or GetFailed code 13);
 * anything else gets ProtocolError. Keys are computed from the data and from the private keys.
 *
 * Start: java stubs/fcpnode/fcpnode/FcpNode.java [port]   (default 9481, bound to 127.0.0.1)
 */
package fcpnode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FcpNode implements Runnable {

    private final ServerSocket server;
    /**
     * Inserted data lives only in this map, so it is gone when the process ends, unlike a Freenet
     * node, which keeps inserted data in its datastore and on other nodes.
     */
    private final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        FcpNode node = new FcpNode(args.length > 0 ? Integer.parseInt(args[0]) : 9481);
        System.out.println("FCP stand-in node listening on 127.0.0.1:" + node.getPort());
        node.run();
    }

    /**
     * Binds to 127.0.0.1; port 0 takes a free port.
     */
    public FcpNode(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Serves on a daemon thread of its own.
     */
    public FcpNode start() {
        Thread thread = new Thread(this, "FCP stand-in node");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "FCP stand-in client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                String name = readLine(in);
                if (name.isEmpty()) {
                    continue;
                }
                Map<String, String> fields = new LinkedHashMap<String, String>();
                byte[] data = null;
                for (String line = readLine(in); !line.equals("EndMessage"); line = readLine(in)) {
                    if (line.equals("Data")) {
                        data = new byte[Integer.parseInt(fields.get("DataLength"))];
                        in.readFully(data);
                        break;
                    }
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        fields.put(line.substring(0, equals), line.substring(equals + 1));
                    }
                }
                answer(out, name, fields, data);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * Any message is answered even if no ClientHello came first, unlike a Freenet node, which
     * wants ClientHello as the first message; fields such as ReturnType and Persistence are
     * ignored, so a found ClientGet always returns AllData inline.
     */
    private void answer(OutputStream out, String name, Map<String, String> fields, byte[] data) throws IOException {
        String identifier = fields.get("Identifier");
        switch (name) {
        case "ClientHello":
            send(out, "NodeHello", null, "FCPVersion", "2.0", "Node", "Fred", "ConnectionIdentifier", random(8));
            break;
        case "GenerateSSK": {
            String privateKey = random(32);
            String crypto = random(32);
            send(out, "SSKKeypair", identifier, "InsertURI", "SSK@" + privateKey + "," + crypto + ",AQECAAE/",
                    "RequestURI", "SSK@" + publicKey(privateKey) + "," + crypto + ",AQACAAE/");
            break;
        }
        case "ClientPut": {
            if (data == null) {
                send(out, "ProtocolError", identifier, "Code", "4", "CodeDescription", "Put without Data");
                break;
            }
            String uri = requestUri(fields.get("URI"), data);
            if (uri == null) {
                send(out, "PutFailed", identifier, "Code", "1", "CodeDescription", "Invalid URI");
                break;
            }
            send(out, "URIGenerated", identifier, "URI", uri);
            if (!"true".equalsIgnoreCase(fields.get("GetCHKOnly"))) {
                byte[] old = store.putIfAbsent(uri, data);
                if (old != null && !Arrays.equals(old, data)) {
                    send(out, "PutFailed", identifier, "Code", "9", "CodeDescription", "Collision");
                    break;
                }
            }
            send(out, "PutSuccessful", identifier, "URI", uri);
            break;
        }
        case "ClientGet": {
            byte[] found = store.get(stripPrefix(String.valueOf(fields.get("URI"))));
            if (found == null) {
                send(out, "GetFailed", identifier, "Code", "13", "CodeDescription", "Data not found", "Fatal", "true");
                break;
            }
            send(out, "DataFound", identifier, "DataLength", Integer.toString(found.length));
            writeLines(out, "AllData", "Identifier=" + identifier, "DataLength=" + found.length, "Data");
            out.write(found);
            break;
        }
        default:
            send(out, "ProtocolError", identifier, "Code", "7", "CodeDescription", "Unknown message " + name);
        }
    }

    /**
     * The key data is found under: a CHK computed from the bytes, the KSK itself, or the public
     * form of an SSK insert URI. Null for any other URI.
     */
    private String requestUri(String uri, byte[] data) {
        uri = stripPrefix(String.valueOf(uri));
        if (uri.equals("CHK@")) {
            String routing = base64(sha256(data));
            // A CHK here is built from SHA-256 hashes of the plain bytes, not derived by
            // encrypting the data as a Freenet node does, so these URIs never match real ones.
            return "CHK@" + routing + "," + base64(sha256(routing.getBytes(StandardCharsets.UTF_8))) + ",AAIC--8";
        } else if (uri.startsWith("KSK@") && uri.length() > 4) {
            return uri;
        } else if (uri.startsWith("SSK@")) {
            String[] parts = uri.substring(4).split(",", 3);
            int slash = parts.length == 3 ? parts[2].indexOf('/') : -1;
            if (slash >= 0) {
                return "SSK@" + publicKey(parts[0]) + "," + parts[1] + ",AQACAAE" + parts[2].substring(slash);
            }
        }
        return null;
    }

    private static String stripPrefix(String uri) {
        return uri.startsWith("freenet:") ? uri.substring("freenet:".length()) : uri;
    }

    /**
     * A public key here is only a hash of the private key string, where Freenet derives it from a
     * real key pair.
     */
    private static String publicKey(String privateKey) {
        return base64(sha256(("public:" + privateKey).getBytes(StandardCharsets.UTF_8)));
    }

    private String random(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a message of name, identifier (when not null) and field/value pairs.
     */
    private static void send(OutputStream out, String name, String identifier, String... fieldsAndValues) throws IOException {
        List<String> lines = new ArrayList<String>();
        lines.add(name);
        if (identifier != null) {
            lines.add("Identifier=" + identifier);
        }
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            lines.add(fieldsAndValues[i] + "=" + fieldsAndValues[i + 1]);
        }
        lines.add("EndMessage");
        writeLines(out, lines.toArray(new String[0]));
    }

    private static void writeLines(OutputStream out, String... lines) throws IOException {
        out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
