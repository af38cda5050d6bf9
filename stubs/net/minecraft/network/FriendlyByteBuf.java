// Stand-in for Minecraft 1.21.1's net.minecraft.network.FriendlyByteBuf: a ByteBuf view with Minecraft's wire helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Shares the wrapped buffer's bytes; reads and writes move this view's own indexes. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    private static final int MAX_STRING = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        // The game's class forwards every call to the source buffer, so reading through it also
        // advances the source's indexes. This stub reads through a duplicate, so the source's
        // indexes stay where they were.
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** Fails when the text is longer than maxLength characters (or its UTF-8 longer than 3 bytes each). */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING);
    }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        // These length checks throw IllegalArgumentException. The game's string decoder throws
        // Netty's DecoderException for the same cases.
        if (bytes > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        String text = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        skipBytes(bytes);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new IllegalArgumentException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING));
    }

    /** The nameless network form: type byte then payload; a lone 0 byte for null. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try {
            if (tag == null) {
                writeByte(Tag.TAG_END);
            } else {
                NbtIo.writeAnyTag(tag, new ByteBufOutputStream(this));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Nullable
    public CompoundTag readNbt() {
        try {
            // No size quota here: the game's readNbt() caps a tag at a fixed byte budget and fails
            // on larger input, while this stub reads any size.
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(this), NbtAccounter.unlimitedHeap());
            if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalArgumentException("Not a compound tag: " + tag);
            return (CompoundTag) tag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
