/*
 * Tests two channel rules: which of two channels becomes the target when they merge, and the
 * bounded list of recently played tracks that a channel keeps and hands out as its exclusions.
 */
package org.test.combatlogxmusic.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChannelRulesTest {
    private static CombatChannel channel(UUID... participants) {
        // A channel built here remembers up to 4 recent tracks.
        CombatChannel channel = new CombatChannel(UUID.randomUUID(), 4);
        channel.participants().addAll(Set.of(participants));
        return channel;
    }

    @Test
    void theChannelLongestInCombatWinsThenTheLargerThenTheFirst() {
        UUID early = UUID.randomUUID();
        UUID late = UUID.randomUUID();
        UUID unrecorded = UUID.randomUUID();
        // Each value is the tick a player entered combat, so a smaller tick means longer in
        // combat.
        Map<UUID, Long> enterTicks = Map.of(early, 10L, late, 50L);

        CombatChannel earlyChannel = channel(early);
        CombatChannel lateChannel = channel(late, unrecorded);
        // The result is the same in either argument order. The late channel's extra player has no
        // recorded tick, so the late channel's oldest tick is 50 and its larger size doesn't beat
        // 10.
        assertSame(earlyChannel, ChannelPolicy.chooseTargetByLongestCombat(lateChannel, earlyChannel, enterTicks));
        assertSame(earlyChannel, ChannelPolicy.chooseTargetByLongestCombat(earlyChannel, lateChannel, enterTicks));

        CombatChannel single = channel(UUID.randomUUID());
        CombatChannel pair = channel(UUID.randomUUID(), UUID.randomUUID());
        // Neither channel has a recorded tick, so the larger channel wins.
        assertSame(pair, ChannelPolicy.chooseTargetByLongestCombat(single, pair, enterTicks));
        CombatChannel otherSingle = channel(UUID.randomUUID());
        // Equal on both counts, the first argument wins.
        assertSame(single, ChannelPolicy.chooseTargetByLongestCombat(single, otherSingle, enterTicks));
        // A channel with no recorded tick reports Long.MAX_VALUE, so any recorded tick counts as
        // longer in combat.
        assertEquals(Long.MAX_VALUE, ChannelPolicy.getOldestCombatTick(single, enterTicks));
    }

    @Test
    void recentTracksKeepTheLastFewAndIgnoreBlankIds() {
        CombatChannel channel = new CombatChannel(UUID.randomUUID(), 2);
        // With room for two, blank and null ids are skipped, so the list ends with the last two
        // real ids.
        channel.rememberTrack("x:a");
        channel.rememberTrack(" ");
        channel.rememberTrack(null);
        channel.rememberTrack("x:b");
        channel.rememberTrack("x:c");
        assertEquals("[x:b, x:c]", channel.recentTrackNames());
        // Clearing the returned set leaves the channel's memory as it was, as the next assertion
        // shows.
        channel.excludedTracks().clear();
        assertEquals(Set.of("x:b", "x:c"), channel.excludedTracks());

        // A negative size keeps nothing.
        CombatChannel none = new CombatChannel(UUID.randomUUID(), -1);
        none.rememberTrack("x:a");
        assertEquals("[]", none.recentTrackNames());
    }
}
