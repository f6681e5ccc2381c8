/*
 * Holds the weighted tracks of one source and picks one at random, skipping blank or excluded
 * sound ids and returning null when nothing is left. Each pick is wrapped as a MusicTrack tagged
 * with the pool's source.
 */
package org.test.combatlogxmusic.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

public record MusicPool(String source, List<WeightedTrack> tracks) {
    public boolean isEmpty() {
        return this.tracks == null || this.tracks.isEmpty();
    }

    public MusicTrack pickRandom(Set<String> excluded) {
        return pickRandom(excluded, ThreadLocalRandom.current());
    }

    public MusicTrack pickRandom(Set<String> excluded, RandomGenerator random) {
        if (isEmpty()) {
            return null;
        }

        List<WeightedTrack> candidates = new ArrayList<>();
        for (WeightedTrack weightedTrack : this.tracks) {
            if (weightedTrack == null || weightedTrack.soundId() == null || weightedTrack.soundId().isBlank()) {
                continue;
            }
            if (excluded != null && excluded.contains(weightedTrack.soundId())) {
                continue;
            }
            candidates.add(weightedTrack);
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // Negative weights count as zero, both here and in the walk below, so the two sums agree.
        double totalWeight = 0.0;
        for (WeightedTrack candidate : candidates) {
            totalWeight += Math.max(0.0, candidate.weight());
        }

        // When every weight is zero or negative, each candidate is equally likely.
        if (totalWeight <= 0.0) {
            int index = random.nextInt(candidates.size());
            return new MusicTrack(candidates.get(index).soundId(), this.source);
        }

        // Example: weights 1 and 3 give a total of 4; a roll of 0.7 lands on the first, 2.5 on the
        // second.
        double roll = random.nextDouble(totalWeight);
        double cumulative = 0.0;
        for (WeightedTrack candidate : candidates) {
            cumulative += Math.max(0.0, candidate.weight());
            if (roll <= cumulative) {
                return new MusicTrack(candidate.soundId(), this.source);
            }
        }

        WeightedTrack last = candidates.get(candidates.size() - 1);
        return new MusicTrack(last.soundId(), this.source);
    }
}
