/*
 * Carries the settings a client registers with and turns them into text and back. encode writes
 * one key=value line per field, joins the lines with newlines, escapes the string fields and sends
 * the result as UTF-8. decode splits the payload through InvitePayload.decode and rebuilds the
 * request, using a default for any missing or malformed field. Null strings become empty in the
 * constructor, so every getter returns a non-null value.
 */
package uk.j4m.common;

import java.util.Map;
import java.util.StringJoiner;

public final class RegisterRequest {
    private final String requestedHost;
    private final int localPort;
    private final String accountName;
    private final int maxPlayers;
    private final boolean selfMode;
    private final String selfToken;
    private final boolean openMetadata;

    public RegisterRequest(String requestedHost, int localPort, String accountName, int maxPlayers, boolean selfMode, String selfToken) {
        // The shorter constructor leaves openMetadata false.
        this(requestedHost, localPort, accountName, maxPlayers, selfMode, selfToken, false);
    }

    public RegisterRequest(String requestedHost, int localPort, String accountName, int maxPlayers, boolean selfMode, String selfToken, boolean openMetadata) {
        this.requestedHost = requestedHost == null ? "" : requestedHost;
        this.localPort = localPort;
        this.accountName = accountName == null ? "" : accountName;
        this.maxPlayers = maxPlayers;
        this.selfMode = selfMode;
        this.selfToken = selfToken == null ? "" : selfToken;
        this.openMetadata = openMetadata;
    }

    public String requestedHost() {
        return requestedHost;
    }

    public int localPort() {
        return localPort;
    }

    public String accountName() {
        return accountName;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    public boolean selfMode() {
        return selfMode;
    }

    public String selfToken() {
        return selfToken;
    }

    public boolean openMetadata() {
        return openMetadata;
    }

    public byte[] encode() {
        StringJoiner joiner = new StringJoiner("\n");
        joiner.add("requestedHost=" + escape(requestedHost));
        joiner.add("localPort=" + localPort);
        joiner.add("accountName=" + escape(accountName));
        joiner.add("maxPlayers=" + maxPlayers);
        joiner.add("selfMode=" + selfMode);
        joiner.add("selfToken=" + escape(selfToken));
        joiner.add("openMetadata=" + openMetadata);
        return ProtocolIO.utf8(joiner.toString());
    }

    public static RegisterRequest decode(byte[] payload) {
        Map<String, String> values = InvitePayload.decode(payload);

        // Missing fields fall back to empty strings, localPort 0, maxPlayers 8 and false flags.
        // Boolean.parseBoolean reads anything other than a case-insensitive "true" as false.
        return new RegisterRequest(
                values.getOrDefault("requestedHost", ""),
                parseInt(values.get("localPort"), 0),
                values.getOrDefault("accountName", ""),
                parseInt(values.get("maxPlayers"), 8),
                Boolean.parseBoolean(values.getOrDefault("selfMode", "false")),
                values.getOrDefault("selfToken", ""),
                Boolean.parseBoolean(values.getOrDefault("openMetadata", "false"))
        );
    }

    /**
     * Returns fallback for a null or non-numeric value; for example "abc" and "99999999999" (out
     * of int range) both give fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static String escape(String value) {
        // Backslashes are doubled first, before the \n and \e escapes are added, so those new
        // backslashes are not doubled again. The result holds no raw newline or '=', the
        // separators of the encoded form; for example a=b becomes a\eb.
        return value.replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("=", "\\e");
    }

    static String unescape(String value) {
        StringBuilder builder = new StringBuilder();
        boolean escaped = false;
        // Reverses escape: \n gives a newline and \e gives '='. A backslash before any other
        // character keeps just that character, so \\ gives one backslash.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (escaped) {
                if (c == 'n') {
                    builder.append('\n');
                } else if (c == 'e') {
                    builder.append('=');
                } else {
                    builder.append(c);
                }
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else {
                builder.append(c);
            }
        }
        // A lone backslash at the end has nothing to escape and is kept as written.
        if (escaped) {
            builder.append('\\');
        }
        return builder.toString();
    }
}
