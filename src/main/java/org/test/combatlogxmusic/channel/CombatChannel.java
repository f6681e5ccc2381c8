/*
 * Holds one combat channel's mutable state: the participant set, the track now playing with its
 * playback id and start tick, and a bounded, oldest-first history of recent track ids that is
 * turned into an exclusion set.
 */
package org.test.combatlogxmusic.channel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.test.combatlogxmusic.model.MusicTrack;

public final class CombatChannel {
    private final UUID id;
    private final Set<UUID> participants = new HashSet<>();
    private final Deque<String> recentTracks = new ArrayDeque<>();
    private final int recentTrackHistorySize;

    private MusicTrack currentTrack;
    private UUID currentTrackPlaybackId;
    private long currentTrackStartTick = -1L;

    public CombatChannel(UUID id, int recentTrackHistorySize) {
        this.id = id;
        // A negative size clamps to 0, and then rememberTrack keeps nothing at all.
        this.recentTrackHistorySize = Math.max(0, recentTrackHistorySize);
    }

    public UUID id() {
        return id;
    }

    public Set<UUID> participants() {
        // Returns the live set, so callers add and remove participants through it directly.
        return participants;
    }

    public MusicTrack currentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(MusicTrack currentTrack) {
        this.currentTrack = currentTrack;
    }

    public UUID currentTrackPlaybackId() {
        return currentTrackPlaybackId;
    }

    public void setCurrentTrackPlaybackId(UUID currentTrackPlaybackId) {
        this.currentTrackPlaybackId = currentTrackPlaybackId;
    }

    public long currentTrackStartTick() {
        return currentTrackStartTick;
    }

    public void setCurrentTrackStartTick(long currentTrackStartTick) {
        this.currentTrackStartTick = currentTrackStartTick;
    }

    public void rememberTrack(String trackId) {
        // Null and blank ids never enter the history.
        if (trackId == null || trackId.isBlank()) {
            return;
        }

        // Appends, then trims from the oldest end: with a size of 3, remembering a, b, c, d leaves
        // b, c, d; repeated ids are kept as separate entries.
        recentTracks.addLast(trackId);
        while (recentTracks.size() > recentTrackHistorySize) {
            recentTracks.removeFirst();
        }
    }

    public Set<String> excludedTracks() {
        // A fresh set with repeats collapsed, so changes to it never touch the history.
        return new HashSet<>(recentTracks);
    }

    public String recentTrackNames() {
        if (recentTracks.isEmpty()) {
            return "[]";
        }

        // Names are listed oldest first, in deque order.
        List<String> names = new ArrayList<>(recentTracks);
        return names.toString();
    }
}
