// Stand-in for Minecraft's FriendlyByteBuf over a java.nio ByteBuffer (var-ints, UTF strings, UUIDs).
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf {
    private ByteBuffer buffer = ByteBuffer.allocate(256);
    private int readIndex;

    private ByteBuffer room(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes));
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
        return buffer;
    }

    private ByteBuffer read(int bytes) {
        if (readIndex + bytes > buffer.position()) {
            throw new IndexOutOfBoundsException("readerIndex(" + readIndex + ") + length(" + bytes + ") exceeds writerIndex(" + buffer.position() + ")");
        }
        ByteBuffer view = buffer.duplicate();
        view.limit(readIndex + bytes).position(readIndex);
        readIndex += bytes;
        return view;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        room(1).put((byte) (value ? 1 : 0));
        return this;
    }

    public boolean readBoolean() {
        return read(1).get() != 0;
    }

    public FriendlyByteBuf writeByte(int value) {
        room(1).put((byte) value);
        return this;
    }

    public byte readByte() {
        return read(1).get();
    }

    public FriendlyByteBuf writeInt(int value) {
        room(4).putInt(value);
        return this;
    }

    public int readInt() {
        return read(4).getInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        room(8).putLong(value);
        return this;
    }

    public long readLong() {
        return read(8).getLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        room(4).putFloat(value);
        return this;
    }

    public float readFloat() {
        return read(4).getFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        room(8).putDouble(value);
        return this;
    }

    public double readDouble() {
        return read(8).getDouble();
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((current & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException where the game throws Netty's EncoderException, and
            // no encoded byte length is checked here.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        room(bytes.length).put(bytes);
        return this;
    }

    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, 32767);
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3 || length < 0) {
            // Throws IllegalArgumentException where the game throws Netty's DecoderException.
            throw new IllegalArgumentException("The received encoded string buffer length is out of bounds");
        }
        byte[] bytes = new byte[length];
        read(length).get(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            // Here too the game throws DecoderException rather than IllegalArgumentException.
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public String m_130277_() {
        return m_130136_(32767);
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }
}
