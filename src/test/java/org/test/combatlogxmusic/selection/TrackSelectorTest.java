/*
 * Tests TrackSelector's fallbacks. A player's track comes from the technique or player pool, then
 * from the same pools ignoring exclusions, then from the built-in list. A duel's track comes from
 * its four pools, falling back to the other side's pool, then ignoring exclusions, then the
 * built-in list. Seeded randomness keeps repeated picks repeatable.
 */
package org.test.combatlogxmusic.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;

class TrackSelectorTest {
    private static final MusicPool EMPTY = new MusicPool("empty", List.of());

    private final Random random = new Random(11);
    /**
     * The built-in list holds only x:builtin and is used once every pool gives nothing.
     */
    private final TrackSelector selector = new TrackSelector(List.of("x:builtin"));

    private static MusicPool pool(String source, String... ids) {
        return new MusicPool(source, List.of(ids).stream().map(id -> new WeightedTrack(id, 1)).toList());
    }

    @Test
    void aPlayersTrackComesFromEitherNonEmptyPoolThenWithoutExclusionsThenFromTheBuiltInList() {
        MusicPool technique = pool("technique", "x:t");
        MusicPool perPlayer = pool("player", "x:p");
        Set<String> sources = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            // Each pool holds one track, and over 50 seeded draws both pools supply a track, so
            // neither is always preferred.
            sources.add(selector.chooseTrackForPlayer(technique, perPlayer, Set.of(), random).source());
        }
        assertEquals(Set.of("technique", "player"), sources);
        // An empty technique pool leaves the player pool.
        assertEquals(new MusicTrack("x:p", "player"), selector.chooseTrackForPlayer(EMPTY, perPlayer, Set.of(), random));
        // Excluding x:p leaves the technique pool's track.
        assertEquals(new MusicTrack("x:t", "technique"), selector.chooseTrackForPlayer(technique, perPlayer, Set.of("x:p"), random));
        // When exclusions leave nothing, the pick is made again without them, so x:p comes back.
        assertEquals(new MusicTrack("x:p", "player"), selector.chooseTrackForPlayer(EMPTY, perPlayer, Set.of("x:p"), random));
        // The built-in id is returned even though it is excluded, with the source builtin.
        assertEquals(new MusicTrack("x:builtin", "builtin"), selector.chooseTrackForPlayer(EMPTY, EMPTY, Set.of("x:builtin"), random));
        // With an empty built-in list as well, the result is null.
        assertNull(new TrackSelector(List.of()).chooseTrackForPlayer(EMPTY, EMPTY, Set.of(), random));
    }

    @Test
    void aDuelFallsBackToTheOtherSideThenToTracksWithoutExclusions() {
        MusicPool first = pool("first", "x:first");
        MusicPool second = pool("second", "x:second");
        for (int i = 0; i < 20; i++) {
            // Only the second pool has a track, and it is chosen every time.
            assertEquals("x:second", selector.chooseTrackForDuel(EMPTY, second, EMPTY, EMPTY, Set.of(), random).soundId());
            // x:first is excluded, so the other pool's track is chosen every time.
            assertEquals("x:second", selector.chooseTrackForDuel(first, second, EMPTY, EMPTY, Set.of("x:first"), random).soundId());
            // Only an excluded track remains, so exclusions are dropped and it is chosen.
            assertEquals("x:first", selector.chooseTrackForDuel(first, EMPTY, EMPTY, EMPTY, Set.of("x:first"), random).soundId());
        }
        // With all four pools empty, the built-in track is used.
        assertEquals("x:builtin", selector.chooseTrackForDuel(EMPTY, EMPTY, EMPTY, EMPTY, Set.of(), random).soundId());
    }
}
