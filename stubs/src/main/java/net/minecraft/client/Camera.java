// Stand-in for net.minecraft.client.Camera: follows an entity's interpolated position (no eye height; the stand-in
// entities have no rotation, so the camera looks south).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {

    private Vec3 position = Vec3.f_82478_;

    /** setup */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        position = new Vec3(entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick,
                entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick,
                entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }
}
