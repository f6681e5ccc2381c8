/*
 * Gives players who fight each other shared combat music: each player the server treats as in
 * combat belongs to at most one channel, channels whose members clash merge, and each channel
 * tells its online participants' clients which sound to play. Combat status comes from the
 * combat-state adapter or from a short fallback window opened by player-caused damage. Every fifth
 * server tick reconcileChannels rebuilds membership from that status, while damage events merge
 * the two sides' channels at once. Each started track carries a random playback id that clients
 * echo in finish or unavailable reports, so only reports for the current track move a channel on.
 * All state sits in static maps that are cleared on server start and stop, and admin commands
 * reload, inspect or force tracks.
 */
package org.test.combatlogxmusic;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.test.combatlogxmusic.catalog.TrackCatalogService;
import org.test.combatlogxmusic.channel.ChannelPolicy;
import org.test.combatlogxmusic.channel.CombatChannel;
import org.test.combatlogxmusic.integration.CombatStateAdapter;
import org.test.combatlogxmusic.integration.ReflectionCombatStateAdapter;
import org.test.combatlogxmusic.integration.ReflectionTechniqueAdapter;
import org.test.combatlogxmusic.integration.TechniqueAdapter;
import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;
import org.test.combatlogxmusic.network.CombatMusicNetwork;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;
import org.test.combatlogxmusic.selection.TrackSelector;

@Mod.EventBusSubscriber(modid = Combatlogxmusic.MODID)
public final class CombatMusicManager {
    /**
     * reconcileChannels runs on every fifth counted tick, so combat enter ticks and membership
     * changes have a five-tick granularity.
     */
    private static final int TICK_INTERVAL = 5;
    /**
     * Passed to every new CombatChannel's constructor along with its random id.
     */
    private static final int RECENT_TRACK_HISTORY = 4;
    /**
     * Length of the fallback combat window. At the 20 ticks per second that the debug command
     * assumes when it converts ages, this is 12 seconds.
     */
    private static final int FALLBACK_COMBAT_TICKS = 240;

    private static final List<String> BUILTIN_FALLBACK_TRACKS = List.of();

    /**
     * Channel id to channel. A channel is removed once its participant set becomes empty, whether
     * in removePlayerFromChannel, reconcileChannels or a merge.
     */
    private static final Map<UUID, CombatChannel> CHANNELS = new HashMap<>();
    /**
     * Player id to the id of that player's channel. It is kept in step with the channels'
     * participant sets, and a value that no longer resolves in CHANNELS is treated as stale and
     * dropped where it is found.
     */
    private static final Map<UUID, UUID> PLAYER_CHANNELS = new HashMap<>();
    /**
     * Tick at which reconcileChannels first saw each player in combat. It is removed once the
     * player leaves combat or goes offline, and it feeds the merge-target choice and the debug
     * age.
     */
    private static final Map<UUID, Long> COMBAT_ENTER_TICKS = new HashMap<>();
    /**
     * Last tick up to which a player counts as in combat because of player-caused damage,
     * independent of the adapter.
     */
    private static final Map<UUID, Long> FALLBACK_COMBAT_UNTIL_TICK = new HashMap<>();
    private static final CombatStateAdapter COMBAT_STATE_ADAPTER = new ReflectionCombatStateAdapter();
    private static final TechniqueAdapter TECHNIQUE_ADAPTER = new ReflectionTechniqueAdapter();
    private static final TrackCatalogService TRACK_CATALOG = new TrackCatalogService(Combatlogxmusic.MODID);
    private static final TrackSelector TRACK_SELECTOR = new TrackSelector(BUILTIN_FALLBACK_TRACKS);

    /**
     * Counts END-phase server ticks since the last clearState. Every tick value stored in this
     * class is measured against it.
     */
    private static long tickCounter = 0L;

