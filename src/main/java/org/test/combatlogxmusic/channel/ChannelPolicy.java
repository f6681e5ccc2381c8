/*
 * Picks which of two combat channels wins by comparing the earliest known combat-entry tick among
 * each channel's participants.
 */
package org.test.combatlogxmusic.channel;

import java.util.Map;
import java.util.UUID;

public final class ChannelPolicy {
    private ChannelPolicy() {
    }

    public static CombatChannel chooseTargetByLongestCombat(CombatChannel first,
                                                            CombatChannel second,
                                                            Map<UUID, Long> combatEnterTicks) {
        long firstOldest = getOldestCombatTick(first, combatEnterTicks);
        long secondOldest = getOldestCombatTick(second, combatEnterTicks);

        // The lower tick wins: oldest ticks of 80 against 100 return the channel holding 80.
        if (firstOldest < secondOldest) {
            return first;
        }
        if (secondOldest < firstOldest) {
            return second;
        }

        // On a tie, including when neither channel has a known tick and both are Long.MAX_VALUE,
        // the larger participant set wins, and first wins on equal size.
        return first.participants().size() >= second.participants().size() ? first : second;
    }

    public static long getOldestCombatTick(CombatChannel channel, Map<UUID, Long> combatEnterTicks) {
        // Stays Long.MAX_VALUE for an empty channel or when no participant has an entry in the
        // map.
        long oldest = Long.MAX_VALUE;

        for (UUID participantId : channel.participants()) {
            Long tick = combatEnterTicks.get(participantId);
            if (tick != null && tick < oldest) {
                oldest = tick;
            }
        }

        return oldest;
    }
}
