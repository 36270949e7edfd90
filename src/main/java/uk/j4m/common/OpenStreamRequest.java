/*
 * Builds and parses the payload that opens a stream. encode writes a big-endian record: a magic
 * number, a version byte, the remote address, the remote port and a length-prefixed first packet.
 * decodeOrLegacy reads that record back. A payload too short for a header, or lacking the magic
 * number, is instead taken whole as the first packet, with an empty address, port -1 and
 * metadataPresent false.
 */
package uk.j4m.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class OpenStreamRequest {
    private static final int MAGIC = 0x4A344F50;
    private static final int VERSION = 1;

    private final String remoteAddress;
    private final int remotePort;
    private final byte[] firstPacket;
    private final boolean metadataPresent;

    public OpenStreamRequest(String remoteAddress, int remotePort, byte[] firstPacket, boolean metadataPresent) {
        this.remoteAddress = remoteAddress == null ? "" : remoteAddress;
        this.remotePort = remotePort;
        this.firstPacket = firstPacket == null ? new byte[0] : firstPacket;
        this.metadataPresent = metadataPresent;
    }

    public static byte[] encode(String remoteAddress, int remotePort, byte[] firstPacket) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        byte[] safeFirstPacket = firstPacket == null ? new byte[0] : firstPacket;

        output.writeInt(MAGIC);
        output.writeByte(VERSION);
        // writeUTF adds a two-byte length and uses modified UTF-8, so an address whose encoding
        // exceeds 65535 bytes makes it throw.
        output.writeUTF(remoteAddress == null ? "" : remoteAddress);
        output.writeInt(remotePort);
        output.writeInt(safeFirstPacket.length);
        output.write(safeFirstPacket);
        output.flush();

        return bytes.toByteArray();
    }

    public static OpenStreamRequest decodeOrLegacy(byte[] payload) throws IOException {
        byte[] safePayload = payload == null ? new byte[0] : payload;
        // Five bytes is the four-byte magic plus the version byte, and anything shorter cannot
        // carry a header.
        if (safePayload.length < 5) {
            return legacy(safePayload);
        }

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(safePayload));
        int magic = input.readInt();
        if (magic != MAGIC) {
            return legacy(safePayload);
        }

        int version = input.readUnsignedByte();
        // Once the magic matches, an unknown version is an error rather than a fallback to the raw
        // form.
        if (version != VERSION) {
            throw new IOException("Unsupported OPEN frame version: " + version);
        }

        String remoteAddress = input.readUTF();
        int remotePort = input.readInt();
        int firstPacketLength = input.readInt();
        // Bounding the length by ProtocolIO.MAX_PAYLOAD_BYTES (1048576) stops a corrupt header
        // from allocating a huge array. A record shorter than its stated length fails in readFully
        // with EOFException.
        if (firstPacketLength < 0 || firstPacketLength > ProtocolIO.MAX_PAYLOAD_BYTES) {
            throw new IOException("Invalid OPEN first-packet length: " + firstPacketLength);
        }
        byte[] firstPacket = new byte[firstPacketLength];
        input.readFully(firstPacket);
        return new OpenStreamRequest(remoteAddress, remotePort, firstPacket, true);
    }

    private static OpenStreamRequest legacy(byte[] payload) {
        return new OpenStreamRequest("", -1, payload, false);
    }

    public String remoteAddress() {
        return remoteAddress;
    }

    public int remotePort() {
        return remotePort;
    }

    public byte[] firstPacket() {
        return firstPacket;
    }

    public boolean metadataPresent() {
        return metadataPresent;
    }
}
