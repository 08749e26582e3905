// Stand-in for Minecraft 1.20.1's LevelAccessor: what a level event carries.
package net.minecraft.world.level;

public interface LevelAccessor {
}
