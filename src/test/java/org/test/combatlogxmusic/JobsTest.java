/*
 * Exercises each job of the mod end to end through GameSession. The jobs covered are loading, the
 * config folder tree, reading track catalogs, and putting hit players into shared channels. They
 * also include solo combat channels and their merging, logout, track rotation, and replacing
 * sounds the client lacks. The rest are reload, the debug and force commands, the client's fades,
 * and running without the other mods. Each test writes track files under the world's config
 * folder, plays a script of host lines, and checks the printed network, sound, chat and console
 * lines, often through startsTo and field.
 */
package org.test.combatlogxmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.test.combatlogxmusic.GameSession.playerFolder;
import static org.test.combatlogxmusic.GameSession.startsTo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the mod, run in the stand-in game.
 */
class JobsTest {
    @TempDir
    Path world;

    @Test
    void loadingFindsTheModAndSubscribesIt() throws Exception {
        try (GameSession game = new GameSession(world)) {
            // With the mod loaded and no one in combat, debug reports zero channels and no active
            // ones.
            assertTrue(ModList.get().isLoaded(Combatlogxmusic.MODID));
            assertEquals(List.of("[console] [CLXM] Channels: 0, players in channels: 0",
                    "[console] [CLXM] No active combat channels."), game.play("/clxm debug"));
        }
    }

    @Test
    void serverStartMakesTheFolderTreeAndStopClearsTheChannels() throws Exception {
        // Not in try-with-resources, because the test closes the session itself and then checks
        // that a command still answers after close.
        GameSession game = new GameSession(world);
        // Server start has already made these folders and the readme before any line is played.
        for (String made : List.of("techniques/_default", "techniques/_none", "players", "README.txt")) {
            assertTrue(Files.exists(game.configRoot.resolve(made)), made);
        }
        game.write("techniques/_default/tracks.txt", "x:song");
        game.play("join Alex", "join Blake", "hit Alex Blake");
        game.close();
        // Level 4 passes the command check, and the channel made by the hit must be gone once the
        // host has stopped.
        assertTrue(game.command("clxm debug", 4).contains("[console] [CLXM] No active combat channels."));
    }

    @Test
    void catalogReadsTheFoldersAndMakesTechniqueFolders() throws Exception {
        try (GameSession game = new GameSession(world)) {
            // A JSON object can list tracks under tracks and also map ids to weights; the empty
            // file named x__flame.ogg is read as the sound id x:flame.
            game.write("techniques/fire_fist/tracks.json", "{\"tracks\": [{\"id\": \"x:blaze\", \"weight\": 2}], \"x:ember\": 1}")
                    .write("techniques/fire_fist/x__flame.ogg", "");
            // Giving Alex the technique Fire Fist makes the mod write the technique's display name
            // into its folder.
            game.play("join Alex", "technique Alex Fire Fist", "tick 5");
            assertEquals(List.of("Fire Fist"), Files.readAllLines(game.configRoot.resolve("techniques/fire_fist/technique_name.txt")));
            // The sample holds all three ids, from both the JSON file and the loose file name.
            assertTrue(game.play("/clxm debug").contains("[console] [CLXM]   technique sample: x:blaze, x:ember, x:flame"));
        }
    }

