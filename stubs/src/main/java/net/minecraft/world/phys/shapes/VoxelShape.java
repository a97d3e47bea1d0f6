// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: a single box shape (or the empty shape) with its bounds.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;

public class VoxelShape {

    @Nullable
    private final AABB box;

    VoxelShape(@Nullable AABB box) {
        this.box = box;
    }
}
