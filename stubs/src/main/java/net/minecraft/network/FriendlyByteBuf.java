// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer read from the start in the order it was written (big-endian numbers, VarInts, UTF-8 strings). */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private void put(int b) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) b;
    }

    private int get() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer (" + writerIndex + " bytes)");
        return bytes[readerIndex++] & 0xFF;
    }

    private int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) put(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = value << 8 | get();
        return value;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public FriendlyByteBuf writeFloat(float value) { return writeInt(Float.floatToIntBits(value)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double value) { return writeLong(Double.doubleToLongBits(value)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    /** 7 bits per byte, the high bit set while more bytes follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put(value & 0x7F | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, DEFAULT_MAX_STRING); }

    /** The UTF-8 byte count as a VarInt, then the bytes; longer than maxLength characters is refused. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // A string that is too long throws IllegalArgumentException here, whereas Minecraft's
        // buffer throws Netty's EncoderException and also refuses text whose UTF-8 form is longer
        // than three bytes per allowed character.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(utf.length);
        for (byte b : utf) put(b);
        return this;
    }

    public String readUtf() { return readUtf(DEFAULT_MAX_STRING); }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // A bad length throws IllegalStateException here, and a short buffer throws
        // IndexOutOfBoundsException on the next line, whereas Minecraft's buffer throws Netty's
        // DecoderException for each.
        if (length < 0 || length > maxLength * 3L) throw new IllegalStateException("The received encoded string buffer length is invalid (" + length + " bytes, max " + maxLength * 3L + ")");
        if (length > readableBytes()) throw new IndexOutOfBoundsException("Read past the end of the buffer (" + writerIndex + " bytes)");
        String text = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (text.length() > maxLength) throw new IllegalStateException("The received string is longer than allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
