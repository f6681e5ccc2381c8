// Stand-in for Minecraft's ChannelAccess: the handle through which work reaches a playing channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

/**
 * m_120154_ runs tasks at once here, where Minecraft queues them on the sound executor.
 */
public final class ChannelAccess {
    private ChannelAccess() {
    }

    public static final class ChannelHandle {
        private final Channel channel;
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean m_120151_() {
            return stopped;
        }

        public void m_120154_(Consumer<Channel> task) {
            if (!stopped) {
                task.accept(channel);
            }
        }

        Channel channel() {
            return channel;
        }

        void release() {
            stopped = true;
            channel.destroy();
        }
    }
}
