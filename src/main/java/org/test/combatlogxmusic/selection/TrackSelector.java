/*
 * Chooses a music track for one player or for a duel from per-player and technique MusicPools,
 * with a fixed list of built-in sound ids as the last resort. Each choice first respects the
 * excluded set, then retries while ignoring it, and only then falls back to the built-in list.
 * pickSinglePlayerPool is the shared step that decides which of one player's two pools to draw
 * from. The overloads without a generator use ThreadLocalRandom, and built-in tracks can also be
 * looked up by text.
 */
package org.test.combatlogxmusic.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;

public final class TrackSelector {
    private final List<String> builtInFallbackTracks;

    public TrackSelector(final List<String> builtInFallbackTracks) {
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
        // affect selection; it throws on a null list or a null element.
        this.builtInFallbackTracks = List.copyOf(builtInFallbackTracks);
    }

    public MusicTrack chooseTrackForPlayer(
            final MusicPool techniquePool,
            final MusicPool perPlayerPool,
            final Set<String> excluded
    ) {
        return chooseTrackForPlayer(techniquePool, perPlayerPool, excluded, ThreadLocalRandom.current());
    }

    public MusicTrack chooseTrackForPlayer(
            final MusicPool techniquePool,
            final MusicPool perPlayerPool,
            final Set<String> excluded,
            final RandomGenerator random
    ) {
        // With no music in either pool, only the built-in list can supply a track.
        if (techniquePool.isEmpty() && perPlayerPool.isEmpty()) {
            return pickBuiltInFallbackTrack(excluded, random);
        }

        MusicTrack fallback = null;
        // Up to 8 random draws are made, and each one flips the pool again, so a pool whose tracks
        // are all excluded does not stop the other pool from being tried.
        for (int attempt = 0; attempt < 8; attempt++) {
            final MusicPool selectedPool = pickSinglePlayerPool(perPlayerPool, techniquePool, random);
            final MusicTrack candidate = selectedPool.pickRandom(excluded, random);
            if (candidate != null) {
                return candidate;
            }
        }

        // After the random attempts fail, each pool is checked in turn, per-player before
        // technique, so a pool the coin never landed on still gets its turn.
        final MusicTrack perPlayerCandidate = perPlayerPool.pickRandom(excluded, random);
        if (perPlayerCandidate != null) {
            return perPlayerCandidate;
        }
        final MusicTrack techniqueCandidate = techniquePool.pickRandom(excluded, random);
        if (techniqueCandidate != null) {
            return techniqueCandidate;
        }

        // Every track is excluded: retry while ignoring the exclusions.
        for (int attempt = 0; attempt < 8; attempt++) {
            final MusicPool selectedPool = pickSinglePlayerPool(perPlayerPool, techniquePool, random);
            final MusicTrack candidate = selectedPool.pickRandom(Collections.emptySet(), random);
            // Only the first non-null candidate is kept; later attempts do not replace it.
            if (candidate != null && fallback == null) {
                fallback = candidate;
            }
        }
        // The built-in list is used only when neither pool yields a track even with no exclusions.
        return fallback != null ? fallback : pickBuiltInFallbackTrack(excluded, random);
    }

    public MusicTrack chooseTrackForDuel(
            final MusicPool firstTechnique,
            final MusicPool secondTechnique,
            final MusicPool firstPerPlayer,
            final MusicPool secondPerPlayer,
            final Set<String> excluded
    ) {
        return chooseTrackForDuel(firstTechnique, secondTechnique, firstPerPlayer, secondPerPlayer, excluded, ThreadLocalRandom.current());
    }

