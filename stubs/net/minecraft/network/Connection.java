/*
 * Stand-in for the game's (Minecraft's) network protocol: the few packets that the stand-in game
 * sends and reads, each a VarInt length, a VarInt packet id, then its fields.
 */
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Connection {
    private static final int PROTOCOL_VERSION = 767;

    private Connection() {
    }

    /** Handshake naming the host and port, asking to log in. */
    public static void writeHandshake(OutputStream output, String host, int port) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        writeVarInt(body, 0);
        writeVarInt(body, PROTOCOL_VERSION);
        writeString(body, host);
        body.writeShort(port);
        writeVarInt(body, 2);
        writePacket(output, bytes.toByteArray());
    }

    /** Login start from the client, and the stand-in's login success from the server: name, then id. */
    public static void writeLogin(OutputStream output, String name, UUID id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        writeVarInt(body, 0);
        writeString(body, name);
        body.writeLong(id.getMostSignificantBits());
        body.writeLong(id.getLeastSignificantBits());
        writePacket(output, bytes.toByteArray());
    }

    /** Reads one packet and gives its body, from the packet id on. */
    public static DataInputStream readPacket(DataInputStream input) throws IOException {
        byte[] body = new byte[readVarInt(input)];
        input.readFully(body);
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    public static String readString(DataInputStream input) throws IOException {
        byte[] text = new byte[readVarInt(input)];
        input.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    public static int readVarInt(DataInputStream input) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int current = input.readUnsignedByte();
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt is too large");
    }

    private static void writePacket(OutputStream output, byte[] body) throws IOException {
        DataOutputStream packet = new DataOutputStream(output);
        writeVarInt(packet, body.length);
        packet.write(body);
        packet.flush();
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(output, text.length);
        output.write(text);
    }

    private static void writeVarInt(DataOutputStream output, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            output.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.writeByte(value);
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
