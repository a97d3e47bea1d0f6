package com.brivirix.modelloader.api.collision;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionSource
{
    /**
     Collect block shapes within the given AABB.

     @param aabb Query bounding box
     @param sink Collector list
     */
    void collect (AABB aabb, List <VoxelShape> sink);

    /**
     * Defaults to active, so sources that never switch off need not override this.
     */
    default boolean isActive ()
    {
        return true;
    }

    /**
     * The default has no level, so callers must handle null.
     */
    default Level level ()
    {
        return null;
    }
}
