/*
 * Tests how TrackCatalogService turns technique folders into weighted track pools. It covers the
 * track file formats, how weights from several files combine, namespace files, and cleaning folder
 * names with a fallback to _default. It also covers matching queries for forced songs. Each test
 * writes files into a catalog initialized on a server over a temporary world, and compares the
 * resolved pool, which comes back sorted by sound id.
 */
package org.test.combatlogxmusic.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.test.combatlogxmusic.model.WeightedTrack;

class TrackCatalogServiceTest {
    @TempDir
    Path world;

    /**
     * Ids written without a namespace get this one, as combatlogxmusic:by_sound_id below shows.
     */
    private final TrackCatalogService catalog = new TrackCatalogService("combatlogxmusic");

    @BeforeEach
    void initialize() {
        // A fresh catalog for each test is tied to that test's temporary world, and
        // techniquesDirectory depends on it.
        catalog.initialize(new MinecraftServer(world));
    }

    private void write(String technique, String file, String text) throws IOException {
        Path folder = catalog.techniquesDirectory().resolve(technique);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(file), text);
    }

    private List<WeightedTrack> pool(String technique) {
        return catalog.resolveTechniquePool(technique).tracks();
    }

    @Test
    void everyTrackFileFormatIsRead() throws IOException {
        // A JSON list can mix bare ids with objects keyed sound or sound_id, each defaulting to
        // weight 1.
        write("mix", "tracks.json", "[\"x:plain\", {\"sound\": \"x:by_sound\", \"weight\": 3}, {\"sound_id\": \"by_sound_id\"}]");
        // tracks.txt skips # and // comment lines and a line with nothing before the =, and reads
        // =N or a __wN suffix as the weight.
        write("mix", "tracks.txt", "# comment\nx:listed=2\n// comment\nx:inline__w5\n=x:broken");
        // playlist.txt lists ids as well; notes.txt is not a track file, so its id never appears.
        write("mix", "playlist.txt", "played");
        // In a loose file name, the first __ becomes the namespace colon and a later one a slash;
        // the __w2 part is dropped and the weight stays 1.
        write("mix", "x__music__boss__w2.ogg", "");
        write("mix", "notes.txt", "x:not_a_track");
        // The properties file, with the colon escaped, sets played to 6 and x:plain to 4, since
        // neither had a weight of its own.
        write("mix", "weights.properties", "played=6\nx\\:plain=4");
        assertEquals(List.of(
                new WeightedTrack("combatlogxmusic:by_sound_id", 1),
                new WeightedTrack("combatlogxmusic:played", 6),
                new WeightedTrack("x:by_sound", 3),
                new WeightedTrack("x:inline", 5),
                new WeightedTrack("x:listed", 2),
                new WeightedTrack("x:music/boss", 1),
                new WeightedTrack("x:plain", 4)), pool("mix"));

        write("object", "tracks.json", "{\"tracks\": [\"x:a\"], \"x:b\": 2, \"x:none\": 0, \"x:text\": \"3\"}");
        // Extra object keys map ids to weights; weight 0 drops x:none, and a string weight drops
        // x:text.
        assertEquals(List.of(new WeightedTrack("x:a", 1), new WeightedTrack("x:b", 2)), pool("object"));
    }

    @Test
    void theHighestWeightWinsAndWeightsOfZeroOrLessDropATrack() throws IOException {
        // x:repeated appears with 2, 5 and 1 and keeps the highest, 5. A __wN suffix beats a
        // weight given beside it, so x:suffix is 4 and x:both 7.
        write("weights", "tracks.json", "[{\"id\": \"x:repeated\", \"weight\": 2}, {\"id\": \"x:suffix__w4\", \"weight\": 9}, "
                + "{\"id\": \"x:zero\", \"weight\": 0}]");
        write("weights", "tracks.txt", "x:repeated=5\nx:both__w7=3\nx:negative=-1\nx:configured\nx:overridden=2\nx:unescaped");
        write("weights", "playlist.txt", "x:repeated=1");
        // The properties only fill in tracks listed without a weight, like x:configured. They
        // leave x:overridden at 2, don't revive x:zero or x:negative, and read the line with the
        // unescaped colon as well.
        write("weights", "weights.properties", "x\\:configured=8\nx\\:overridden=9\nx\\:zero=5\nx\\:negative=0\nx:unescaped = 3");
        assertEquals(List.of(
                new WeightedTrack("x:both", 7),
                new WeightedTrack("x:configured", 8),
                new WeightedTrack("x:overridden", 2),
                new WeightedTrack("x:repeated", 5),
                new WeightedTrack("x:suffix", 4),
                new WeightedTrack("x:unescaped", 3)), pool("weights"));
    }

    @Test
    void namespaceFileServesJsonAndLooseFilesButNotLists() throws IOException {
        // The first valid namespace line, my_ns, applies to bare ids in JSON and to loose file
        // names, which are lower-cased. Bare ids in tracks.txt keep the mod's namespace.
        write("spaced", "namespace.txt", "# the namespace\nNot Valid\nmy_ns");
        write("spaced", "tracks.json", "[\"song\", \"other:song\"]");
        write("spaced", "tracks.txt", "listed");
        write("spaced", "Boss_Theme.ogg", "");
        assertEquals(List.of("combatlogxmusic:listed", "my_ns:boss_theme", "my_ns:song", "other:song"),
                pool("spaced").stream().map(WeightedTrack::soundId).toList());
    }

    @Test
    void techniqueFolderNamesAreCleanedAndAnEmptyPoolFallsBackToDefault() throws IOException {
        write("_default", "tracks.txt", "x:default");
        write("fire_fist_", "tracks.txt", "x:fire");
        // The name is trimmed and lower-cased, and each run of other characters becomes one
        // underscore: "  Fire  Fist!! " gives fire_fist_.
        assertEquals("technique:fire_fist_", catalog.resolveTechniquePool("  Fire  Fist!! ").source());

        // A no-break space also separates words, giving ice_wall, while the file keeps the
        // original name.
        catalog.ensureTechniqueFolder("Ice\u00A0Wall");
        assertEquals(List.of("Ice\u00A0Wall"), Files.readAllLines(catalog.techniquesDirectory().resolve("ice_wall/technique_name.txt")));
        // ice_wall has no tracks, so its pool comes from _default, and an empty name resolves
        // there too.
        assertEquals("technique:_default", catalog.resolveTechniquePool("Ice Wall").source());
        assertEquals(List.of(new WeightedTrack("x:default", 1)), pool(""));

        String longName = "a".repeat(70);
        catalog.ensureTechniqueFolder(longName);
        // Folder names are cut to 64 characters, but the name file keeps all 70.
        assertEquals(List.of(longName), Files.readAllLines(catalog.techniquesDirectory().resolve("a".repeat(64)).resolve("technique_name.txt")));
    }

    @Test
    void queriesMatchExactlyThenByPrefixThenBySubstringIgnoringCase() throws IOException {
        write("songs", "tracks.txt", "x:boss_two\nx:boss\nab:song\nb:tune\nx:final_boss");
        write("other", "tracks.txt", "y:storm_front");
        // The query is trimmed and case is ignored, and the exact match x:boss wins over
        // x:boss_two, which merely starts with it.
        assertEquals("x:boss", catalog.findTrackByQuery(" X:BOSS ").soundId());
        // b: is a prefix only of b:tune; ab:song only contains it, so the prefix match wins.
        assertEquals("b:tune", catalog.findTrackByQuery("b:").soundId());
        // final appears only inside x:final_boss, so the substring match finds it.
        assertEquals("x:final_boss", catalog.findTrackByQuery("final").soundId());
        // Every technique folder is searched, not just one.
        assertEquals("y:storm_front", catalog.findTrackByQuery("storm").soundId());
        // A track found by query is marked with the source forced.
        assertEquals("forced", catalog.findTrackByQuery("tune").source());
        assertNull(catalog.findTrackByQuery("nothing"));
        // A blank query finds nothing rather than matching everything.
        assertNull(catalog.findTrackByQuery(" "));
    }
}
