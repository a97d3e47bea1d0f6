// Stand-in for net.minecraft.world.phys.AABB: an axis-aligned box with the game's ray clip (slab test on the faces
// the ray enters through).
package net.minecraft.world.phys;

import java.util.Optional;

/**
 * The game's box also has move, inflate, intersects and many more methods; this one keeps only
 * construction, clip and the value methods.
 */
public class AABB {

    private static final double EPSILON = 1.0E-7;

    /** minX */
    public final double f_82288_;
    /** minY */
    public final double f_82289_;
    /** minZ */
    public final double f_82290_;
    /** maxX */
    public final double f_82291_;
    /** maxY */
    public final double f_82292_;
    /** maxZ */
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 start, Vec3 end) {
        this(start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_);
    }

    /** clip: the point where the segment from..to first enters this box. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] t = {1.0};
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        boolean hit = false;
        if (dx > EPSILON) hit |= clipPoint(t, dx, dy, dz, f_82288_, f_82289_, f_82292_, f_82290_, f_82293_, from.f_82479_, from.f_82480_, from.f_82481_);
        else if (dx < -EPSILON) hit |= clipPoint(t, dx, dy, dz, f_82291_, f_82289_, f_82292_, f_82290_, f_82293_, from.f_82479_, from.f_82480_, from.f_82481_);
        if (dy > EPSILON) hit |= clipPoint(t, dy, dz, dx, f_82289_, f_82290_, f_82293_, f_82288_, f_82291_, from.f_82480_, from.f_82481_, from.f_82479_);
        else if (dy < -EPSILON) hit |= clipPoint(t, dy, dz, dx, f_82292_, f_82290_, f_82293_, f_82288_, f_82291_, from.f_82480_, from.f_82481_, from.f_82479_);
        if (dz > EPSILON) hit |= clipPoint(t, dz, dx, dy, f_82290_, f_82288_, f_82291_, f_82289_, f_82292_, from.f_82481_, from.f_82479_, from.f_82480_);
        else if (dz < -EPSILON) hit |= clipPoint(t, dz, dx, dy, f_82293_, f_82288_, f_82291_, f_82289_, f_82292_, from.f_82481_, from.f_82479_, from.f_82480_);
        return hit ? Optional.of(new Vec3(from.f_82479_ + t[0] * dx, from.f_82480_ + t[0] * dy, from.f_82481_ + t[0] * dz)) : Optional.empty();
    }

    /**
     * This returns only whether the face gave a nearer hit; the game's version returns that face's
     * Direction, so no hit face is tracked here.
     */
    private static boolean clipPoint(double[] minTime, double da, double db, double dc, double plane, double minB, double maxB,
                                     double minC, double maxC, double startA, double startB, double startC) {
        double time = (plane - startA) / da;
        double b = startB + time * db;
        double c = startC + time * dc;
        if (0.0 < time && time < minTime[0] && minB - EPSILON < b && b < maxB + EPSILON && minC - EPSILON < c && c < maxC + EPSILON) {
            minTime[0] = time;
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AABB b && Double.compare(b.f_82288_, f_82288_) == 0 && Double.compare(b.f_82289_, f_82289_) == 0
                && Double.compare(b.f_82290_, f_82290_) == 0 && Double.compare(b.f_82291_, f_82291_) == 0
                && Double.compare(b.f_82292_, f_82292_) == 0 && Double.compare(b.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(f_82288_);
        h = 31 * h + Double.hashCode(f_82289_);
        h = 31 * h + Double.hashCode(f_82290_);
        h = 31 * h + Double.hashCode(f_82291_);
        h = 31 * h + Double.hashCode(f_82292_);
        return 31 * h + Double.hashCode(f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
