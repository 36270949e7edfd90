package uk.j4m.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Payload of the invite frames: the same UTF-8 "key=value" lines as RegisterRequest, with its
 * escaping of the values. Keys keep their order.
 */
public final class InvitePayload {
    private InvitePayload() {
    }

    public static byte[] encode(Map<String, String> values) {
        StringJoiner joiner = new StringJoiner("\n");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            joiner.add(entry.getKey() + "=" + RegisterRequest.escape(entry.getValue()));
        }
        return ProtocolIO.utf8(joiner.toString());
    }

    public static Map<String, String> decode(byte[] payload) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : ProtocolIO.utf8(payload).split("\n")) {
            int separator = line.indexOf('=');
            // Lines with no '=' or an empty key are skipped. The first '=' splits key from value,
            // and a repeated key keeps its last value.
            if (separator <= 0) {
                continue;
            }
            values.put(line.substring(0, separator), RegisterRequest.unescape(line.substring(separator + 1)));
        }
        return values;
    }
}
