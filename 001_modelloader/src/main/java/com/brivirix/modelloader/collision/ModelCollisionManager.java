/*
 * Keeps a global registry of collision sources and merges their shapes into level collision
 * queries and ray clips. SOURCES is copy-on-write, so the loops in appendShapes and clip walk a
 * snapshot while register and unregister run. Both appendShapes and clip skip a source whose
 * level() is a different level; a null level matches every level. executor() lazily builds one
 * shared, low-priority daemon worker.
 */
package com.brivirix.modelloader.collision;

import com.brivirix.modelloader.api.collision.ClippableSource;
import com.brivirix.modelloader.api.collision.CollisionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ModelCollisionManager {
    private static final CopyOnWriteArrayList<CollisionSource> SOURCES = new CopyOnWriteArrayList<>();
    private static volatile ExecutorService executor;

    private ModelCollisionManager() {}

    /**
     * Null and already-registered sources (by equals) are ignored.
     */
    public static void register(CollisionSource src) {
        if (src == null) return;
        if (!SOURCES.contains(src)) SOURCES.add(src);
    }

    public static void unregister(CollisionSource src) {
        SOURCES.remove(src);
    }

    public static void clear() {
        SOURCES.clear();
    }

    /**
     * Returns the live registry list, not a copy, so changes made through it change the registry.
     */
    public static List<CollisionSource> sources() {
        return SOURCES;
    }

    public static boolean isEmpty() {
        return SOURCES.isEmpty();
    }

    public static List<VoxelShape> appendShapes(Level level, Entity entity,
                                                AABB area, List<VoxelShape> base) {
        // When nothing is added the caller's own base list is returned unchanged rather than a new
        // list.
        if (SOURCES.isEmpty()) return base;
        List<VoxelShape> extra = null;
        for (CollisionSource src : SOURCES) {
            try {
                if (!src.isActive()) continue;
                Level owner = src.level();
                if (owner != null && owner != level) continue;
                if (extra == null) extra = new ArrayList<>();
                src.collect(area, extra);
            } catch (Throwable ignored) {
            }
        }
        if (extra == null || extra.isEmpty()) return base;
        // Base shapes come first: 3 base shapes and 2 extra give a new list of 5.
        List<VoxelShape> merged = new ArrayList<>(base.size() + extra.size());
        merged.addAll(base);
        merged.addAll(extra);
        return merged;
    }

    /**
     * Returns the hit with the smallest from.m_82557_(hit) among clippable sources, or null when
     * none hits.
     */
    public static Vec3 clip(Level level, Vec3 from, Vec3 to) {
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (CollisionSource src : SOURCES) {
            if (!(src instanceof ClippableSource)) continue;
            Level owner = src.level();
            if (owner != null && owner != level) continue;
            Vec3 hit = ((ClippableSource) src).clip(from, to);
            if (hit == null) continue;
            double d = from.m_82557_(hit);
            if (d < bestDist) {
                bestDist = d;
                best = hit;
            }
        }
        return best;
    }

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and threads are
     * named ModelLoader-Collision-1, -2 and so on.
     */
    public static ExecutorService executor() {
        ExecutorService e = executor;
        if (e == null) {
            synchronized (ModelCollisionManager.class) {
                e = executor;
                if (e == null) {
                    AtomicInteger n = new AtomicInteger();
                    e = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "ModelLoader-Collision-" + n.incrementAndGet());
                        t.setDaemon(true);
                        t.setPriority(Thread.NORM_PRIORITY - 1);
                        return t;
                    });
                    executor = e;
                }
            }
        }
        return e;
    }
}