    private CombatMusicManager() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Clearing before the catalog loads ensures that no channels, tick marks or adapter caches
        // from a previous server run survive into this one.
        clearState();
        TRACK_CATALOG.initialize(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resetting the counter here means tick values stored during one run can never be compared
        // with ticks from the next.
        clearState();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /clxm with the subcommands reload, debug and force <player> <song>; requires lets
        // only sources for which m_6761_(2) holds see or run any of them. The song argument is
        // greedy, so a query may contain spaces. Handlers return 1 on success and 0 on failure.
        event.getDispatcher().register(Commands.m_82127_("clxm")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("reload")
                        .executes(context -> handleReloadCommand(context.getSource())))
                .then(Commands.m_82127_("debug")
                        .executes(context -> handleDebugCommand(context.getSource())))
                .then(Commands.m_82127_("force")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("song", StringArgumentType.greedyString())
                                        .executes(context -> handleForceCommand(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "player"),
                                                StringArgumentType.getString(context, "song")
                                        ))
                                )
                        )
                )
        );
    }

    /**
     * Called when a client reports that the current track ended, and advances the channel to a new
     * track for all participants. If several clients in one channel report the same finish, only
     * the first one still matches the playback id, because starting the next track replaces that
     * id.
     */
    public static void onTrackFinished(ServerPlayer sender, UUID channelId, UUID trackId) {
        MinecraftServer server = sender.m_20194_();
        if (server == null) {
            return;
        }

        CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return;
        }
        // Reports from players outside the channel are ignored, so a client cannot advance a
        // channel it does not belong to.
        if (!channel.participants().contains(sender.m_20148_())) {
            return;
        }

        // A report carrying an older playback id is stale, because the channel has already moved
        // on, so it is dropped.
        if (channel.currentTrackPlaybackId() == null || !channel.currentTrackPlaybackId().equals(trackId)) {
            return;
        }

        MusicTrack nextTrack = chooseNextTrackForChannel(server, channel);
        // With no online participant or no pickable track, the channel keeps its old track and
        // playback id.
        if (nextTrack == null) {
            return;
        }

        channel.setCurrentTrack(nextTrack);
        startTrackForChannel(server, channel, nextTrack, channel.participants(), true);
    }

    /**
     * Handles a client that cannot play the current sound, using the same membership and
     * playback-id checks as onTrackFinished. The replacement comes from the selector's built-in
     * fallback first, and otherwise from the normal next-track choice for the channel.
     */
    public static void onTrackUnavailable(ServerPlayer sender, UUID channelId, UUID trackId, String soundId) {
        MinecraftServer server = sender.m_20194_();
        if (server == null) {
            return;
        }

        CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return;
        }
        if (!channel.participants().contains(sender.m_20148_())) {
            return;
        }

        if (channel.currentTrackPlaybackId() == null || !channel.currentTrackPlaybackId().equals(trackId)) {
            return;
        }

        MusicTrack fallbackTrack = TRACK_SELECTOR.pickBuiltInFallbackTrack(channel.excludedTracks());
        if (fallbackTrack == null) {
            fallbackTrack = chooseNextTrackForChannel(server, channel);
        }
        if (fallbackTrack == null) {
            return;
        }

        Combatlogxmusic.LOGGER.warn("Client {} reported unavailable track {} in channel {}, switching to {}",
                sender.m_6302_(), soundId, channelId, fallbackTrack.soundId());

        channel.setCurrentTrack(fallbackTrack);
        // Starting the replacement for every participant gives it a fresh playback id, so later
        // reports about the unavailable sound no longer match.
        startTrackForChannel(server, channel, fallbackTrack, channel.participants(), true);
    }

    private static int handleReloadCommand(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        if (server == null) {
            return 0;
        }

        // Only the catalog is reloaded. Tracks that channels are already playing keep going until
        // they finish or are replaced.
        TRACK_CATALOG.reload(server);
        source.m_288197_(() -> Component.m_237113_("[CLXM] Reloaded song folders and cached track catalog."), true);
        return 1;
    }

    private static int handleForceCommand(CommandSourceStack source, ServerPlayer targetPlayer, String songQuery) {
        MinecraftServer server = source.m_81377_();
        if (server == null) {
            return 0;
        }

        // Ensures the catalog is loaded before the query, in the same way the tick and damage
        // handlers do.
        TRACK_CATALOG.initialize(server);

        // A target with no channel gets a solo channel only while in combat. createSoloChannel may
        // already start a picked track, which the forced track then replaces.
        UUID channelId = PLAYER_CHANNELS.get(targetPlayer.m_20148_());
        if (channelId == null) {
            if (!isInCombat(targetPlayer)) {
                source.m_81352_(Component.m_237113_("[CLXM] Player is not in combat and has no active channel."));
                return 0;
            }

            createSoloChannel(server, targetPlayer);
            channelId = PLAYER_CHANNELS.get(targetPlayer.m_20148_());
            if (channelId == null) {
                source.m_81352_(Component.m_237113_("[CLXM] Could not create channel for player."));
                return 0;
            }
        }

        CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            source.m_81352_(Component.m_237113_("[CLXM] Channel not found for player."));
            return 0;
        }

        // Catalog tracks take precedence over built-in tracks when both match the query.
        MusicTrack forcedTrack = TRACK_CATALOG.findTrackByQuery(songQuery);
        if (forcedTrack == null) {
            forcedTrack = TRACK_SELECTOR.findBuiltInTrackByQuery(songQuery);
        }

        if (forcedTrack == null) {
            source.m_81352_(Component.m_237113_("[CLXM] No song matched: " + songQuery));
            return 0;
        }

        channel.setCurrentTrack(forcedTrack);
        // The forced track is sent to every participant, not only the target, because music is
        // shared across the channel.
        startTrackForChannel(server, channel, forcedTrack, channel.participants(), true);

        // The effectively final copy is required because forcedTrack is reassigned above and
        // cannot be captured by the lambda.
        MusicTrack selectedTrack = forcedTrack;
        source.m_288197_(() -> Component.m_237113_(
                "[CLXM] Forced " + selectedTrack.soundId() + " for channel " + channel.id()),
                true);
        return 1;
    }

    /**
     * Prints the channel and player state: one summary line, then two lines per channel, then one
     * line per online player, plus up to two sample lines for each player that has tracks in its
     * pools.
     */
    private static int handleDebugCommand(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        if (server == null) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "[CLXM] Channels: " + CHANNELS.size() + ", players in channels: " + PLAYER_CHANNELS.size()),
                false);

        if (CHANNELS.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("[CLXM] No active combat channels."), false);
        } else {
            for (CombatChannel channel : CHANNELS.values()) {
                // Long.MAX_VALUE means no participant has a recorded enter tick, which is shown as
                // n/a. Otherwise the age is in seconds: with tickCounter 1200 and an oldest tick
                // of 600, the output is (600 / 20) = 30s.
                long oldestTick = ChannelPolicy.getOldestCombatTick(channel, COMBAT_ENTER_TICKS);
                String oldestAgeText = oldestTick == Long.MAX_VALUE
                        ? "n/a"
                        : ((tickCounter - oldestTick) / 20L) + "s";
                String currentTrack = channel.currentTrack() == null
                        ? "none"
                        : channel.currentTrack().soundId();

                List<String> participantNames = new ArrayList<>();
                for (UUID participantId : channel.participants()) {
                    // Participants who are offline are listed by raw id.
                    ServerPlayer participant = server.m_6846_().m_11259_(participantId);
                    participantNames.add(participant == null ? participantId.toString() : participant.m_6302_());
                }

                source.m_288197_(() -> Component.m_237113_("[CLXM] Channel " + channel.id()
                        + " | participants=" + channel.participants().size()
                        + " | oldestCombat=" + oldestAgeText
                        + " | track=" + currentTrack
                        + " | recent=" + channel.recentTrackNames()), false);

                source.m_288197_(() -> Component.m_237113_("[CLXM]   players=" + String.join(", ", participantNames)), false);
            }
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Both sources are queried separately so the output shows which one put the player in
            // combat. Note that isInFallbackCombat drops an expired entry as a side effect.
            boolean adapterCombat = COMBAT_STATE_ADAPTER.isPlayerInCombat(player);
            boolean fallbackCombat = isInFallbackCombat(player.m_20148_());
            boolean inCombat = adapterCombat || fallbackCombat;
            UUID playerChannelId = PLAYER_CHANNELS.get(player.m_20148_());
            String technique = resolveTechnique(player);

            MusicPool techniquePool = TRACK_CATALOG.resolveTechniquePool(technique);
            MusicPool playerPool = TRACK_CATALOG.resolvePerPlayerPool(player.m_20148_().toString());

            source.m_288197_(() -> Component.m_237113_("[CLXM] Player " + player.m_6302_()
                    + " | inCombat=" + inCombat
                    + " | adapterCombat=" + adapterCombat
                    + " | fallbackCombat=" + fallbackCombat
                    + " | channel=" + (playerChannelId == null ? "none" : playerChannelId)
                    + " | technique=" + technique
                    + " | techniqueTracks=" + techniquePool.tracks().size()
                    + " | playerTracks=" + playerPool.tracks().size()), false);

            if (!techniquePool.tracks().isEmpty()) {
                // Shows at most the first three sound ids of the pool, joined with commas; because
                // the list is non-empty, orElse is never reached here.
                String previewTechnique = techniquePool.tracks().stream().limit(3)
                        .map(WeightedTrack::soundId)
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("none");
                source.m_288197_(() -> Component.m_237113_("[CLXM]   technique sample: " + previewTechnique), false);
            }

            if (!playerPool.tracks().isEmpty()) {
                String previewPlayer = playerPool.tracks().stream().limit(3)
                        .map(WeightedTrack::soundId)
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("none");
                source.m_288197_(() -> Component.m_237113_("[CLXM]   player sample: " + previewPlayer), false);
            }
        }

        return 1;
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the leaving player without sending a stop packet, since the connection is going
        // away; their channel is dropped if that empties it.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        removePlayerFromChannel(server, player.m_20148_(), false);
    }

    /**
     * Only player victims hurt by another player count, whether the hit is direct, from a
     * player-owned projectile or from a player-owned entity; self-inflicted damage is ignored.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }

        ServerPlayer attacker = resolvePlayerAttacker(event);
        if (attacker == null || attacker == victim) {
            return;
        }

        // The damage event carries no server reference, so the running server is looked up
        // globally.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        TRACK_CATALOG.initialize(server);

        // Both sides get a fallback combat window, so PvP starts music even when the combat-state
        // adapter reports nothing.
        markFallbackCombat(attacker.m_20148_());
        markFallbackCombat(victim.m_20148_());

        if (!isInCombat(attacker) && !isInCombat(victim)) {
            return;
        }

        // Channels are joined immediately instead of at the next reconcile, so both fighters hear
        // the same track from the first hit.
        mergeForPvp(server, attacker, victim);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase means tickCounter rises once per server tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        tickCounter++;
        if (tickCounter % TICK_INTERVAL != 0L) {
            return;
        }

        // With TICK_INTERVAL at 5, this runs at ticks 5, 10, 15 and so on after a reset.
        reconcileChannels(server);
    }

    /**
     * Brings channels in line with current combat status in three passes: it snapshots each online
     * player's status, moves players in and out of channels, then prunes participants who are no
     * longer active and deletes empty channels. The snapshot keeps every pass working from the
     * same combat decision within one run.
     */
    private static void reconcileChannels(MinecraftServer server) {
        TRACK_CATALOG.initialize(server);

        Map<UUID, Boolean> combatStates = new HashMap<>();
        Set<UUID> onlinePlayers = new HashSet<>();
        Set<UUID> activeCombatPlayers = new HashSet<>();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            onlinePlayers.add(playerId);

            boolean inCombat = isInCombat(player);
            combatStates.put(playerId, inCombat);

            if (inCombat) {
                activeCombatPlayers.add(playerId);
                // putIfAbsent keeps the first tick of an ongoing combat, so a channel's combat age
                // keeps growing instead of resetting on each pass.
                COMBAT_ENTER_TICKS.putIfAbsent(playerId, tickCounter);
            } else {
                COMBAT_ENTER_TICKS.remove(playerId);
            }

            // Makes sure each online player's technique has a folder in the catalog, whether or
            // not that player is in combat.
            TRACK_CATALOG.ensureTechniqueFolder(resolveTechnique(player));
        }

        // Drops tick entries for players who went offline, so the maps only hold online players.
        COMBAT_ENTER_TICKS.keySet().retainAll(onlinePlayers);
        FALLBACK_COMBAT_UNTIL_TICK.keySet().retainAll(onlinePlayers);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            if (!combatStates.getOrDefault(playerId, false)) {
                // Players out of combat lose their channel and get a stop packet; this does
                // nothing for players who had none.
                removePlayerFromChannel(server, playerId, true);
                continue;
            }

            UUID channelId = PLAYER_CHANNELS.get(playerId);
            // A player id that points at a deleted channel falls through and gets a new solo
            // channel.
            if (channelId != null && CHANNELS.containsKey(channelId)) {
                continue;
            }

            createSoloChannel(server, player);
        }

        List<UUID> emptyChannelIds = new ArrayList<>();
        for (CombatChannel channel : CHANNELS.values()) {
            List<UUID> toRemove = new ArrayList<>();

            // Removals are collected first and applied after the loop, because changing the
            // participant set while iterating it would break the iteration.
            for (UUID participantId : channel.participants()) {
                if (!activeCombatPlayers.contains(participantId)) {
                    toRemove.add(participantId);
                    continue;
                }

                ServerPlayer participant = server.m_6846_().m_11259_(participantId);
                if (participant == null || !combatStates.getOrDefault(participantId, false)) {
                    toRemove.add(participantId);
                }
            }

            for (UUID participantId : toRemove) {
                channel.participants().remove(participantId);
                PLAYER_CHANNELS.remove(participantId);

                ServerPlayer participant = server.m_6846_().m_11259_(participantId);
                if (participant != null) {
                    // Stop packets go only to players still online; offline participants are just
                    // removed.
                    CombatMusicNetwork.sendToPlayer(participant, new StopMusicS2CPacket(channel.id()));
                }
            }

            if (channel.participants().isEmpty()) {
                emptyChannelIds.add(channel.id());
            }
        }

        // Empty channels are deleted after iterating CHANNELS.values() for the same reason the
        // participant removals are deferred.
        for (UUID channelId : emptyChannelIds) {
            CHANNELS.remove(channelId);
        }
    }

    /**
     * Moves a player into a new channel of their own. Their previous channel is left first, with a
     * stop packet, and dropped if that empties it. The channel stays registered even when no track
     * can be chosen.
     */
    private static void createSoloChannel(MinecraftServer server, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        removePlayerFromChannel(server, playerId, true);

        CombatChannel channel = new CombatChannel(UUID.randomUUID(), RECENT_TRACK_HISTORY);
        channel.participants().add(playerId);

        CHANNELS.put(channel.id(), channel);
        PLAYER_CHANNELS.put(playerId, channel.id());

        MusicTrack track = chooseTrackForPlayer(player, channel.excludedTracks());
        if (track == null) {
            return;
        }

        channel.setCurrentTrack(track);
        // Only the new player receives the start, since they are the channel's only participant.
        startTrackForChannel(server, channel, track, List.of(playerId), true);
    }

    /**
     * Puts attacker and victim into one channel. The case is chosen by which of them has a
     * player-to-channel mapping. When a mapping points at a channel that no longer exists, that
     * mapping is dropped and the method calls itself again. Each retry removes at least one stale
     * mapping, so it ends within two retries.
     */
    private static void mergeForPvp(MinecraftServer server, ServerPlayer attacker, ServerPlayer victim) {
        UUID attackerId = attacker.m_20148_();
        UUID victimId = victim.m_20148_();

        UUID attackerChannelId = PLAYER_CHANNELS.get(attackerId);
        UUID victimChannelId = PLAYER_CHANNELS.get(victimId);

        if (attackerChannelId == null && victimChannelId == null) {
            CombatChannel channel = new CombatChannel(UUID.randomUUID(), RECENT_TRACK_HISTORY);
            channel.participants().add(attackerId);
            channel.participants().add(victimId);

            CHANNELS.put(channel.id(), channel);
            PLAYER_CHANNELS.put(attackerId, channel.id());
            PLAYER_CHANNELS.put(victimId, channel.id());

            MusicTrack track = chooseTrackForDuel(attacker, victim, channel.excludedTracks());
            // The track may be null. The channel then exists without music until a later hit, a
            // join or a forced track sets one.
            channel.setCurrentTrack(track);
            if (track != null) {
                startTrackForChannel(server, channel, track, channel.participants(), true);
            }
            return;
        }

        if (attackerChannelId != null && victimChannelId == null) {
            CombatChannel attackerChannel = CHANNELS.get(attackerChannelId);
            if (attackerChannel == null) {
                PLAYER_CHANNELS.remove(attackerId);
                mergeForPvp(server, attacker, victim);
                return;
            }

            // The victim joins the attacker's channel and hears its current track from the current
            // position, or starts a track if it has none.
            addPlayerToChannel(server, attackerChannel, victim);
            return;
        }

        if (attackerChannelId == null) {
            CombatChannel victimChannel = CHANNELS.get(victimChannelId);
            if (victimChannel == null) {
                PLAYER_CHANNELS.remove(victimId);
                mergeForPvp(server, attacker, victim);
                return;
            }

            addPlayerToChannel(server, victimChannel, attacker);
            return;
        }

        // Both fighters already share a channel, so the only work is to make sure music is
        // running.
        if (attackerChannelId.equals(victimChannelId)) {
            CombatChannel sharedChannel = CHANNELS.get(attackerChannelId);
            if (sharedChannel == null) {
                PLAYER_CHANNELS.remove(attackerId);
                PLAYER_CHANNELS.remove(victimId);
                mergeForPvp(server, attacker, victim);
                return;
            }

            if (sharedChannel.currentTrack() == null) {
                sharedChannel.setCurrentTrack(chooseTrackForDuel(attacker, victim, sharedChannel.excludedTracks()));
                if (sharedChannel.currentTrack() != null) {
                    startTrackForChannel(server, sharedChannel, sharedChannel.currentTrack(), sharedChannel.participants(), true);
                }
            } else if (sharedChannel.currentTrackPlaybackId() == null) {
                startTrackForChannel(server, sharedChannel, sharedChannel.currentTrack(), sharedChannel.participants(), true);
            }
            return;
        }

        CombatChannel attackerChannel = CHANNELS.get(attackerChannelId);
        CombatChannel victimChannel = CHANNELS.get(victimChannelId);
        if (attackerChannel == null || victimChannel == null) {
            if (attackerChannel == null) {
                PLAYER_CHANNELS.remove(attackerId);
            }
            if (victimChannel == null) {
                PLAYER_CHANNELS.remove(victimId);
            }
            mergeForPvp(server, attacker, victim);
            return;
        }

        // The channel that has been in combat longest absorbs the other one.
        CombatChannel target = ChannelPolicy.chooseTargetByLongestCombat(attackerChannel, victimChannel, COMBAT_ENTER_TICKS);
        // The other channel is absorbed and removed. Its members receive no stop packet, because
        // the target's track or a sync replaces their music.
        CombatChannel source = target == attackerChannel ? victimChannel : attackerChannel;

        List<UUID> newlyAdded = new ArrayList<>();
        for (UUID participantId : source.participants()) {
            // Set.add returns false for ids already in the target, so only real newcomers are
            // synced.
            if (target.participants().add(participantId)) {
                newlyAdded.add(participantId);
            }
            PLAYER_CHANNELS.put(participantId, target.id());
        }

        CHANNELS.remove(source.id());

        // If the target had no track, one is chosen from the two fighters' pools and started for
        // every member. Otherwise only the newcomers join the running track.
        if (target.currentTrack() == null) {
            target.setCurrentTrack(chooseTrackForDuel(attacker, victim, target.excludedTracks()));
            if (target.currentTrack() != null) {
                startTrackForChannel(server, target, target.currentTrack(), target.participants(), true);
            }
        } else if (!newlyAdded.isEmpty()) {
            syncCurrentTrackToRecipients(server, target, newlyAdded);
        }
    }

    /**
     * Adds a player to an existing channel. It does nothing if they are already a participant,
     * which leaves the player-to-channel map unchanged. A channel with a track syncs just the
     * newcomer. A channel without one picks a track from the newcomer's pools and starts it for
     * everyone.
     */
    private static void addPlayerToChannel(MinecraftServer server, CombatChannel channel, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!channel.participants().add(playerId)) {
            return;
        }

        PLAYER_CHANNELS.put(playerId, channel.id());

        if (channel.currentTrack() != null) {
            syncCurrentTrackToRecipients(server, channel, List.of(playerId));
            return;
        }

        channel.setCurrentTrack(chooseTrackForPlayer(player, channel.excludedTracks()));
        if (channel.currentTrack() != null) {
            startTrackForChannel(server, channel, channel.currentTrack(), channel.participants(), true);
        }
    }

    /**
     * Removes the mapping first so that a mapping pointing at a missing channel is still cleared.
     * notifyPlayer chooses whether the online player gets a stop packet for this channel, and an
     * emptied channel is deleted.
     */
    private static void removePlayerFromChannel(MinecraftServer server, UUID playerId, boolean notifyPlayer) {
        UUID channelId = PLAYER_CHANNELS.remove(playerId);
        if (channelId == null) {
            return;
        }

        CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return;
        }

        channel.participants().remove(playerId);

        if (notifyPlayer) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                CombatMusicNetwork.sendToPlayer(player, new StopMusicS2CPacket(channel.id()));
            }
        }

        if (channel.participants().isEmpty()) {
            CHANNELS.remove(channel.id());
        }
    }

    /**
     * The channel's playback id, start tick and recent-track history change only when the start
     * actually reached at least one player and the flag is set. Otherwise they keep their earlier
     * values even though the caller may already have set a new current track.
     */
    private static void startTrackForChannel(MinecraftServer server, CombatChannel channel, MusicTrack track, Collection<UUID> recipients, boolean updatePlaybackId) {
        UUID playbackId = sendTrackToPlayers(server, channel.id(), track, recipients, 0L);
        if (updatePlaybackId && playbackId != null) {
            channel.setCurrentTrackPlaybackId(playbackId);
            channel.setCurrentTrackStartTick(tickCounter);
            channel.rememberTrack(track.soundId());
        }
    }

    /**
     * Sends the running track to the given players with the channel's existing playback id, so
     * their finish reports match those of the players already listening. If nothing has been sent
     * yet, the track is started for the whole channel with a fresh id instead.
     */
    private static void syncCurrentTrackToRecipients(MinecraftServer server, CombatChannel channel, Collection<UUID> recipients) {
        MusicTrack currentTrack = channel.currentTrack();
        if (currentTrack == null) {
            return;
        }

        UUID playbackId = channel.currentTrackPlaybackId();
        if (playbackId == null) {
            startTrackForChannel(server, channel, currentTrack, channel.participants(), true);
            return;
        }

        // Joining players start at the channel's current playback position.
        long startOffsetTicks = 0L;
        // Example: a track started at tick 1000 and a player joining at tick 1060 begin 60 ticks
        // in. A negative start tick leaves the offset at 0.
        long trackStartTick = channel.currentTrackStartTick();
        if (trackStartTick >= 0L) {
            startOffsetTicks = Math.max(0L, tickCounter - trackStartTick);
        }

        sendTrackToPlayers(server, channel.id(), playbackId, currentTrack, recipients, startOffsetTicks);
    }

    /**
     * Gathers both fighters' technique pools and per-player pools and leaves the weighting between
     * them to TrackSelector.
     */
    private static MusicTrack chooseTrackForDuel(ServerPlayer first, ServerPlayer second, Set<String> excluded) {
        String firstTechnique = resolveTechnique(first);
        String secondTechnique = resolveTechnique(second);

        MusicPool firstTechniquePool = TRACK_CATALOG.resolveTechniquePool(firstTechnique);
        MusicPool secondTechniquePool = TRACK_CATALOG.resolveTechniquePool(secondTechnique);

        MusicPool firstPerPlayerPool = TRACK_CATALOG.resolvePerPlayerPool(first.m_20148_().toString());
        MusicPool secondPerPlayerPool = TRACK_CATALOG.resolvePerPlayerPool(second.m_20148_().toString());

        return TRACK_SELECTOR.chooseTrackForDuel(firstTechniquePool, secondTechniquePool, firstPerPlayerPool, secondPerPlayerPool, excluded);
    }

    /**
     * Picks the next track for a channel and returns null if no participant is online.
     * Participants who are in combat are preferred; if none are, every online participant is a
     * candidate. The shuffle makes a random candidate primary, the others are tried in shuffled
     * order, and the last attempt ignores the exclusion set so recently played tracks may repeat.
     */
    private static MusicTrack chooseNextTrackForChannel(MinecraftServer server, CombatChannel channel) {
        if (channel.participants().isEmpty()) {
            return null;
        }

        List<ServerPlayer> onlineParticipants = new ArrayList<>();
        List<ServerPlayer> inCombatParticipants = new ArrayList<>();

        for (UUID participantId : channel.participants()) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            if (player == null) {
                continue;
            }

            onlineParticipants.add(player);
            if (isInCombat(player)) {
                inCombatParticipants.add(player);
            }
        }

        if (onlineParticipants.isEmpty()) {
            return null;
        }

        List<ServerPlayer> trackCandidates = inCombatParticipants.isEmpty() ? onlineParticipants : inCombatParticipants;
        // The list is built locally, so shuffling it never reorders the channel's participant set.
        Collections.shuffle(trackCandidates);

        Set<String> excluded = channel.excludedTracks();
        ServerPlayer randomPrimary = trackCandidates.get(0);

        MusicTrack fromPrimary = chooseTrackForPlayer(randomPrimary, excluded);
        if (fromPrimary != null) {
            return fromPrimary;
        }

        for (int i = 1; i < trackCandidates.size(); i++) {
            MusicTrack candidate = chooseTrackForPlayer(trackCandidates.get(i), excluded);
            if (candidate != null) {
                return candidate;
            }
        }

        MusicTrack fallback = chooseTrackForPlayer(randomPrimary, Collections.emptySet());
        return fallback != null ? fallback : fromPrimary;
    }

    /**
     * Chooses from the player's technique pool and from the per-player pool keyed by the player's
     * id string.
     */
    private static MusicTrack chooseTrackForPlayer(ServerPlayer player, Set<String> excluded) {
        String technique = resolveTechnique(player);
        MusicPool techniquePool = TRACK_CATALOG.resolveTechniquePool(technique);
        MusicPool perPlayerPool = TRACK_CATALOG.resolvePerPlayerPool(player.m_20148_().toString());
        return TRACK_SELECTOR.chooseTrackForPlayer(techniquePool, perPlayerPool, excluded);
    }

    private static String resolveTechnique(ServerPlayer player) {
        return TECHNIQUE_ADAPTER.resolveTechnique(player);
    }

    /**
     * Either source is enough. This is the check used for joining, staying in and creating
     * channels throughout this class.
     */
    private static boolean isInCombat(ServerPlayer player) {
        return COMBAT_STATE_ADAPTER.isPlayerInCombat(player) || isInFallbackCombat(player.m_20148_());
    }

    private static boolean isInFallbackCombat(UUID playerId) {
        Long untilTick = FALLBACK_COMBAT_UNTIL_TICK.get(playerId);
        if (untilTick == null) {
            return false;
        }

        // The window includes its last tick. Example: marked at tick 100, a player is in combat
        // through tick 340 and out at 341.
        if (tickCounter <= untilTick) {
            return true;
        }

        // An expired entry is removed on read, so this check also cleans up the map.
        FALLBACK_COMBAT_UNTIL_TICK.remove(playerId);
        return false;
    }

    // Extends the fallback combat window; never shortens an existing one.
    private static void markFallbackCombat(UUID playerId) {
        // Example: a hit at tick 100 sets 340. A hit at tick 150 raises it to 390, and any later
        // value stays larger because the counter only goes up.
        long untilTick = tickCounter + FALLBACK_COMBAT_TICKS;
        Long existing = FALLBACK_COMBAT_UNTIL_TICK.get(playerId);
        if (existing == null || untilTick > existing) {
            FALLBACK_COMBAT_UNTIL_TICK.put(playerId, untilTick);
        }
    }

    /**
     * Generates a new playback id and returns it only if the start packet reached at least one
     * player, which is how startTrackForChannel knows whether to record it.
     */
    private static UUID sendTrackToPlayers(MinecraftServer server, UUID channelId, MusicTrack track, Collection<UUID> playerIds, long startOffsetTicks) {
        UUID trackId = UUID.randomUUID();
        boolean sent = sendTrackToPlayers(server, channelId, trackId, track, playerIds, startOffsetTicks);
        return sent ? trackId : null;
    }

    private static boolean sendTrackToPlayers(MinecraftServer server, UUID channelId, UUID trackId, MusicTrack track, Collection<UUID> playerIds, long startOffsetTicks) {
        // Null or blank sound ids are rejected without logging, while ids that fail to parse are
        // logged before being skipped.
        if (track == null || track.soundId() == null || track.soundId().isBlank()) {
            return false;
        }

        ResourceLocation soundId = ResourceLocation.m_135820_(track.soundId());
        if (soundId == null) {
            Combatlogxmusic.LOGGER.warn("Skipping invalid sound id {}", track.soundId());
            return false;
        }

        // One packet instance is shared by all recipients, and a negative offset is clamped to 0.
        MusicTrackStartS2CPacket startPacket = new MusicTrackStartS2CPacket(channelId, trackId, track.soundId(), Math.max(0L, startOffsetTicks));
        List<ServerPlayer> targets = new ArrayList<>();
        for (UUID playerId : playerIds) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                targets.add(player);
            }
        }

        // The result reports whether any recipient was online, because offline ids are skipped
        // silently.
        if (targets.isEmpty()) {
            return false;
        }

        for (ServerPlayer player : targets) {
            CombatMusicNetwork.sendToPlayer(player, startPacket);
        }
        return true;
    }

    /**
     * Tries the damage source's m_7639_ entity first and falls back to its m_7640_ entity,
     * resolving each to a player with resolveServerPlayer.
     */
    private static ServerPlayer resolvePlayerAttacker(LivingDamageEvent event) {
        ServerPlayer fromEntity = resolveServerPlayer(event.getSource().m_7639_());
        if (fromEntity != null) {
            return fromEntity;
        }

        return resolveServerPlayer(event.getSource().m_7640_());
    }

    /**
     * Returns the player behind an entity: the entity itself if it is a player, a projectile's
     * player owner, or an ownable entity's player owner; anything else gives null.
     */
    private static ServerPlayer resolveServerPlayer(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner instanceof ServerPlayer ownerPlayer) {
                return ownerPlayer;
            }
        }

        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }

        return null;
    }

    /**
     * Resets every static map, the tick counter, both adapters and the catalog, so each server run
     * starts with no channels.
     */
    private static void clearState() {
        CHANNELS.clear();
        PLAYER_CHANNELS.clear();
        COMBAT_ENTER_TICKS.clear();
        FALLBACK_COMBAT_UNTIL_TICK.clear();
        tickCounter = 0L;
        COMBAT_STATE_ADAPTER.reset();
        TECHNIQUE_ADAPTER.reset();
        TRACK_CATALOG.clear();
    }
}
