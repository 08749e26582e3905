// Stand-in for Minecraft 1.20.1's BlockEntity: the members the mod calls and the live/removed
// lifecycle that the mod's BlockEntityMixin hooks. Not the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class BlockEntity {

    private final BlockPos worldPosition;
    private Level level;
    private boolean remove;

    protected BlockEntity(BlockPos pos) {
        worldPosition = pos.m_7949_();
    }

    public Level m_58904_() {
        return level;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    /** Whether the block entity has been marked removed. */
    public boolean m_58901_() {
        return remove;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the block entity live, as its chunk does when it is set into it. */
    public void clearRemoved() {
        remove = false;
    }

    /** Marks the block entity removed, as its chunk does when it is removed, replaced or unloaded. */
    public void setRemoved() {
        remove = true;
    }
}
