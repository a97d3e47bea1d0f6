// Stand-in for net.minecraft.world.entity.Entity: current and previous-tick position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    /** xo */
    public double f_19790_;
    /** yo */
    public double f_19791_;
    /** zo */
    public double f_19792_;
    private Vec3 position = Vec3.f_82478_;

    protected Entity() {
    }

    /** getX */
    public final double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public final double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public final double m_20189_() {
        return position.f_82481_;
    }
}
