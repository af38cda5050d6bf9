package com.galtaria.inventorybackups.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * What the player was doing around an entry.
 *
 * @param dimension    the dimension id, or {@code ""} when unknown
 * @param pos          the block the player stood on
 * @param detail       the death cause, the container id or the restored entry time
 * @param actor        the admin who caused the entry
 * @param containerPos the position of the container used
 */
public record EntryContext(String dimension, BlockPos pos, @Nullable String detail, @Nullable String actor,
                           @Nullable BlockPos containerPos)
{
    public static final EntryContext NONE = new EntryContext("", BlockPos.ZERO, null, null, null);

    public static EntryContext of(ServerPlayer player)
    {
        return new EntryContext(player.level().dimension().location().toString(), player.blockPosition(),
                null, null, null);
    }

    public EntryContext withDetail(@Nullable String detail)
    {
        return new EntryContext(dimension, pos, detail, actor, containerPos);
    }

    public EntryContext withActor(@Nullable String actor)
    {
        return new EntryContext(dimension, pos, detail, actor, containerPos);
    }

    public EntryContext withContainer(String id, BlockPos pos)
    {
        return new EntryContext(dimension, this.pos, id, actor, pos);
    }

    /**
     * @return the NBT form; empty for {@link #NONE}
     */
    CompoundTag save()
    {
        var tag = new CompoundTag();
        if (!dimension.isEmpty())
            tag.putString("d", dimension);
        if (!pos.equals(BlockPos.ZERO))
            tag.putIntArray("p", savePos(pos));
        if (detail != null)
            tag.putString("e", detail);
        if (actor != null)
            tag.putString("a", actor);
        if (containerPos != null)
            tag.putIntArray("c", savePos(containerPos));
        return tag;
    }

    /**
     * @param tag the NBT form, missing values take their defaults
     */
    static EntryContext load(CompoundTag tag)
    {
        if (tag.isEmpty())
            return NONE;
        var pos = loadPos(tag.getIntArray("p"));
        return new EntryContext(tag.getString("d"), pos == null ? BlockPos.ZERO : pos,
                tag.contains("e") ? tag.getString("e") : null,
                tag.contains("a") ? tag.getString("a") : null,
                loadPos(tag.getIntArray("c")));
    }

    static int[] savePos(BlockPos pos)
    {
        return new int[]{pos.getX(), pos.getY(), pos.getZ()};
    }

    @Nullable
    static BlockPos loadPos(int[] xyz)
    {
        return xyz.length == 3 ? new BlockPos(xyz[0], xyz[1], xyz[2]) : null;
    }
}
