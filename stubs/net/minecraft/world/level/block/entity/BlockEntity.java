// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.entity.BlockEntity: data attached to a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private final BlockState blockState;
    @Nullable
    private Level level;
    private boolean remove;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which marks the level's chunk at this position
     * as needing to be saved.
     */
    public void setChanged() {
    }
}
