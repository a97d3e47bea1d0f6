package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.geom.AABB;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Per-model visibility decisions.
 *
 * <p>The culler transforms the model's local bounds to world space with the cull
 * matrix, then tests that bounding box against the frustum.
 */
public final class ModelCuller {

  /**
   * Scratch box reused on every call, so one instance must not run isVisible on two threads at
   * once.
   */
  private final AABB worldBounds = new AABB();

  /**
   * Distance and frustum test for one model.
   *
   * @return {@code true} if the model should emit geometry this frame.
   */
  public boolean isVisible(AABB localBounds, Matrix4f cullMatrix,
                           Frustum frustum, double camX, double camY, double camZ,
                           double originX, double originY, double originZ,
                           RenderOptions options) {
    // Models without valid bounds are never culled.
    if (!localBounds.isValid()) return true;

    // Place the local bounds in world space.
    localBounds.transform(cullMatrix, worldBounds);

    // Distance check (only when set).
    if (options.maxRenderDistance > 0) {
      double dx = originX - camX;
      double dy = originY - camY;
      double dz = originZ - camZ;
      double distSq = dx*dx + dy*dy + dz*dz;
      // The radius keeps models whose bounds reach into range. For example, a distance of 64 and a
      // radius of 2 cull only beyond 66.
      double max = options.maxRenderDistance + localBounds.radius();
      // Squared values are compared, so no square root is needed.
      if (distSq > max*max) return false;
    }

    // Frustum cull.
    if (options.frustumCulling && frustum != null) {
      // The test needs the game's own box type, so a new box is created on each call that reaches
      // this point.
      net.minecraft.world.phys.AABB mcBox = new net.minecraft.world.phys.AABB(
        worldBounds.minX, worldBounds.minY, worldBounds.minZ,
        worldBounds.maxX, worldBounds.maxY, worldBounds.maxZ);
      if (!frustum.m_113029_(mcBox)) return false;
    }
    return true;
  }
}
