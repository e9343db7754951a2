// Stand-in for Minecraft 1.21.1: net.minecraft.network.FriendlyByteBuf, a growable byte buffer (own byte[], no netty).
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex, writerIndex;

    /**
     * Minecraft's FriendlyByteBuf has no no-argument constructor: it wraps a netty ByteBuf passed
     * to it.
     */
    public FriendlyByteBuf() { this(new byte[64], 0); }
    private FriendlyByteBuf(byte[] data, int written) { this.data = data; this.writerIndex = written; }

    public int readableBytes() { return writerIndex - readerIndex; }

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }
    private void need(int n) {
        if (readableBytes() < n) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public FriendlyByteBuf writeBytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, data, writerIndex, b.length); writerIndex += b.length; return this; }
    /**
     * Returns a new byte[] copy, where Minecraft's readBytes(int) returns a netty ByteBuf.
     */
    public byte[] readBytes(int n) { need(n); byte[] b = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return b; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeInt(int v) { for (int s = 24; s >= 0; s -= 8) writeByte(v >> s); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 0xFF; return v; }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int readVarInt() {
        int v = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return v;
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Checks only the character count, where Minecraft also rejects an encoded byte length
        // above the limit; it throws IllegalArgumentException, not EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        return writeBytes(b);
    }
    /**
     * Throws IllegalArgumentException on a bad length, where Minecraft throws netty's
     * DecoderException.
     */
    public String readUtf(int maxLength) {
        int n = readVarInt();
        if (n > maxLength * 3 || n < 0) throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + n);
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); return writeDouble(v.z); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
}
