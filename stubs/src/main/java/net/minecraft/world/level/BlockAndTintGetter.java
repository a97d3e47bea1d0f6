// Stand-in for net.minecraft.world.level.BlockAndTintGetter: light brightness by layer, read from the level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {

    /** getBrightness */
    int m_45517_(LightLayer layer, BlockPos pos);
}
