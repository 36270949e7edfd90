package uk.j4m.common;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MinecraftHandshake {
    private static final int MAX_PACKET_LENGTH = 32767;

    private final String host;
    private final byte[] firstPacket;

    private MinecraftHandshake(String host, byte[] firstPacket) {
        this.host = host;
        this.firstPacket = firstPacket;
    }

    public String host() {
        return host;
    }

    public byte[] firstPacket() {
        return firstPacket;
    }

    public static MinecraftHandshake read(InputStream input) throws IOException {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        int packetLength = readVarInt(input, captured);
        if (packetLength <= 0 || packetLength > MAX_PACKET_LENGTH) {
            throw new IOException("Invalid Minecraft handshake length: " + packetLength);
        }

        byte[] packet = readFully(input, packetLength);
        captured.write(packet);

        Cursor cursor = new Cursor(packet);
        int packetId = cursor.readVarInt();
        if (packetId != 0) {
            throw new IOException("First packet is not a Minecraft handshake");
        }
        cursor.readVarInt(); // protocol version
        String host = normalizeHost(cursor.readString());
        return new MinecraftHandshake(host, captured.toByteArray());
    }

    private static int readVarInt(InputStream input, ByteArrayOutputStream captured) throws IOException {
        int value = 0;
        int position = 0;
        while (true) {
            int current = input.read();
            if (current < 0) {
                throw new EOFException("Unexpected EOF while reading VarInt");
            }
            captured.write(current);
            value |= (current & 0x7F) << position;
            if ((current & 0x80) == 0) {
                return value;
            }
            position += 7;
            if (position >= 35) {
                throw new IOException("VarInt is too large");
            }
        }
    }

    private static byte[] readFully(InputStream input, int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(data, offset, length - offset);
            if (read < 0) {
                throw new EOFException("Unexpected EOF while reading Minecraft handshake");
            }
            offset += read;
        }
        return data;
    }

    public static String normalizeHost(String rawHost) {
        if (rawHost == null) {
            return "";
        }
        String host = rawHost;
        int forgeSeparator = host.indexOf('\u0000');
        if (forgeSeparator >= 0) {
            host = host.substring(0, forgeSeparator);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        host = host.trim().toLowerCase();
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    private static final class Cursor {
        private final byte[] data;
        private int index;

        private Cursor(byte[] data) {
            this.data = data;
        }

        private int readVarInt() throws IOException {
            int value = 0;
            int position = 0;
            while (true) {
                if (index >= data.length) {
                    throw new EOFException("Unexpected EOF while reading packet VarInt");
                }
                int current = data[index++] & 0xFF;
                value |= (current & 0x7F) << position;
                if ((current & 0x80) == 0) {
                    return value;
                }
                position += 7;
                if (position >= 35) {
                    throw new IOException("Packet VarInt is too large");
                }
            }
        }

        private String readString() throws IOException {
            int length = readVarInt();
            if (length < 0 || length > 255 || index + length > data.length) {
                throw new IOException("Invalid Minecraft string length: " + length);
            }
            String value = new String(data, index, length, StandardCharsets.UTF_8);
            index += length;
            return value;
        }
    }
}
