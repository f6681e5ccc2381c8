/*
 * Round-trips each of the four network messages through a FriendlyByteBuf. It also checks the
 * 256-character cap on sound ids on both the encoding and the decoding side.
 */
package org.test.combatlogxmusic.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;

class PacketsTest {
    private final UUID channelId = UUID.randomUUID();
    private final UUID trackId = UUID.randomUUID();

    @Test
    void everyMessageComesBackAsItWasSent() {
        // "x:" plus 254 letters is exactly 256 characters, the longest id allowed.
        String longestId = "x:" + "a".repeat(254);
        // The large offset checks that the whole long value survives.
        MusicTrackStartS2CPacket start = new MusicTrackStartS2CPacket(channelId, trackId, longestId, 123_456_789_012L);
        // One buffer is reused, and each decode reads back just what the matching encode wrote, so
        // the pairs must stay in this order.
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        MusicTrackStartS2CPacket.encode(start, buffer);
        assertEquals(start, MusicTrackStartS2CPacket.decode(buffer));

        StopMusicS2CPacket stop = new StopMusicS2CPacket(channelId);
        StopMusicS2CPacket.encode(stop, buffer);
        assertEquals(stop, StopMusicS2CPacket.decode(buffer));

        MusicTrackFinishedC2SPacket finished = new MusicTrackFinishedC2SPacket(channelId, trackId);
        MusicTrackFinishedC2SPacket.encode(finished, buffer);
        assertEquals(finished, MusicTrackFinishedC2SPacket.decode(buffer));

        // A null sound id is written as empty and comes back as an empty string.
        MusicTrackUnavailableC2SPacket.encode(new MusicTrackUnavailableC2SPacket(channelId, trackId, null), buffer);
        assertEquals(new MusicTrackUnavailableC2SPacket(channelId, trackId, ""), MusicTrackUnavailableC2SPacket.decode(buffer));
    }

    @Test
    void soundIdsAreCappedAt256CharactersBothWays() {
        // 257 characters, one over the cap.
        String tooLong = "x:" + "a".repeat(255);
        assertThrows(RuntimeException.class, () -> MusicTrackStartS2CPacket.encode(
                new MusicTrackStartS2CPacket(channelId, trackId, tooLong, 0L), new FriendlyByteBuf()));
        assertThrows(RuntimeException.class, () -> MusicTrackUnavailableC2SPacket.encode(
                new MusicTrackUnavailableC2SPacket(channelId, trackId, tooLong), new FriendlyByteBuf()));

        // Built with m_130077_ and m_130072_ rather than encode and holding the 257-character id,
        // so only decode's own cap can make it fail.
        FriendlyByteBuf buffer = new FriendlyByteBuf().m_130077_(channelId).m_130077_(trackId).m_130072_(tooLong, 300);
        assertThrows(RuntimeException.class, () -> MusicTrackUnavailableC2SPacket.decode(buffer));
    }
}
