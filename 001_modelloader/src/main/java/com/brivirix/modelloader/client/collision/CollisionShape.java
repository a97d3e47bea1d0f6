/*
 * Holds immutable world-space collision geometry as a flat array of boxes and answers overlap,
 * segment and iteration queries against it. The constructor builds three things in one pass: a
 * VoxelShape per box, the overall bounds, and a hash from unit cells to the indices of the boxes
 * spanning them. collect rejects by bounds, then either tests each box or walks the query's cells,
 * using a BitSet to skip repeats. clip tests each box against the segment and keeps the nearest
 * hit. of and ofWorld return EMPTY when the count is zero or negative.
 */
package com.brivirix.modelloader.client.collision;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Immutable collision geometry: a list of axis-aligned boxes.
 *
 * <p>Query surfaces:
 * <ul>
 *   <li>{@link #collect}: cell spatial hash + exact AABB test against a query box.</li>
 *   <li>{@link #clip}: segment vs. boxes — returns the nearest hit point.</li>
 *   <li>{@link #forEachBox}: visits every box's coordinates.</li>
 * </ul>
 */
public final class CollisionShape {

    /**
     * EMPTY has zero boxes and zeroed bounds, so every query on it returns at once.
     */
    public static final CollisionShape EMPTY = new CollisionShape(new double[0], 0);

    /** Spatial hash cell size. */
    private static final double CELL = 1.0;

    /**
     * Six values per box, minimum corner then maximum; ofWorld stores the caller's array without
     * copying it.
     */
    private final double[] boxes;   // x0,y0,z0,x1,y1,z1 per box
    private final int boxCount;
    /**
     * shapes[i] is prebuilt for box i so collect can add it without allocating.
     */
    private final VoxelShape[] shapes;
    /**
     * Maps a packed cell key to the indices of every box spanning that cell.
     */
    private final Map<Long, int[]> grid;
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    private CollisionShape(double[] boxes, int boxCount) {
        this.boxes = boxes;
        this.boxCount = boxCount;

        // The maximums start at -Double.MAX_VALUE rather than Double.MIN_VALUE, which is positive;
        // the first box overwrites all six.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        this.shapes = new VoxelShape[boxCount];
        Map<Long, List<Integer>> cells = new HashMap<>();

        for (int i = 0; i < boxCount; i++) {
            int o = i * 6;
            double x0 = boxes[o], y0 = boxes[o + 1], z0 = boxes[o + 2];
            double x1 = boxes[o + 3], y1 = boxes[o + 4], z1 = boxes[o + 5];

            shapes[i] = Shapes.m_83064_(new AABB(x0, y0, z0, x1, y1, z1));

            if (x0 < minX) minX = x0;
            if (y0 < minY) minY = y0;
            if (z0 < minZ) minZ = z0;
            if (x1 > maxX) maxX = x1;
            if (y1 > maxY) maxY = y1;
            if (z1 > maxZ) maxZ = z1;

            // A box is entered in each cell from floor of its minimum to floor of its maximum,
            // inclusive. For x from 0.5 to 2.0 that is cells 0, 1 and 2, because a maximum on a
            // cell boundary falls in the next cell.
            int cx0 = cell(x0), cy0 = cell(y0), cz0 = cell(z0);
            int cx1 = cell(x1), cy1 = cell(y1), cz1 = cell(z1);
            for (int cz = cz0; cz <= cz1; cz++) {
                for (int cy = cy0; cy <= cy1; cy++) {
                    for (int cx = cx0; cx <= cx1; cx++) {
                        cells.computeIfAbsent(key(cx, cy, cz), k -> new ArrayList<>()).add(i);
                    }
                }
            }
        }

        this.grid = new HashMap<>(Math.max(16, cells.size() * 2));
        for (Map.Entry<Long, List<Integer>> e : cells.entrySet()) {
            List<Integer> v = e.getValue();
            int[] arr = new int[v.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = v.get(i);
            grid.put(e.getKey(), arr);
        }

        // Without this reset an empty shape would keep the ±MAX_VALUE starting values as its
        // bounds.
        if (boxCount == 0) {
            minX = minY = minZ = 0;
            maxX = maxY = maxZ = 0;
        }
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** Build from local-space boxes, translated by the given offset. */
    static CollisionShape of(float[] local, int count, double offX, double offY, double offZ) {
        // Float local coordinates are widened to double before the offset is added.
        if (count <= 0) return EMPTY;
        double[] w = new double[count * 6];
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            w[o] = local[o] + offX;
            w[o + 1] = local[o + 1] + offY;
            w[o + 2] = local[o + 2] + offZ;
            w[o + 3] = local[o + 3] + offX;
            w[o + 4] = local[o + 4] + offY;
            w[o + 5] = local[o + 5] + offZ;
        }
        return new CollisionShape(w, count);
    }

    /** Build directly from already-world-space box coordinates (the layout used here). */
    static CollisionShape ofWorld(double[] world, int count) {
        if (count <= 0) return EMPTY;
        return new CollisionShape(world, count);
    }

    /**
     * Math.floor is used rather than a cast, so -0.5 lands in cell -1 instead of 0.
     */
    private static int cell(double v) {
        return (int) Math.floor(v / CELL);
    }

    /**
     * Each axis keeps its low 21 bits, so negative cells map to distinct keys but cells 2097152
     * apart share one. A shared key only adds candidates, since collect still runs the exact
     * overlap test.
     */
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (long) (z & 0x1FFFFF);
    }

    public int boxCount() {
        return boxCount;
    }

    public boolean isEmpty() {
        return boxCount == 0;
    }

    /** True if the given AABB touches the bounds of the shape. */
    public boolean intersectsBounds(AABB area) {
        // Comparisons are strict, so an area that only shares a face with the bounds does not
        // count as touching.
        return boxCount != 0
                && area.f_82291_ > minX && area.f_82288_ < maxX
                && area.f_82292_ > minY && area.f_82289_ < maxY
                && area.f_82293_ > minZ && area.f_82290_ < maxZ;
    }

    /**
     * Adds the VoxelShape of every box that truly intersects the query box.
     */
    public void collect(AABB area, List<VoxelShape> out) {
        if (!intersectsBounds(area)) return;

        int cx0 = cell(area.f_82288_), cy0 = cell(area.f_82289_), cz0 = cell(area.f_82290_);
        int cx1 = cell(area.f_82291_), cy1 = cell(area.f_82292_), cz1 = cell(area.f_82293_);
        // The count is a long so a huge query cannot overflow int. For an area from 0.2 to 3.9 on
        // each axis that is 4 × 4 × 4 = 64 cells, and with ten boxes, 64 > 10 picks the linear
        // scan.
        long cells = (long) (cx1 - cx0 + 1) * (cy1 - cy0 + 1) * (cz1 - cz0 + 1);
        if (cells > boxCount) {
            // Large query area: fewer exact tests against all boxes instead of cell walking
            for (int i = 0; i < boxCount; i++) {
                if (overlaps(i, area)) out.add(shapes[i]);
            }
            return;
        }

        // The BitSet is allocated only once a non-empty cell is found; it stops a box that spans
        // several cells from being tested or added twice.
        BitSet seen = null;
        for (int cz = cz0; cz <= cz1; cz++) {
            for (int cy = cy0; cy <= cy1; cy++) {
                for (int cx = cx0; cx <= cx1; cx++) {
                    int[] idx = grid.get(key(cx, cy, cz));
                    if (idx == null) continue;
                    for (int i : idx) {
                        if (seen == null) {
                            seen = new BitSet(boxCount);
                        }
                        if (seen.get(i)) continue;
                        // A box is marked before it is tested, so one that fails here is not
                        // retried in later cells.
                        seen.set(i);
                        if (overlaps(i, area)) out.add(shapes[i]);
                    }
                }
            }
        }
    }

    private boolean overlaps(int i, AABB a) {
        int o = i * 6;
        return a.f_82291_ > boxes[o] && a.f_82288_ < boxes[o + 3]
                && a.f_82292_ > boxes[o + 1] && a.f_82289_ < boxes[o + 4]
                && a.f_82293_ > boxes[o + 2] && a.f_82290_ < boxes[o + 5];
    }

    /** Segment vs. the boxes; hit point of the nearest box, null without contact. */
    public Vec3 clip(Vec3 from, Vec3 to) {
        if (boxCount == 0) return null;
        // The segment's bounding box serves as a cheap prefilter for both the bounds check and the
        // per-box checks.
        AABB ray = new AABB(from, to);
        if (!intersectsBounds(ray)) return null;
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < boxCount; i++) {
            if (!overlaps(i, ray)) continue;
            int o = i * 6;
            AABB box = new AABB(boxes[o], boxes[o + 1], boxes[o + 2], boxes[o + 3], boxes[o + 4], boxes[o + 5]);
            // When a hit is present, its distance from the segment start is compared with the best
            // so far. Only a strictly smaller distance replaces the best, so on a tie the lower
            // box index wins.
            Optional<Vec3> hit = box.m_82371_(from, to);
            if (hit.isPresent()) {
                double d = from.m_82557_(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = hit.get();
                }
            }
        }
        return best;
    }

    /**
     * Visit all boxes with their coordinates.
     */
    public void forEachBox(BoxConsumer consumer) {
        // Boxes are visited in index order, with the same min-then-max layout as the backing
        // array.
        for (int i = 0; i < boxCount; i++) {
            int o = i * 6;
            consumer.accept(boxes[o], boxes[o + 1], boxes[o + 2], boxes[o + 3], boxes[o + 4], boxes[o + 5]);
        }
    }

    @FunctionalInterface
    public interface BoxConsumer {
        void accept(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}
