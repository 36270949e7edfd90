/*
 * Reads and writes tunnel frames on data streams, each as a one-byte type, a four-byte stream id,
 * a four-byte payload length and the payload bytes, all big-endian. It also converts between
 * strings and UTF-8 bytes.
 */
package uk.j4m.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ProtocolIO {
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024;

    private ProtocolIO() {
    }

    public static TunnelFrame readFrame(DataInputStream input) throws IOException {
        byte type = input.readByte();

        int streamId = input.readInt();
        int length = input.readInt();
        // The length is checked before allocation, so a header claiming a negative size or more
        // than 1 MiB is refused.
        if (length < 0 || length > MAX_PAYLOAD_BYTES) {
            throw new IOException("Invalid frame payload length: " + length);
        }

        byte[] payload = new byte[length];
        input.readFully(payload);
        return new TunnelFrame(type, streamId, payload);
    }

    public static void writeFrame(DataOutputStream output, byte type, int streamId, byte[] payload) throws IOException {
        byte[] safePayload = payload == null ? new byte[0] : payload;
        output.writeByte(type);
        output.writeInt(streamId);
        output.writeInt(safePayload.length);
        output.write(safePayload);
        // Flushing after each frame sends it at once rather than leaving it in a buffered stream.
        output.flush();
    }

    public static String utf8(byte[] payload) {
        return new String(payload, StandardCharsets.UTF_8);
    }

    public static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
