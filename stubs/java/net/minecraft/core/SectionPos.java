// Stand-in for Minecraft 1.20.1's SectionPos: only the members the mod calls.
package net.minecraft.core;

public final class SectionPos {

    private SectionPos() {}

    /** The section holding pos, packed as by m_123209_. */
    public static long m_175568_(BlockPos pos) {
        return m_123209_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    /** Packs section x and z in 22 bits each and section y in 20 bits into one long. */
    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | ((long) y & 0xFFFFF);
    }
}
