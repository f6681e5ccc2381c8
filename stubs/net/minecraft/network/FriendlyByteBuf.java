// Stand-in for Minecraft's FriendlyByteBuf: real bytes, written and then read back in order.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Too-long strings raise IllegalArgumentException when written and IllegalStateException when read
 * in this stub, whereas Minecraft throws Netty's EncoderException and DecoderException for these
 * cases.
 */
public class FriendlyByteBuf {
    private static final int MAX_VAR_INT_BYTES = 5;
    private static final int MAX_VAR_LONG_BYTES = 10;

    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /**
     * Writes the UTF-8 byte length as a VarInt, then the bytes; longer text than maxLength is refused.
     */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        writeVarNumber(utf8.length);
        for (byte b : utf8) {
            writeByte(b);
        }
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = (int) readVarNumber(MAX_VAR_INT_BYTES);
        if (length < 0 || length > maxLength * 4 || length > writerIndex - readerIndex) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        String text = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130103_(long value) {
        writeVarNumber(value);
        return this;
    }

    public long m_130258_() {
        return readVarNumber(MAX_VAR_LONG_BYTES);
    }

    private void writeVarNumber(long value) {
        while ((value & ~0x7FL) != 0L) {
            writeByte((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        writeByte((byte) value);
    }

    private long readVarNumber(int maxBytes) {
        long value = 0L;
        for (int index = 0; index < maxBytes; index++) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << (7 * index);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    private void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((byte) (value >>> shift));
        }
    }

    private long readLong() {
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    private void writeByte(byte b) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = b;
    }

    private byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("No byte left to read at index " + readerIndex);
        }
        return bytes[readerIndex++];
    }
}
