/*
 * Plays server-directed combat music on the client: a track-start packet is checked against the
 * client's sound resources, any current track is pushed into a single crossfade slot, and a new
 * tickable sound with a fade-in is queued. Stop packets fade out whichever slot matches the
 * channel. Each end-of-tick client event clears finished slots and tells the server when the
 * active track ended without a fade or stop. The static slot state is changed only from
 * synchronized methods, logout resets it, and a reflective helper seeks new sounds to the server's
 * start offset.
 */
package org.test.combatlogxmusic.client;

import com.mojang.blaze3d.audio.Channel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.openal.AL10;
import org.test.combatlogxmusic.Combatlogxmusic;
import org.test.combatlogxmusic.network.CombatMusicNetwork;
import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;

@Mod.EventBusSubscriber(modid = Combatlogxmusic.MODID, value = Dist.CLIENT)
public final class ClientMusicPlayback {
    /**
     * Turned into ticks by msToTicks at 50 ms a tick: fade-in 60 ticks, fade-out 100, crossfade
     * 40.
     */
    private static final long FADE_IN_MS = 3_000L;
    private static final long FADE_OUT_MS = 5_000L;
    private static final long CROSSFADE_MS = 2_000L;

    /**
     * The active slot: the sound fading in or playing, with the channel and track ids used in the
     * finished packet.
     */
    private static UUID activeChannelId;
    private static UUID activeTrackId;
    private static ChannelMusicSound activeSound;

    /**
     * The crossfade slot holds at most one older sound that is fading out; it keeps no track id
     * because its end is never reported.
     */
    private static UUID fadingChannelId;
    private static ChannelMusicSound fadingSound;

    private ClientMusicPlayback() {
    }

    public static synchronized void handleTrackStart(MusicTrackStartS2CPacket packet) {
        // A null result means the server's id string could not be used; the player is warned in
        // chat and the server is sent an unavailable packet.
        ResourceLocation soundId = ResourceLocation.m_135820_(packet.soundId());
        if (soundId == null) {
            Combatlogxmusic.LOGGER.warn("Invalid sound id from server: {}", packet.soundId());
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("[CLXM] Invalid sound id: " + packet.soundId()), false);
            }
            reportTrackUnavailable(packet);
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Without a sound manager the packet is dropped with no unavailable report.
        if (minecraft.m_91106_() == null) {
            return;
        }

