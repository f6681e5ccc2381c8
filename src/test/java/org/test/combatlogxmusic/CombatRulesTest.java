/*
 * Checks three combat rules by driving a GameSession with scripted lines and reading what it
 * prints. A client report moves a channel on only when it comes from a participant and names the
 * live channel and track. A PvP hit keeps both players in combat through the last tick of its
 * window. Commands refuse unknown players and sources without enough permission. Each test writes
 * a default track list into the temporary world, plays join, hit and tick lines, and then compares
 * the track starts or stop messages picked out of the output.
 */
package org.test.combatlogxmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.test.combatlogxmusic.GameSession.field;
import static org.test.combatlogxmusic.GameSession.startsTo;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.test.combatlogxmusic.network.CombatMusicNetwork;
import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;

class CombatRulesTest {
    @TempDir
    Path world;

    /**
     * Sends a client-to-server message through the mod's network from the local client's player,
     * which the first test relies on being Alex.
     */
    private static void report(Object message) {
        CombatMusicNetwork.sendToServer(message);
    }

    @Test
    void onlyAParticipantsReportAboutTheLivePlaybackMovesTheChannelOn() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:song");
            // Casey hits Blake, so the channel holds Blake and Casey but not Alex. x:song is
            // registered with a long length so it never ends by itself here. The first output line
            // is a track start, which carries the channel and track ids.
            String start = game.play("sound x:song 2000", "join Alex", "join Blake", "join Casey", "hit Blake Casey").get(0);
            UUID channelId = UUID.fromString(field(start, "channelId"));
            UUID trackId = UUID.fromString(field(start, "trackId"));

            // Alex is not in the channel, so neither report counts.
            List<String> foreign = game.capture(() -> {
                report(new MusicTrackFinishedC2SPacket(channelId, trackId));
                report(new MusicTrackUnavailableC2SPacket(channelId, trackId, "x:song"));
            });
            // An empty start list for Blake after two more ticks shows the channel did not move to
            // a next track. The captured report output serves as the failure message.
            assertEquals(List.of(), startsTo("Blake", game.play("tick 2")), foreign.toString());

            // Alex now hits Blake and joins the channel, so the reports below come from a
            // participant.
            game.play("hit Alex Blake", "tick 2");
            // Each report has exactly one wrong id, either an unknown track id or an unknown
            // channel id, so none of them names the live playback.
            List<String> stale = game.capture(() -> {
                report(new MusicTrackFinishedC2SPacket(channelId, UUID.randomUUID()));
                report(new MusicTrackUnavailableC2SPacket(channelId, UUID.randomUUID(), "x:song"));
                report(new MusicTrackFinishedC2SPacket(UUID.randomUUID(), trackId));
            });
            assertEquals(List.of(), startsTo("Blake", game.play("tick 2")), stale.toString());

            // The right channel and track from a participant finally count; x:song is the only
            // track in the pool, so it is the one started again.
            game.capture(() -> report(new MusicTrackFinishedC2SPacket(channelId, trackId)));
            assertEquals(List.of("x:song"), startsTo("Blake", game.play("tick 2")));
        }
    }

    @Test
    void aPvpHitKeepsBothInCombatThroughTheWindowsLastTick() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:song");
            game.play("join Alex", "join Blake", "hit Alex Blake");
            // For 240 ticks after the hit nobody is stopped, and within the next five ticks each
            // of the two players gets a StopMusic message.
            assertEquals(List.of(), game.play("tick 240").stream().filter(line -> line.contains("StopMusic")).toList());
            assertEquals(2, game.play("tick 5").stream().filter(line -> line.contains("StopMusic")).count());
        }
    }

    @Test
    void commandsRefuseUnknownPlayersAndSourcesWithoutPermission() throws Exception {
        try (GameSession game = new GameSession(world)) {
            // Putting Alex in combat gives the debug reply below one channel holding one player.
            game.play("join Alex", "combat Alex on", "tick 5");
            assertEquals(List.of("[console] No player was found"), game.play("/clxm force Nobody song"));
            // At permission level 1 the debug command is not available, so the reply is the
            // generic unknown-command text; level 2 is enough to run it.
            assertEquals(List.of("[console] Unknown or incomplete command: clxm debug"), game.command("clxm debug", 1));
            assertEquals(List.of("[console] [CLXM] Channels: 1, players in channels: 1"), game.command("clxm debug", 2).subList(0, 1));
        }
    }
}
