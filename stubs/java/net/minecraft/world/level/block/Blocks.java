// Stand-in for Minecraft 1.20.1's Blocks: the two airs the mod reads.
package net.minecraft.world.level.block;

public final class Blocks {

    /** Air. */
    public static final Block f_50016_ = new Block();
    /** Void air: outside the world's height or in a chunk that is not loaded. */
    public static final Block f_50626_ = new Block();

    private Blocks() {}
}
