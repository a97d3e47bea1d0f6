// Stand-in for net.minecraft.world.phys.shapes.Shapes: makes a box shape; a box thinner than 1e-7 on any axis gives
// the empty shape, as in the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {

    private static final VoxelShape EMPTY = new VoxelShape(null);

    private Shapes() {
    }

    /** create */
    public static VoxelShape m_83064_(AABB box) {
        if (box.f_82291_ - box.f_82288_ < 1.0E-7 || box.f_82292_ - box.f_82289_ < 1.0E-7 || box.f_82293_ - box.f_82290_ < 1.0E-7) {
            return EMPTY;
        }
        return new VoxelShape(box);
    }
}
