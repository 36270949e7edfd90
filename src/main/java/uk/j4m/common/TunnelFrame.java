/*
 * Holds one decoded frame: its type code, stream id and payload, with a null payload stored as an
 * empty array.
 */
package uk.j4m.common;

import java.util.Arrays;

public final class TunnelFrame {
    private final byte type;
    private final int streamId;
    private final byte[] payload;

    public TunnelFrame(byte type, int streamId, byte[] payload) {
        this.type = type;
        this.streamId = streamId;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public byte type() {
        return type;
    }

    public int streamId() {
        return streamId;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show in this frame.
     */
    public byte[] payload() {
        return payload;
    }

    @Override
    public String toString() {
        return "TunnelFrame{type=" + type + ", streamId=" + streamId + ", payload=" + payload.length + " bytes}";
    }

    /**
     * Keeps the type and stream id but gives an empty payload.
     */
    public TunnelFrame copyWithoutPayload() {
        return new TunnelFrame(type, streamId, Arrays.copyOf(payload, 0));
    }
}
