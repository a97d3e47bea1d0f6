package com.brivirix.modelloader.api.collision;

import net.minecraft.world.phys.Vec3;

/**
 * Implementations clip the segment from→to and return a single point.
 */
public interface ClippableSource
{
    /**
     对线段 from→to 做射线裁剪.

     @param from 起点
     @param to   终点
     */
    Vec3 clip (Vec3 from, Vec3 to);
}
