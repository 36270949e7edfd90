package uk.j4m.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProtocolTest {
    @Test
    void invitePayloadKeepsOrderAndAnyValue() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("target", "a=b\nc\\n\\");
        values.put("empty", "");
        values.put("inviteId", "7");
        Map<String, String> decoded = InvitePayload.decode(InvitePayload.encode(values));
        assertEquals(values, decoded);
        assertEquals(List.of("target", "empty", "inviteId"), List.copyOf(decoded.keySet()));
    }

    @Test
    void registerRequestFallsBackForMissingOrBadNumbers() {
        RegisterRequest request = RegisterRequest.decode(ProtocolIO.utf8("localPort=x\nno separator\n=v\nselfMode=TRUE\naccountName=a\\eb"));
        assertEquals(0, request.localPort());
        assertEquals(8, request.maxPlayers());
        assertTrue(request.selfMode());
        assertFalse(request.openMetadata());
        assertEquals("a=b", request.accountName());
        RegisterRequest full = RegisterRequest.decode(new RegisterRequest("h", 25565, "n", 3, false, "t", true).encode());
        assertEquals(25565, full.localPort());
        assertTrue(full.openMetadata());
    }

    @Test
    void openStreamRequestReadsLegacyAndRejectsBadPayloads() throws IOException {
        byte[] raw = {0x10, 0x00, 0x01, 0x02, 0x03, 0x04};
        OpenStreamRequest legacy = OpenStreamRequest.decodeOrLegacy(raw);
        assertFalse(legacy.metadataPresent());
        assertEquals(-1, legacy.remotePort());
        assertArrayEquals(raw, legacy.firstPacket());
        assertArrayEquals(new byte[] {1, 2}, OpenStreamRequest.decodeOrLegacy(new byte[] {1, 2}).firstPacket());

        OpenStreamRequest request = OpenStreamRequest.decodeOrLegacy(OpenStreamRequest.encode("10.0.0.9", 5000, raw));
        assertTrue(request.metadataPresent());
        assertEquals("10.0.0.9", request.remoteAddress());
        assertEquals(5000, request.remotePort());
        assertArrayEquals(raw, request.firstPacket());

        byte[] version = OpenStreamRequest.encode("a", 1, raw);
        version[4] = 2;
        assertThrows(IOException.class, () -> OpenStreamRequest.decodeOrLegacy(version));
        byte[] length = OpenStreamRequest.encode("a", 1, new byte[0]);
        ByteBuffer.wrap(length).putInt(length.length - 4, -1);
        assertThrows(IOException.class, () -> OpenStreamRequest.decodeOrLegacy(length));
    }

    @Test
    void framesKeepTheirLengthBounds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProtocolIO.writeFrame(new DataOutputStream(bytes), FrameType.PING, 3, null);
        assertEquals(9, bytes.size());
        TunnelFrame frame = ProtocolIO.readFrame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(FrameType.PING, frame.type());
        assertEquals(3, frame.streamId());

        for (int length : new int[] {-1, ProtocolIO.MAX_PAYLOAD_BYTES + 1}) {
            byte[] header = ByteBuffer.allocate(9).put(FrameType.DATA).putInt(1).putInt(length).array();
            assertThrows(IOException.class, () -> ProtocolIO.readFrame(new DataInputStream(new ByteArrayInputStream(header))));
        }
    }

    @Test
    void handshakeGivesTheNormalizedHostAndRejectsOtherPackets() throws IOException {
        byte[] handshake = packet(0x00, 0x05, "Slow-Turtle.Relay.Example.\u0000FML3\u0000");
        MinecraftHandshake read = MinecraftHandshake.read(new ByteArrayInputStream(handshake));
        assertEquals("slow-turtle.relay.example", read.host());
        assertArrayEquals(handshake, read.firstPacket());
        assertEquals("a.example", MinecraftHandshake.normalizeHost(" A.example/path "));

        assertThrows(IOException.class, () -> MinecraftHandshake.read(new ByteArrayInputStream(packet(0x01, 0x05, "a"))));
        assertThrows(IOException.class, () -> MinecraftHandshake.read(new ByteArrayInputStream(new byte[] {0})));
        assertThrows(IOException.class, () -> MinecraftHandshake.read(new ByteArrayInputStream(new byte[] {3, 0, 5})));
    }

    private static byte[] packet(int id, int version, String host) {
        byte[] text = host.getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(text.length + 4).put((byte) id).put((byte) version).put((byte) text.length).put(text);
        return ByteBuffer.allocate(body.capacity() + 1).put((byte) body.capacity()).put(body.array()).array();
    }

    @Test
    void slugSkipsTakenNamesAndFallsBackWhenAllAreTaken() {
        Set<String> taken = new HashSet<>();
        for (String adjective : "slow big jade last silent quick lucky fresh brave soft warm blue tiny open magic sunny calm nova mint clear".split(" ")) {
            for (String noun : "turtle candle camera try river portal lan cube craft stone cloud spark world bridge orbit pixel meadow signal comet map".split(" ")) {
                taken.add(adjective + "-" + noun);
            }
        }
        Set<String> free = new HashSet<>();
        taken.removeIf(slug -> (slug.startsWith("calm-") || slug.startsWith("mint-")) && free.add(slug));
        assertTrue(free.contains(SlugGenerator.randomSlug(taken)));
        taken.addAll(free);
        String fallback = SlugGenerator.randomSlug(taken);
        assertTrue(fallback.startsWith("jade-") && !taken.contains(fallback), fallback);
    }
}