    public MusicTrack chooseTrackForDuel(
            final MusicPool firstTechnique,
            final MusicPool secondTechnique,
            final MusicPool firstPerPlayer,
            final MusicPool secondPerPlayer,
            final Set<String> excluded,
            final RandomGenerator random
    ) {
        // Each duelist's pool is chosen once, and the duel then picks between those two.
        final MusicPool firstPool = pickSinglePlayerPool(firstPerPlayer, firstTechnique, random);
        final MusicPool secondPool = pickSinglePlayerPool(secondPerPlayer, secondTechnique, random);
        if (firstPool.isEmpty() && secondPool.isEmpty()) {
            return pickBuiltInFallbackTrack(excluded, random);
        }

        MusicPool selected = random.nextBoolean() ? firstPool : secondPool;
        if (selected.isEmpty()) {
            // Both pools being empty was ruled out above, so after this swap the selected pool is
            // non-empty.
            selected = selected == firstPool ? secondPool : firstPool;
        }

        // Order tried: the selected pool with exclusions, the other pool with exclusions, the
        // selected pool without them, the other pool without them, then the built-in list.
        MusicTrack picked = selected.pickRandom(excluded, random);
        if (picked != null) {
            return picked;
        }
        final MusicPool fallback = selected == firstPool ? secondPool : firstPool;
        final MusicTrack fallbackPicked = fallback.pickRandom(excluded, random);
        if (fallbackPicked != null) {
            return fallbackPicked;
        }
        picked = selected.pickRandom(Collections.emptySet(), random);
        if (picked != null) {
            return picked;
        }
        final MusicTrack fallbackPickedWithoutExclusions = fallback.pickRandom(Collections.emptySet(), random);
        if (fallbackPickedWithoutExclusions != null) {
            return fallbackPickedWithoutExclusions;
        }
        return pickBuiltInFallbackTrack(excluded, random);
    }

    public MusicTrack pickBuiltInFallbackTrack(final Set<String> excluded) {
        return pickBuiltInFallbackTrack(excluded, ThreadLocalRandom.current());
    }

    public MusicTrack pickBuiltInFallbackTrack(final Set<String> excluded, final RandomGenerator random) {
        final List<String> candidates = new ArrayList<>();
        for (String soundId : builtInFallbackTracks) {
            // A null excluded set counts as nothing excluded.
            if (excluded != null && excluded.contains(soundId)) {
                continue;
            }
            candidates.add(soundId);
        }
        // When every built-in id is excluded, the exclusions are ignored; for example, ids [a, b]
        // with {a, b} excluded refill candidates with both a and b.
        if (candidates.isEmpty()) {
            candidates.addAll(builtInFallbackTracks);
        }
        // Null is returned only when the built-in list itself is empty, so callers must handle a
        // null track.
        if (candidates.isEmpty()) {
            return null;
        }
        final int index = random.nextInt(candidates.size());
        return new MusicTrack(candidates.get(index), "builtin");
    }

    public MusicTrack findBuiltInTrackByQuery(final String query) {
        if (query == null || query.isBlank()) {
            return null;
        }
        // Matching ignores case and surrounding spaces.
        final String normalized = query.trim().toLowerCase(Locale.ROOT);
        String exact = null;
        String startsWith = null;
        String contains = null;
        for (final String candidate : builtInFallbackTracks) {
            final String lowered = candidate.toLowerCase(Locale.ROOT);
            if (lowered.equals(normalized)) {
                exact = candidate;
                break;
            }
            if (startsWith == null && lowered.startsWith(normalized)) {
                startsWith = candidate;
            }
            if (contains == null && lowered.contains(normalized)) {
                contains = candidate;
            }
        }
        // Priority is exact, then prefix, then substring, taking the earliest match in list order;
        // the query "rock" against [hardrock, rock_theme] returns rock_theme.
        final String picked = exact != null ? exact : (startsWith != null ? startsWith : contains);
        return picked == null ? null : new MusicTrack(picked, "builtin");
    }

    public MusicPool pickSinglePlayerPool(final MusicPool perPlayer, final MusicPool technique, final RandomGenerator random) {
        if (perPlayer.isEmpty()) {
            return technique;
        }
        if (technique.isEmpty()) {
            return perPlayer;
        }
        // When both pools have tracks, each has an even chance.
        return random.nextDouble() < 0.5D ? perPlayer : technique;
    }
}