        WeighedSoundEvents soundEvents = minecraft.m_91106_().m_120384_(soundId);
        // A well-formed id with no sound events on this client is handled like an invalid one.
        if (soundEvents == null) {
            Combatlogxmusic.LOGGER.warn("Sound id {} is not present in client sound registry/resources", soundId);
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("[CLXM] Sound id not found on client: " + soundId), false);
            }
            reportTrackUnavailable(packet);
            return;
        }

        // A RECORDS volume of 0 only triggers a chat hint; the track still starts.
        if (minecraft.f_91066_.m_92147_(SoundSource.RECORDS) <= 0.0f && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("[CLXM] Combat music is on RECORDS channel. Increase RECORDS volume in sound settings."), false);
        }

        // Must run before the new sound is assigned, since it moves the current activeSound into
        // the fading slot and clears the active slot.
        moveActiveToCrossfade();

        ChannelMusicSound next = new ChannelMusicSound(soundId, msToTicks(FADE_IN_MS), packet.startOffsetTicks());
        activeSound = next;
        activeChannelId = packet.channelId();
        activeTrackId = packet.trackId();

        // Queued only after the slot fields are set; its first m_7788_ begins the fade-in from
        // f_119573_ at 0.
        minecraft.m_91106_().m_120367_(next);
    }

    private static void reportTrackUnavailable(MusicTrackStartS2CPacket packet) {
        CombatMusicNetwork.sendToServer(new MusicTrackUnavailableC2SPacket(
                packet.channelId(),
                packet.trackId(),
                packet.soundId()
        ));
    }

    public static synchronized void handleStop(StopMusicS2CPacket packet) {
        // Matching by channel id lets one stop fade both a track just pushed into the crossfade
        // slot and the active one.
        if (packet.channelId().equals(activeChannelId) && activeSound != null) {
            activeSound.beginFadeOut(msToTicks(FADE_OUT_MS));
        }

        if (packet.channelId().equals(fadingChannelId) && fadingSound != null) {
            fadingSound.beginFadeOut(msToTicks(FADE_OUT_MS));
        }
    }

    @SubscribeEvent
    public static void onClientTickEvent(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            onClientTick();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    public static synchronized void onClientTick() {
        // After a stop the active slot stays filled while the sound fades, and is cleared here
        // once it has finished.
        if (activeSound != null && isPlaybackFinished(activeSound)) {
            UUID finishedChannel = activeChannelId;
            UUID finishedTrack = activeTrackId;
            // Captured before clearing: beginFadeOut and stopImmediate both set this flag, so only
            // a track that ended without either call sends a finished packet.
            boolean manual = activeSound.wasManualStop();
            activeSound = null;
            activeChannelId = null;
            activeTrackId = null;
            if (!manual && finishedChannel != null && finishedTrack != null) {
                CombatMusicNetwork.sendToServer(new MusicTrackFinishedC2SPacket(finishedChannel, finishedTrack));
            }
        }

        // Finished crossfade sounds are dropped and nothing is reported for them.
        if (fadingSound != null && isPlaybackFinished(fadingSound)) {
            fadingSound = null;
            fadingChannelId = null;
        }
    }

    private static boolean isPlaybackFinished(ChannelMusicSound sound) {
        if (sound.m_7801_()) {
            return true;
        }

        // Until the sound's first m_7788_ the m_120403_ check is skipped, so a sound queued in
        // handleTrackStart is not judged finished before it has run.
        if (!sound.hasTicked()) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        SoundManager soundManager = minecraft.m_91106_();
        // With no sound manager the sound counts as still playing.
        return soundManager != null && !soundManager.m_120403_(sound);
    }

    public static synchronized void reset() {
        if (activeSound != null) {
            // stopImmediate marks each sound as manually stopped and the slots are emptied here,
            // so no finished packet follows.
            activeSound.stopImmediate();
            activeSound = null;
        }

        if (fadingSound != null) {
            fadingSound.stopImmediate();
            fadingSound = null;
        }

        activeChannelId = null;
        activeTrackId = null;
        fadingChannelId = null;
    }

    private static void moveActiveToCrossfade() {
        if (activeSound == null) {
            return;
        }

        // With only one fading slot, a sound that is already crossfading is cut off at once.
        if (fadingSound != null) {
            fadingSound.stopImmediate();
        }

        fadingSound = activeSound;
        fadingChannelId = activeChannelId;
        fadingSound.beginFadeOut(msToTicks(CROSSFADE_MS));

        // Clearing activeTrackId means the outgoing track can never produce a finished packet.
        activeSound = null;
        activeChannelId = null;
        activeTrackId = null;
    }

    private static int msToTicks(long ms) {
        // Rounded and never below 1: 3000 ms gives 60 ticks, while 20 ms gives 0.4, which rounds
        // to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(ms / 50.0));
    }

    /**
     * Non-positional RECORDS sound whose per-tick m_7788_ drives the fade-in, the fade-out and the
     * one-off start seek.
     */
    private static final class ChannelMusicSound extends AbstractTickableSoundInstance {
        /**
         * The seek is retried on each tick for at most 40 ticks and then abandoned, leaving
         * playback where it is.
         */
        private static final int SEEK_MAX_ATTEMPT_TICKS = 40;
        private final int fadeInTicks;
        private final float startOffsetSeconds;

        /**
         * Counts m_7788_ calls; 0 means the sound has not ticked yet.
         */
        private int ageTicks;
        private boolean seekCompleted;

        private boolean fadingOut;
        private int fadeOutTicks;
        private int fadeOutAge;
        /**
         * The fade-out ramps from the level at the time beginFadeOut ran, so a fade begun during
         * the fade-in starts from that partial level.
         */
        private float fadeOutStartVolume = 1.0f;
        private boolean manualStop;

        private ChannelMusicSound(ResourceLocation soundId, int fadeInTicks, long startOffsetTicks) {
            super(SoundEvent.m_262824_(soundId), SoundSource.RECORDS, RandomSource.m_216327_());
            this.fadeInTicks = Math.max(0, fadeInTicks);
            // With a fade-in the level starts at 0 and climbs in m_7788_.
            this.f_119573_ = this.fadeInTicks > 0 ? 0.0f : 1.0f;
            this.f_119574_ = 1.0f;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = Attenuation.NONE;
            // Ticks to seconds at 20 a second: an offset of 100 ticks seeks to 5.0 s, and negative
            // offsets clamp to 0.
            this.startOffsetSeconds = Math.max(0.0f, startOffsetTicks / 20.0f);
            // No seek is needed for a zero offset, and none is tried when the reflective fields
            // were not found.
            this.seekCompleted = this.startOffsetSeconds <= 0.0f || !SoundSeekAccess.SUPPORTED;
        }

        @Override
        public void m_7788_() {
            ageTicks++;

            // The seek is attempted before the fade logic on each tick, including during a
            // fade-out.
            if (!seekCompleted) {
                if (ageTicks > SEEK_MAX_ATTEMPT_TICKS) {
                    seekCompleted = true;
                } else if (SoundSeekAccess.applyStartOffset(this, startOffsetSeconds)) {
                    seekCompleted = true;
                }
            }

            if (fadingOut) {
                fadeOutAge++;
                if (fadeOutTicks <= 0) {
                    this.f_119573_ = 0.0f;
                    m_119609_();
                    return;
                }

                // Example: a start level of 0.5 over 40 ticks gives 0.25 after 20 ticks and 0 at
                // tick 40, when m_119609_ is called.
                float t = Math.min(1.0f, fadeOutAge / (float) fadeOutTicks);
                this.f_119573_ = Math.max(0.0f, lerp(fadeOutStartVolume, 0.0f, t));
                if (t >= 1.0f) {
                    m_119609_();
                }
                // Returning here lets a fade-out override any fade-in still in progress.
                return;
            }

            // Example with 60 fade-in ticks: tick 30 sets 0.5, tick 60 sets 1.0, and every later
            // tick holds 1.0.
            if (fadeInTicks <= 0 || ageTicks > fadeInTicks) {
                this.f_119573_ = 1.0f;
                return;
            }

            float t = Math.min(1.0f, ageTicks / (float) fadeInTicks);
            this.f_119573_ = Math.max(0.0f, Math.min(1.0f, t));
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        private void beginFadeOut(int ticks) {
            // A sound that m_7801_ already reports is left untouched, so manualStop keeps its
            // value.
            if (this.m_7801_()) {
                return;
            }

            // Marked manual first, so the sound counts as stopped even if it ends before the ramp
            // completes.
            manualStop = true;
            fadingOut = true;
            fadeOutTicks = Math.max(1, ticks);
            fadeOutAge = 0;
            // A second call during a fade resets fadeOutAge and ramps down from the already
            // reduced level.
            fadeOutStartVolume = this.f_119573_;
        }

        private void stopImmediate() {
            manualStop = true;
            m_119609_();
        }

        private boolean wasManualStop() {
            return manualStop;
        }

        private boolean hasTicked() {
            return ageTicks > 0;
        }

        private static float lerp(float from, float to, float t) {
            return from + (to - from) * t;
        }
    }

    // Reaches the playing OpenAL source through reflection so playback can start at an offset.
    private static final class SoundSeekAccess {
        /**
         * Looked up once when the class loads; a field that cannot be found leaves its constant
         * null.
         */
        private static final Field SOUND_MANAGER_SOUND_ENGINE_FIELD = findField(SoundManager.class, "soundEngine");
        private static final Field SOUND_ENGINE_INSTANCE_TO_CHANNEL_FIELD = findField(SoundEngine.class, "instanceToChannel");
        private static final Field CHANNEL_SOURCE_FIELD = findField(Channel.class, "source");

        /**
         * All three are needed to get from the sound manager to an OpenAL source id.
         */
        private static final boolean SUPPORTED =
            SOUND_MANAGER_SOUND_ENGINE_FIELD != null
                && SOUND_ENGINE_INSTANCE_TO_CHANNEL_FIELD != null
                && CHANNEL_SOURCE_FIELD != null;

        /**
         * Returns false so m_7788_ retries on a later tick, and true once the seek has been handed
         * to the channel or when seeking is unsupported.
         */
        private static boolean applyStartOffset(ChannelMusicSound sound, float seconds) {
            if (!SUPPORTED) {
                return true;
            }

            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
            if (soundManager == null) {
                return false;
            }

            // Until m_120403_ reports the sound there is no channel handle to look up, so this
            // waits for a later tick.
            if (!soundManager.m_120403_(sound)) {
                return false;
            }

            SoundEngine soundEngine = getSoundEngine(soundManager);
            if (soundEngine == null) {
                return false;
            }

            ChannelAccess.ChannelHandle channelHandle = getChannelHandle(soundEngine, sound);
            if (channelHandle == null || channelHandle.m_120151_()) {
                return false;
            }

            float offsetSeconds = Math.max(0.0f, seconds);
            // The offset is set inside the callback given to m_120154_; true is returned without
            // waiting for it, so a missing source inside the callback still ends the retries.
            channelHandle.m_120154_(channel -> {
                Integer source = getSource(channel);
                if (source == null) {
                    return;
                }

                // alGetError returns and clears OpenAL's error flag: the first call drops any
                // earlier error, the second drops one raised by alSourcef, so neither surfaces in
                // later AL calls.
                AL10.alGetError();
                AL10.alSourcef(source, AL10.AL_SEC_OFFSET, offsetSeconds);
                AL10.alGetError();
            });

            return true;
        }

        private static SoundEngine getSoundEngine(SoundManager soundManager) {
            try {
                return (SoundEngine) SOUND_MANAGER_SOUND_ENGINE_FIELD.get(soundManager);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private static ChannelAccess.ChannelHandle getChannelHandle(SoundEngine soundEngine, SoundInstance sound) {
            try {
                Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel =
                    (Map<SoundInstance, ChannelAccess.ChannelHandle>) SOUND_ENGINE_INSTANCE_TO_CHANNEL_FIELD.get(soundEngine);
                return instanceToChannel.get(sound);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        /**
         * Boxed so that a failed read can be reported as null.
         */
        private static Integer getSource(Channel channel) {
            try {
                return CHANNEL_SOURCE_FIELD.getInt(channel);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        private static Field findField(Class<?> owner, String fieldName) {
            try {
                Field field = owner.getDeclaredField(fieldName);
                // Each found field is made accessible once here, so the getters can read it
                // without further checks.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                return null;
            }
        }
    }
}
