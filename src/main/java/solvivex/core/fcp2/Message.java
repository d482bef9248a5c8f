package solvivex.core.fcp2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message from the node: its name, its fields and, for AllData, its payload.
 */
public class Message {
    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private byte[] payload;

    public Message(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the field's value, or null when the message has no such field
     */
    public String get(final String field) {
        return fields.get(field);
    }

    void set(final String field, final String value) {
        fields.put(field, value);
    }

    public byte[] getPayload() {
        return payload;
    }

    void setPayload(final byte[] payload) {
        this.payload = payload;
    }
}
