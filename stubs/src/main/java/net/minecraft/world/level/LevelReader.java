// Stand-in for net.minecraft.world.level.LevelReader: the client/server side flag.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {

    /** isClientSide */
    boolean m_5776_();
}
