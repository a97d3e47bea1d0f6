package com.brivirix.modelloader.api.collision;

/**
 * Three strategies, from coarsest (one box) to most exact collision.
 */
public enum CollisionMode
{
    /** 整体 AABB 作为方块碰撞. */
    BOUNDS,
    /** 逐组凸包/盒碰撞. */
    FAST,
    /** 精确碰撞. */
    PRECISE
}