    @Test
    void pvpHitsPutBothPlayersIntoOneChannelWithOneTrack() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:song");
            game.play("join Alex", "join Blake", "join Casey", "join Dana", "join Erin", "join Finn");
            // Each row is attacker, victim and a kind of hit (plain, by arrow or by pet), and
            // every kind must pair the two players.
            for (String[] fight : new String[][] {{"Alex", "Blake", ""}, {"Casey", "Dana", "arrow"}, {"Erin", "Finn", "pet"}}) {
                List<String> output = game.play("hit " + fight[0] + " " + fight[1] + " " + fight[2]);
                // Exactly two lines are printed: one track start for each player.
                assertEquals(2, output.size(), fight[2]);
                // Comparing from the first colon onward shows both players got the same message
                // and differ only in the recipient name before it.
                assertEquals(output.get(0).substring(output.get(0).indexOf(':')), output.get(1).substring(output.get(1).indexOf(':')));
                // The victim's start is x:song from the default technique folder.
                assertEquals(List.of("x:song"), startsTo(fight[1], output));
            }
        }
    }

    @Test
    void combatTrackingMakesSoloChannelsMergesThemAndStopsAfterCombat() throws Exception {
        try (GameSession game = new GameSession(world)) {
            // Each player has a personal track, so the song a player is sent shows which channel
            // that player is in.
            game.write(playerFolder("Alex") + "tracks.txt", "x:alex_theme").write(playerFolder("Blake") + "tracks.txt", "x:blake_theme");
            game.play("sound x:alex_theme 2000", "sound x:blake_theme 2000", "join Alex", "join Blake");

            // Blake enters combat first and gets a solo channel playing Blake's theme.
            assertEquals(List.of("x:blake_theme"), startsTo("Blake", game.play("combat Blake on", "tick 5")));
            // This puts Blake's channel 100 ticks further into combat, so Blake's channel is the
            // older one when the two meet.
            game.play("tick 100");
            assertEquals(List.of("x:alex_theme"), startsTo("Alex", game.play("combat Alex on", "tick 5")));

            // Blake's channel has been in combat longer, so it absorbs Alex at its track's offset.
            List<String> merged = game.play("hit Alex Blake", "tick 1", "sounds");
            assertEquals(List.of("x:blake_theme"), startsTo("Alex", merged));
            assertEquals(List.of(), startsTo("Blake", merged));
            // Alex's start carries Blake's playback offset, so both players hear the track at the
            // same point.
            assertTrue(merged.get(0).endsWith("startOffsetTicks=105]"), merged.get(0));
            // Position 5.30s is 106 ticks at 20 per second: the 105-tick offset plus the one tick
            // since. Volume 0.02 is about 1/60 rounded, one tick into the fade-in that reaches
            // 0.50 after 30 ticks in the client test.
            assertTrue(merged.contains("[sound] playing x:blake_theme volume=0.02 position=5.30s"), merged.toString());

            // With both players out of combat, 245 ticks covers the window after the last hit, so
            // each of them is sent a stop.
            List<String> ended = game.play("combat Alex off", "combat Blake off", "tick 245");
            assertTrue(ended.stream().anyMatch(line -> line.startsWith("[net] server -> Alex: StopMusicS2CPacket")));
            assertTrue(ended.stream().anyMatch(line -> line.startsWith("[net] server -> Blake: StopMusicS2CPacket")));
        }
    }

    @Test
    void logoutTakesThePlayerOutOfTheChannel() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:song");
            // Blake leaves after the hit, so the channel's player list holds only Alex.
            List<String> debug = game.play("join Alex", "join Blake", "hit Alex Blake", "leave Blake", "/clxm debug");
            assertTrue(debug.contains("[console] [CLXM]   players=Alex"), debug.toString());
        }
    }

    @Test
    void aTrackThatEndsIsFollowedByOneNotAmongTheLastFour() throws Exception {
        try (GameSession game = new GameSession(world)) {
            // Five tracks, each registered 20 ticks long, so over 200 ticks the channel moves on
            // many times.
            game.write("techniques/_default/tracks.txt", "x:a\nx:b\nx:c\nx:d\nx:e");
            game.play("sound x:a 20", "sound x:b 20", "sound x:c 20", "sound x:d 20", "sound x:e 20", "join Alex", "join Blake");
            List<String> output = game.play("hit Alex Blake", "tick 200");
            List<String> played = startsTo("Blake", output);
            // Requiring eight or more starts makes the rule below get checked many times.
            assertTrue(played.size() >= 8, played.toString());
            for (int i = 1; i < played.size(); i++) {
                // No track repeats any of the up to four starts before it; with five tracks, each
                // pick after the fourth has exactly one choice left.
                assertFalse(played.subList(Math.max(0, i - 4), i).contains(played.get(i)), played.toString());
            }
            // Tracks advance through the client's finished report, which shows in the network log.
            assertTrue(output.stream().anyMatch(line -> line.startsWith("[net] Alex -> server: MusicTrackFinishedC2SPacket")));
        }
    }

    @Test
    void aSoundTheClientLacksIsShownReportedAndReplaced() throws Exception {
        try (GameSession game = new GameSession(world)) {
            // x:missing gets a huge weight so it is picked first, but only x:present is registered
            // on the client.
            game.write("techniques/_default/tracks.txt", "x:missing=1000000000\nx:present");
            List<String> output = game.play("sound x:present 2000", "join Alex", "join Blake", "hit Alex Blake", "tick 2");
            assertTrue(output.contains("[chat] [CLXM] Sound id not found on client: x:missing"));
            assertTrue(output.stream().anyMatch(line -> line.startsWith("[net] Alex -> server: MusicTrackUnavailableC2SPacket")
                    && line.endsWith("soundId=x:missing]")));
            // Blake is sent x:missing first, then x:present once Alex's unavailable report has
            // arrived.
            assertEquals(List.of("x:missing", "x:present"), startsTo("Blake", output));
            assertTrue(output.contains("[sound] play x:present"));
        }
    }

    @Test
    void reloadReadsChangedFolders() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:one");
            // This debug reads the catalog while it holds only x:one, so the reload must replace
            // that cached state.
            game.play("join Alex", "/clxm debug");
            game.write("techniques/_default/tracks.txt", "x:one\nx:two");
            assertEquals(List.of("[console] [CLXM] Reloaded song folders and cached track catalog."), game.play("/clxm reload"));
            assertTrue(game.play("/clxm debug").contains("[console] [CLXM]   technique sample: x:one, x:two"));
        }
    }

    @Test
    void debugListsChannelsAndPlayers() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:song").write(playerFolder("Alex") + "tracks.txt", "x:mine");
            // Alex enters combat alone and Blake then hits Alex, so both share one channel. The 45
            // ticks since Alex entered combat show as 2s in whole seconds.
            game.play("join Alex", "join Blake", "combat Alex on", "tick 5", "hit Blake Alex", "tick 40");
            List<String> debug = game.play("/clxm debug");
            String channel = debug.stream().filter(line -> line.startsWith("[console] [CLXM] Channel ")).findFirst().orElseThrow();
            assertTrue(channel.contains("| participants=2 | oldestCombat=2s | track="), channel);
            assertTrue(debug.stream().anyMatch(line -> line.matches("\\[console] \\[CLXM]   players=(Alex, Blake|Blake, Alex)")));
            // With no technique set, Alex's technique is _none, yet it still counts the one
            // default track, and the personal folder adds one more.
            assertTrue(debug.stream().anyMatch(line -> line.startsWith("[console] [CLXM] Player Alex | inCombat=true | adapterCombat=true")
                    && line.endsWith("| technique=_none | techniqueTracks=1 | playerTracks=1")));
            assertTrue(debug.contains("[console] [CLXM]   player sample: x:mine"));
        }
    }

    @Test
    void forceStartsTheMatchingSongOrSaysWhyNot() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:battle_theme\nx:calm").write("techniques/ice/tracks.txt", "x:frost");
            game.play("join Alex");
            // Force needs a player who is in combat or already in a channel.
            assertEquals(List.of("[console] [CLXM] Player is not in combat and has no active channel."), game.play("/clxm force Alex battle"));

            // battle matches x:battle_theme as a substring, and the last start sent to Alex is the
            // forced one.
            List<String> forced = game.play("combat Alex on", "/clxm force Alex battle");
            assertEquals("x:battle_theme", startsTo("Alex", forced).get(startsTo("Alex", forced).size() - 1));
            assertTrue(forced.get(forced.size() - 1).startsWith("[console] [CLXM] Forced x:battle_theme for channel "));
            assertEquals(List.of("[console] [CLXM] No song matched: storm"), game.play("/clxm force Alex storm"));
            // frost lives in the ice folder, which is none of Alex's pools, so force searches
            // every technique folder.
            List<String> unloaded = game.play("/clxm force Alex frost");
            assertTrue(unloaded.get(unloaded.size() - 1).startsWith("[console] [CLXM] Forced x:frost for channel "));
        }
    }

    @Test
    void clientFadesCrossfadesStopsAndFallsSilentOnLeaving() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/_default/tracks.txt", "x:first").write("techniques/other/tracks.txt", "x:second");
            game.play("sound x:first 2000", "sound x:second 2000", "join Alex", "join Blake", "/clxm reload");
            // RECORDS volume at zero triggers the chat hint. After 30 ticks the track is 1.50s in
            // and halfway through its fade-in.
            List<String> output = game.play("volume records 0", "hit Alex Blake", "tick 30", "sounds");
            assertTrue(output.contains("[chat] [CLXM] Combat music is on RECORDS channel. Increase RECORDS volume in sound settings."));
            assertTrue(output.contains("[sound] playing x:first volume=0.50 position=1.50s"), output.toString());
            // After 70 ticks in all, the track is 3.50s in and at full volume.
            assertTrue(game.play("tick 40", "sounds").contains("[sound] playing x:first volume=1.00 position=3.50s"));

            // Forcing x:second crossfades. After 20 ticks the old track is at 0.50, 90 ticks or
            // 4.50s in. The new one is 20 ticks or 1.00s in at 0.33, a third of the fade-in. The
            // next 20 ticks stop the old track.
            List<String> crossfade = game.play("/clxm force Alex x:second", "tick 20", "sounds", "tick 20");
            assertTrue(crossfade.contains("[sound] playing x:first volume=0.50 position=4.50s"), crossfade.toString());
            assertTrue(crossfade.contains("[sound] playing x:second volume=0.33 position=1.00s"), crossfade.toString());
            assertTrue(crossfade.contains("[sound] stop x:first"));

            // The hit at tick 0 keeps both in combat through tick 240; the stop fades over 100 ticks.
            List<String> stopping = game.play("tick 184", "sounds");
            // x:second started at the force, so 20 + 20 + 184 = 224 ticks gives 11.20s; its half
            // volume is partway through the stop fade.
            assertTrue(stopping.contains("[sound] playing x:second volume=0.50 position=11.20s"), stopping.toString());
            List<String> leaving = game.play("leave Alex", "tick 1");
            // Leaving stops the client's sound at once, and nothing else is printed.
            assertEquals(List.of("[sound] stop x:second"), leaving);
        }
    }

    @Test
    void withoutTheOtherModsOnlyPvpHitsCountAndTheTechniqueIsNone() throws Exception {
        try (GameSession game = new GameSession(world)) {
            game.write("techniques/fire/tracks.txt", "x:fire").write("techniques/_default/tracks.txt", "x:song");
            // With the other mods present, the technique and combat lines take effect, so Alex
            // gets the Fire technique's track.
            List<String> output = game.play("join Alex", "join Blake", "technique Alex Fire", "combat Alex on", "tick 5", "/clxm debug");
            assertEquals(List.of("x:fire"), startsTo("Alex", output));
            assertTrue(output.stream().anyMatch(line -> line.contains("Player Alex | inCombat=true | adapterCombat=true") && line.contains("technique=Fire")));
        }
        // Same world folder, so the track files written above are still there. Here the technique
        // and combat lines have no effect, and only a PvP hit starts music, from the default
        // folder.
        try (GameSession game = new GameSession(world, false)) {
            List<String> output = game.play("join Alex", "join Blake", "technique Alex Fire", "combat Alex on", "tick 5", "/clxm debug");
            assertEquals(List.of(), startsTo("Alex", output));
            assertTrue(output.stream().anyMatch(line -> line.contains("Player Alex | inCombat=false | adapterCombat=false") && line.contains("technique=_none")));
            assertEquals(List.of("x:song"), startsTo("Alex", game.play("hit Blake Alex")));
        }
    }
}
