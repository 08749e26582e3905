// Stand-in for Minecraft 1.20.1's BlockState: one per Block, compared by identity.
package net.minecraft.world.level.block.state;

public class BlockState {
}
