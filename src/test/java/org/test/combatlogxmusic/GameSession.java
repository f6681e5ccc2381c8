/*
 * Runs the mod inside a GameHost with its config folder in a temporary world, so tests can write
 * track files, play scripted lines or commands, and get back every line printed to standard
 * output. Output is collected by swapping System.out for the length of one action and splitting
 * the buffer into lines. close resets the client's static playback state and stops the host. The
 * static helpers pull the per-player folder path, the started sound ids, and single fields out of
 * the printed lines.
 */
package org.test.combatlogxmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.test.combatlogxmusic.client.ClientMusicPlayback;

import standin.GameHost;

/**
 * The mod loaded and run by the stand-in host, with its track folders in a temporary world, and
 * what the game prints while lines are played.
 */
final class GameSession implements AutoCloseable {
    final Path configRoot;
    private final GameHost host;

    /**
     * withOtherMods goes straight to the host; JobsTest passes false to run without the other
     * mods.
     */
    GameSession(Path world, boolean withOtherMods) throws Exception {
        // Track folders live under serverconfig/<modid> inside the world folder.
        configRoot = world.resolve("serverconfig").resolve(Combatlogxmusic.MODID);
        host = new GameHost(world, withOtherMods);
    }

    GameSession(Path world) throws Exception {
        this(world, true);
    }

    GameSession write(String path, String text) throws IOException {
        Path file = configRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return this;
    }

    /**
     * All lines run in order inside one capture, so the result is the output of the whole script.
     */
    List<String> play(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                host.play(line);
            }
        });
    }

    List<String> command(String line, int permissionLevel) {
        return capture(() -> host.command(line, permissionLevel));
    }

    List<String> capture(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make every printed line reach the buffer and decode back unchanged.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Override
    public void close() {
        ClientMusicPlayback.reset();
        host.stop();
    }

    /**
     * The per-player folder is keyed by the host's id for the name and ends with a slash, so a
     * file name can be appended directly.
     */
    static String playerFolder(String name) {
        return "players/" + GameHost.playerId(name) + "/";
    }

    /**
     * The sound ids of the track starts sent to a player, in order.
     */
    static List<String> startsTo(String player, List<String> output) {
        return output.stream()
                .filter(line -> line.startsWith("[net] server -> " + player + ": MusicTrackStart"))
                .map(line -> field(line, "soundId"))
                .toList();
    }

    /**
     * Reads name=value up to the next comma or closing bracket; for example, field("[...
     * soundId=x:song, startOffsetTicks=0]", "soundId") gives x:song. A missing field fails with
     * the whole line shown.
     */
    static String field(String line, String name) {
        Matcher matcher = Pattern.compile(name + "=([^,\\]]*)").matcher(line);
        if (!matcher.find()) {
            throw new AssertionError("No " + name + " in " + line);
        }
        return matcher.group(1);
    }
}
