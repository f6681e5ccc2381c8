/*
 * Tests MusicPool.pickRandom. Picks are weighted by positive weights, uniform when no weight is
 * positive, and never return an excluded or blank id; the result is null when nothing is left. The
 * fixed seed makes the counts the same on every run.
 */
package org.test.combatlogxmusic.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MusicPoolTest {
    /**
     * Seed 7 fixes the sequence of draws, so the count bounds below hold on every run.
     */
    private final Random random = new Random(7);

    private Map<String, Integer> countPicks(MusicPool pool, Set<String> excluded, int draws) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < draws; i++) {
            counts.merge(pool.pickRandom(excluded, random).soundId(), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    void picksByWeightCountingNegativeWeightsAsZero() {
        MusicPool pool = new MusicPool("test", List.of(
                new WeightedTrack("x:never", -5), new WeightedTrack("x:light", 1), new WeightedTrack("x:heavy", 3)));
        Map<String, Integer> counts = countPicks(pool, Set.of(), 4000);
        assertEquals(Set.of("x:light", "x:heavy"), counts.keySet());
        // Weights 1 and 3 give x:light a quarter of 4000 draws, about 1000, and the bounds allow
        // 150 either way; x:never is never picked.
        assertTrue(counts.get("x:light") > 850 && counts.get("x:light") < 1150, counts.toString());
        assertEquals("test", pool.pickRandom(Set.of(), random).source());
    }

    @Test
    void picksUniformlyWhenNoWeightIsPositive() {
        MusicPool pool = new MusicPool("test", List.of(new WeightedTrack("x:a", 0), new WeightedTrack("x:b", -1)));
        Map<String, Integer> counts = countPicks(pool, Set.of(), 400);
        // With no positive weight, each of the two ids gets about half of 400 draws.
        assertTrue(counts.get("x:a") > 150 && counts.get("x:b") > 150, counts.toString());
    }

    @Test
    void skipsExcludedAndBlankIdsAndGivesNothingWhenNoneIsLeft() {
        MusicPool pool = new MusicPool("test", List.of(
                new WeightedTrack(" ", 9), new WeightedTrack("x:excluded", 9), new WeightedTrack("x:kept", 1)));
        // The blank id is never picked despite its weight of 9, and the excluded one is skipped.
        assertEquals(Map.of("x:kept", 100), countPicks(pool, Set.of("x:excluded"), 100));
        // Once every id is excluded, the pick is null rather than an excluded track.
        assertNull(pool.pickRandom(Set.of("x:excluded", "x:kept"), random));
        assertNull(new MusicPool("empty", List.of()).pickRandom(Set.of(), random));
    }
}
