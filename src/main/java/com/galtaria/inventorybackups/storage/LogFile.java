package com.galtaria.inventorybackups.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * The file formats of the store.
 * <p>
 * A log file is a sequence of frames {@code [int length][int crc32][NBT]}, so
 * that a write cut short by a crash leaves a tail that is found and cut. A
 * frame of a day file holds the pool tags first used by its entry ({@code p},
 * with their hashes in {@code h}) and the entry ({@code e}); the first frame
 * also holds the format version ({@code v}) and the keyframe interval
 * ({@code i}).
 */
public final class LogFile
{
    private static final int VERSION = 1;

    /**
     * @param log        the entries that were read
     * @param validBytes where the last whole frame ends
     */
    public record Read(DayLog log, long validBytes)
    {
    }

    private LogFile()
    {
    }

    /**
     * Reads a day file up to its first torn or broken frame.
     */
    public static Read read(Path file, LocalDate day) throws IOException
    {
        var log = new DayLog(day, 0);
        long valid = scan(file, frame ->
        {
            var pool = frame.getList("p", Tag.TAG_COMPOUND);
            long[] hashes = frame.getLongArray("h");
            var entry = Entry.load(frame.getCompound("e"));
            var entries = log.entries();
            // Checked before anything is added, so that the log holds exactly the valid frames.
            if (hashes.length != pool.size() || (!entries.isEmpty() && entry.time() <= entries.getLast().time()))
                return false;
            for (int ref : entry.refs())
            {
                if (ref >= log.poolSize() + pool.size())
                    return false;
            }
            if (frame.contains("i"))
                log.setKeyframeInterval(frame.getInt("i"));
            for (int i = 0; i < pool.size(); i++)
                log.addToPool(hashes[i], pool.getCompound(i));
            log.addEntry(entry);
            return true;
        });
        return new Read(log, valid);
    }

    /**
     * Walks the whole frames of a file.
     *
     * @param accept takes each frame, and stops the walk by returning false or throwing
     * @return the number of bytes of the accepted frames
     */
    static long scan(Path file, Predicate<CompoundTag> accept) throws IOException
    {
        byte[] data = Files.readAllBytes(file);
        var buffer = ByteBuffer.wrap(data);
        int offset = 0;
        while (data.length - offset >= 8)
        {
            int length = buffer.getInt(offset);
            if (length < 0 || length > data.length - offset - 8)
                break;
            var crc = new CRC32();
            crc.update(data, offset + 8, length);
            if ((int) crc.getValue() != buffer.getInt(offset + 4))
                break;
            try
            {
                var frame = NbtIo.read(new DataInputStream(new ByteArrayInputStream(data, offset + 8, length)));
                if (!accept.test(frame))
                    break;
            }
            catch (IOException | RuntimeException exception)
            {
                break;
            }
            offset += 8 + length;
        }
        return offset;
    }

    /**
     * @param log    the day the entry belongs to, with the new pool tags already added
     * @param from   the first pool tag to write
     * @param to     one past the last pool tag to write
     * @param header whether this is the first frame of the file
     */
    static CompoundTag frame(DayLog log, int from, int to, Entry entry, boolean header)
    {
        var frame = new CompoundTag();
        if (header)
        {
            frame.putInt("v", VERSION);
            frame.putInt("i", log.keyframeInterval());
        }
        if (to > from)
        {
            var pool = new ListTag();
            long[] hashes = new long[to - from];
            for (int i = from; i < to; i++)
            {
                pool.add(log.poolTag(i));
                hashes[i - from] = log.poolHash(i);
            }
            frame.put("p", pool);
            frame.putLongArray("h", hashes);
        }
        frame.put("e", entry.save());
        return frame;
    }

    /**
     * Appends one frame, creating the file and its folder when needed.
     *
     * @return the bytes written
     */
    static int append(Path file, CompoundTag frame) throws IOException
    {
        byte[] data = encode(frame);
        Files.createDirectories(file.getParent());
        Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return data.length;
    }

    /**
     * Replaces a day file with the given contents at once. Every entry must use
     * the pool in the order the tags were added.
     */
    static void writeDay(Path file, DayLog log) throws IOException
    {
        var out = new ByteArrayOutputStream();
        int written = 0;
        for (int i = 0; i < log.entries().size(); i++)
        {
            var entry = log.entries().get(i);
            int end = written;
            for (int ref : entry.refs())
                end = Math.max(end, ref + 1);
            out.write(encode(frame(log, written, end, entry, i == 0)));
            written = end;
        }
        var temp = temp(file);
        Files.write(temp, out.toByteArray());
        replace(temp, file);
    }

    static void truncate(Path file, long size) throws IOException
    {
        try (var channel = FileChannel.open(file, StandardOpenOption.WRITE))
        {
            channel.truncate(size);
        }
    }

    public static CompoundTag readCompound(Path file) throws IOException
    {
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    /**
     * Writes a compressed compound through a temporary file, so that a crash
     * leaves either the old or the new file.
     */
    public static void writeCompound(Path file, CompoundTag tag) throws IOException
    {
        Files.createDirectories(file.toAbsolutePath().getParent());
        var temp = temp(file);
        NbtIo.writeCompressed(tag, temp);
        replace(temp, file);
    }

    private static byte[] encode(CompoundTag frame) throws IOException
    {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeLong(0);
        NbtIo.write(frame, out);
        byte[] data = bytes.toByteArray();
        var crc = new CRC32();
        crc.update(data, 8, data.length - 8);
        ByteBuffer.wrap(data).putInt(0, data.length - 8).putInt(4, (int) crc.getValue());
        return data;
    }

    private static Path temp(Path file)
    {
        return file.resolveSibling(file.getFileName() + ".tmp");
    }

    private static void replace(Path temp, Path file) throws IOException
    {
        try
        {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException exception)
        {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
