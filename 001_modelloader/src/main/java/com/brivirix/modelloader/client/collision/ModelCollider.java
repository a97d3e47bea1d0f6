package com.brivirix.modelloader.client.collision;

import com.brivirix.modelloader.api.collision.ClippableSource;
import com.brivirix.modelloader.api.collision.CollisionMode;
import com.brivirix.modelloader.api.collision.CollisionOptions;
import com.brivirix.modelloader.api.collision.CollisionSource;
import com.brivirix.modelloader.api.model.ModelNode;
import com.brivirix.modelloader.client.render.BakedModel;
import com.brivirix.modelloader.client.render.BakedPart;
import com.brivirix.modelloader.client.render.ModelInstance;
import com.brivirix.modelloader.collision.ModelCollisionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Per-model collision collider. Owns resolved {@link BakedPart}s selected by a {@link CollisionOptions}, computes their
 * world-space matrices from node transforms, and produces a {@link CollisionShape} in one of three {@link CollisionMode}
 * s.
 * <p>
 * Thread model: {@link #update()} runs on the client thread (cheap selection + shape rebuild). {@link CollisionMode#PRECISE} voxelization above
 * the async threshold runs on the shared worker and publishes via a volatile swap. The built immutable
 * {@link CollisionShape} is read concurrently by physics workers.
 */
public final class ModelCollider implements CollisionSource, ClippableSource {
    private final ModelInstance instance;
    /** Live, mutable options. Control methods mutate this and invalidate appropriately. */
    private final CollisionOptions options = new CollisionOptions();
    /** Current shape; immutable + swapped atomically. Read off-thread. */
    private volatile CollisionShape shape = CollisionShape.EMPTY;
    /** Optional level binding, reported through {@link #level()}. */
    private volatile Level level;

    private List<BakedPart> selected = new ArrayList<>();
    private boolean selectionDirty = true;

    // change-key guards so we don't rebuild every tick when nothing moved
    private long signature = Long.MIN_VALUE;
    /** Also set by the precise worker, hence volatile. */
    private volatile boolean forceDirty = true;
    private boolean registered = false;

    // per-part cached local-space voxel boxes (FAST), invalidated when precision or solidity change.
    private final Map<BakedPart, float[]> localBoxCache = new IdentityHashMap<>();
    private float cachedPrecision = Float.NaN;
    private boolean cachedSolid;
    // cached world-ish node x local matrices (parent x this), rebuilt only when the key changes
    private final Map<ModelNode, Matrix4f> nodeMatrices = new IdentityHashMap<>();

    // precise build
    private final AtomicBoolean building = new AtomicBoolean(false);
    /**
     * Written on the client thread and read by the worker, hence volatile. Long.MIN_VALUE once a
     * build on the client thread or a disable supersedes the build in flight.
     */
    private volatile long buildingSignature;
    private float[] scratch = new float[0];

    /** Part names whose rendering is suppressed by {@link CollisionOptions#hideColliderParts} (empty otherwise). Read by the renderer
     * off-thread; rebuilt in {@link #resolveSelection}. */
    private volatile Set<String> hiddenParts = Set.of();

    public ModelCollider(ModelInstance instance) {
        this.instance = instance;
    }

    // ---------- control surface ----------

    public CollisionOptions options() {
        return options;
    }

    /** Enable on the whole model. */
    public ModelCollider enable() {
        options.wholeModel();
        return enableInternal();
    }

    /** Enable only the named groups. */
    public ModelCollider enable(String... groups) {
        options.groups(groups);
        return enableInternal();
    }

    private ModelCollider enableInternal() {
        options.enabled = true;
        selectionDirty = true;
        forceDirty = true;
        // Registers with the manager once, however many times enable is called. The immediate
        // update makes the shape available when enable returns.
        if (!registered) {
            ModelCollisionManager.register(this);
            registered = true;
        }
        update();
        return this;
    }

    /** Disable collision, clearing the shape and the hidden parts. */
    public ModelCollider disable() {
        options.enabled = false;
        // Shape and hide set clear right away instead of waiting for the next update.
        shape = CollisionShape.EMPTY;
        hiddenParts = Set.of();
        buildingSignature = Long.MIN_VALUE;
        if (registered) {
            ModelCollisionManager.unregister(this);
            registered = false;
        }
        return this;
    }

    public boolean isEnabled() {
        return options.enabled;
    }

    /** Attach this collider to a level. */
    public ModelCollider attach(Level level) {
        this.level = level;
        return this;
    }

    /** Latest resolved shape (EMPTY when disabled or nothing is selected). */
    public CollisionShape shape() {
        return shape;
    }

    // ---------- option tweaks ----------

    public ModelCollider precision(float precision) {
        options.precision(precision);
        return markDirty();
    }

    public ModelCollider mode(CollisionMode mode) {
        options.mode(mode);
        return markDirty();
    }

    public ModelCollider solid(boolean solid) {
        options.solid(solid);
        return markDirty();
    }

    public ModelCollider debugRender(boolean debugRender) {
        // Changes only debug rendering, so no rebuild is forced.
        options.debugRender = debugRender;
        return this;
    }

    /** Force a full rebuild on the next update. */
    public ModelCollider markDirty() {
        forceDirty = true;
        return this;
    }

    public ModelCollider markSelectionDirty() {
        selectionDirty = true;
        forceDirty = true;
        return this;
    }

    public void dispose() {
        disable();
        localBoxCache.clear();
        nodeMatrices.clear();
        scratch = new float[0];
    }

    // CollisionSource

    @Override
    public void collect(AABB area, List<VoxelShape> out) {
        shape.collect(area, out);
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public boolean isActive() {
        // Enabled with an empty shape still reports inactive.
        return options.enabled && !shape.isEmpty();
    }

    @Override
    public Vec3 clip(Vec3 from, Vec3 to) {
        return shape.clip(from, to);
    }

    // ---------- client-thread update ----------

    /**
     * Client-tick update. Rebuilds the shape only when the collision signature changes or a rebuild was forced.
     */
    public void update() {
        if (!options.enabled) {
            if (!shape.isEmpty()) {
                shape = CollisionShape.EMPTY;
            }
            return;
        }
        BakedModel baked = instance.baked();
        // A missing or empty bake leaves the current shape and selectionDirty untouched, so
        // selection resolves once parts exist.
        if (baked == null || baked.parts.isEmpty()) {
            return;
        }
        if (selectionDirty) {
            resolveSelection(baked);
        }
        // An empty selection clears the shape without recording a signature.
        if (selected.isEmpty()) {
            shape = CollisionShape.EMPTY;
            return;
        }

        // Skip the rebuild when options, position, orientation, scale and node transforms are unchanged.
        long sig = computeSignature(baked);
        // forceDirty bypasses the signature compare, so option changes and the first build happen
        // even when the hash happens to match the previous signature.
        if (!forceDirty && sig == signature) {
            return;
        }
        signature = sig;
        forceDirty = false;
        // Order matters: stale local boxes are dropped and node matrices rebuilt before any
        // builder reads them through localBoxCache or matrixOf.
        invalidateLocalCacheIfNeeded();
        refreshNodeMatrices(baked);

        // A build other than an async precise one supersedes a precise build in flight.
        if (options.mode != CollisionMode.PRECISE) buildingSignature = Long.MIN_VALUE;
        // Collision construction is contained per collider; a failing build leaves an empty shape.
        try {
            switch (options.mode) {
                case BOUNDS:
                    shape = buildBounds();
                    break;
                case FAST:
                    shape = buildFast();
                    break;
                case PRECISE:
                    buildPrecise(sig);
                    break;
            }
        } catch (Throwable t) {
            shape = CollisionShape.EMPTY;
        }
    }

    // ---------- selection ----------

    private void resolveSelection(BakedModel baked) {
        selectionDirty = false;
        Set<ModelNode> hit = Collections.newSetFromMap(new IdentityHashMap<>());
        // No groups selects every node. The identity set keeps distinct nodes apart even when they
        // compare equal.
        if (options.groups.isEmpty()) {
            hit.addAll(baked.source.allNodes);
        } else {
            for (ModelNode root : baked.source.roots) {
                walkSelect(root, false, hit);
            }
        }
        selected = new ArrayList<>();
        for (BakedPart p : baked.parts) {
            if (hit.contains(p.node)) {
                selected.add(p);
            }
        }
        if (selected.isEmpty() && !options.groups.isEmpty()) {
            // no group matched
        }

        // drive the hide set: suppress only the parts we actually enabled. Whole-model (no groups) or hidePart off -> none.
        if (!options.groups.isEmpty() && options.hideColliderParts && !selected.isEmpty()) {
            Set<String> h = new HashSet<>(selected.size());
            for (BakedPart p : selected) {
                h.add(p.partName);
            }
            hiddenParts = Collections.unmodifiableSet(h);
        } else {
            hiddenParts = Set.of();
        }
    }

    /** True if this part should be suppressed because its collision is enabled with hidePart(true). Lock-free volatile read. */
    public boolean isPartHidden(String partName) {
        // A disabled collider hides nothing, whatever the set holds.
        return options.enabled && hiddenParts.contains(partName);
    }

    public Set<String> hiddenParts() {
        return hiddenParts;
    }

    private void walkSelect(ModelNode node, boolean inherited, Set<ModelNode> out) {
        // Descendants inherit a match only when includeDescendants is set; otherwise each node
        // must match by name itself.
        boolean self = inherited || options.matches(node.name);
        if (self) {
            out.add(node);
        }
        for (ModelNode c : node.children) {
            walkSelect(c, self && options.includeDescendants, out);
        }
    }

    // ---------- change detection + node matrices ----------

    private long computeSignature(BakedModel baked) {
        // Long arithmetic wraps on overflow, which is fine for a change key. Bit patterns are
        // hashed, so -0.0 and 0.0 differ and trigger a rebuild.
        long h = options.signature();
        h = h * 31 + Double.doubleToLongBits(instance.getPosition().x);
        h = h * 31 + Double.doubleToLongBits(instance.getPosition().y);
        h = h * 31 + Double.doubleToLongBits(instance.getPosition().z);
        Quaternionf q = instance.getOrientation();
        h = h * 31 + Float.floatToIntBits(q.x);
        h = h * 31 + Float.floatToIntBits(q.y);
        h = h * 31 + Float.floatToIntBits(q.z);
        h = h * 31 + Float.floatToIntBits(q.w);
        h = h * 31 + Float.floatToIntBits(instance.options().scale);
        for (ModelNode n : baked.source.allNodes) {
            h = h * 31 + Float.floatToIntBits(n.translation.x);
            h = h * 31 + Float.floatToIntBits(n.translation.y);
            h = h * 31 + Float.floatToIntBits(n.translation.z);
            h = h * 31 + Float.floatToIntBits(n.rotation.x);
            h = h * 31 + Float.floatToIntBits(n.rotation.y);
            h = h * 31 + Float.floatToIntBits(n.rotation.z);
            h = h * 31 + Float.floatToIntBits(n.rotation.w);
            h = h * 31 + Float.floatToIntBits(n.scale.x);
            h = h * 31 + Float.floatToIntBits(n.scale.y);
            h = h * 31 + Float.floatToIntBits(n.scale.z);
        }
        return h;
    }

    private void refreshNodeMatrices(BakedModel baked) {
        nodeMatrices.clear();
        // The base carries rotation and scale but no translation, so every box and vertex stays
        // relative to the instance position. The position is added later, when the builders pass
        // it to CollisionShape.of.
        Matrix4f base = new Matrix4f().rotate(instance.getOrientation()).scale(instance.options().scale);
        for (ModelNode root : baked.source.roots) {
            accumulate(root, base);
        }
    }

    private void accumulate(ModelNode node, Matrix4f parent) {
        Matrix4f world = new Matrix4f(parent).mul(node.localMatrix());
        nodeMatrices.put(node, world);
        for (ModelNode c : node.children) {
            accumulate(c, world);
        }
    }

    private Matrix4f matrixOf(ModelNode node) {
        // A node absent from the cache gets identity, which places the part at the instance
        // origin, untransformed.
        Matrix4f m = nodeMatrices.get(node);
        return m != null ? m : new Matrix4f();
    }

    // ---------- BOUNDS mode ----------

    private CollisionShape buildBounds() {
        // Sized for every selected part, but only n boxes are passed on. Parts with invalid bounds
        // leave unused trailing slots.
        float[] out = new float[selected.size() * 6];
        int n = 0;
        for (BakedPart p : selected) {
            com.brivirix.modelloader.api.geom.AABB lb = p.localBounds;
            if (!lb.isValid()) {
                continue;
            }
            transformBox(matrixOf(p.node), lb.minX, lb.minY, lb.minZ, lb.maxX, lb.maxY, lb.maxZ, out, n * 6, options.margin);
            n++;
        }
        return CollisionShape.of(out, n, instance.getPosition().x, instance.getPosition().y, instance.getPosition().z);
    }

    // ---------- FAST mode (cached local voxelization + greedy meshing) ----------

    private void invalidateLocalCacheIfNeeded() {
        // cachedPrecision starts as NaN, and NaN never compares equal, so the first call always
        // clears the cache and records the current values.
        if (cachedPrecision != options.precision || cachedSolid != options.solid) {
            localBoxCache.clear();
            cachedPrecision = options.precision;
            cachedSolid = options.solid;
        }
    }

    private CollisionShape buildFast() {
        // gather cached local boxes per selected part
        int total = 0;
        List<float[]> partBoxes = new ArrayList<>(selected.size());
        for (BakedPart p : selected) {
            float[] boxes = localBoxCache.get(p);
            if (boxes == null) {
                // Boxes are cached in part-local space with zero margin, so pose changes only
                // re-transform them; margin is added per box in transformBox. An empty result is
                // cached too and is not retried until precision or solidity changes.
                boxes = voxelizePartLocal(p);
                localBoxCache.put(p, boxes);
            }
            partBoxes.add(boxes);
            total += boxes.length / 6;
        }
        if (total == 0) {
            return CollisionShape.EMPTY;
        }
        // The box budget is shared across all parts in selection order, so later parts get
        // truncated first. With maxBoxes 100 and parts of 80 and 50 boxes, the first keeps 80 and
        // the second only its first 20.
        if (total > options.maxBoxes) {
            total = options.maxBoxes;
        }
        float[] out = new float[total * 6];
        int n = 0;
        for (int pi = 0; pi < selected.size() && n < total; pi++) {
            Matrix4f m = matrixOf(selected.get(pi).node);
            float[] boxes = partBoxes.get(pi);
            // Steps whole six-float boxes only; a trailing partial group is ignored.
            for (int i = 0; i + 5 < boxes.length && n < total; i += 6, n++) {
                transformBox(m, boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3], boxes[i + 4], boxes[i + 5], out, n * 6, options.margin);
            }
        }
        return CollisionShape.of(out, n, instance.getPosition().x, instance.getPosition().y, instance.getPosition().z);
    }

    /** Voxelize one part in its LOCAL space (no node transform) and greedy-mesh it. Cached per part. */
    private float[] voxelizePartLocal(BakedPart part) {
        float[] pos = part.collisionPositions();
        // Fewer than 9 floats is less than one triangle.
        if (pos == null || pos.length < 9) {
            return new float[0];
        }
        VoxelGrid grid = TriangleVoxelizer.createGrid(pos, pos.length, options.precision, options.maxVoxels);
        if (grid == null) {
            return new float[0];
        }
        TriangleVoxelizer.rasterize(grid, pos, pos.length);
        if (options.solid) {
            grid.fillInterior();
        }
        return grid.greedyBoxes(0f, options.maxBoxes, null);
    }

    // ---------- PRECISE mode ----------

    private void buildPrecise(long sig) {
        // bake selected parts' collision positions into one world-space scratch buffer
        int floats = 0;
        for (BakedPart p : selected) {
            float[] q = p.collisionPositions();
            if (q != null) {
                floats += q.length;
            }
        }
        if (floats < 9) {
            buildingSignature = Long.MIN_VALUE;
            shape = CollisionShape.EMPTY;
            return;
        }
        // Scratch only grows and is reused across ticks; dispose releases it.
        if (scratch.length < floats) {
            scratch = new float[floats];
        }
        int w = 0;
        for (BakedPart p : selected) {
            float[] q = p.collisionPositions();
            if (q == null) {
                continue;
            }
            Matrix4f m = matrixOf(p.node);
            float m00 = m.m00(), m10 = m.m10(), m20 = m.m20(), m30 = m.m30();
            float m01 = m.m01(), m11 = m.m11(), m21 = m.m21(), m31 = m.m31();
            float m02 = m.m02(), m12 = m.m12(), m22 = m.m22(), m32 = m.m32();
            for (int i = 0; i + 2 < q.length; i += 3) {
                float x = q[i], y = q[i + 1], z = q[i + 2];
                scratch[w] = m00 * x + m10 * y + m20 * z + m30;
                scratch[w + 1] = m01 * x + m11 * y + m21 * z + m31;
                scratch[w + 2] = m02 * x + m12 * y + m22 * z + m32;
                w += 3;
            }
        }
        int len = w;
        // Nine floats per triangle, so 900 written floats is 100 triangles, which is compared
        // against asyncTriangleThreshold.
        int triangles = len / 9;
        double px = instance.getPosition().x, py = instance.getPosition().y, pz = instance.getPosition().z;
        CollisionOptions snap = options.copy();

        if (triangles <= options.asyncTriangleThreshold) {
            buildingSignature = Long.MIN_VALUE;
            shape = voxelizeWorld(scratch, len, snap, px, py, pz);
            return;
        }
        // async: only one in-flight build; newer data sets signature so the stale result is discarded.
        // Marked before the flag is tried, so a worker that is finishing sees it and asks for a rebuild.
        buildingSignature = sig;
        if (!building.compareAndSet(false, true)) {
            return;
        }
        // The worker gets its own copy because scratch is reused and overwritten on the next tick.
        // The options are snapshotted above for the same reason.
        float[] copy = new float[len];
        System.arraycopy(scratch, 0, copy, 0, len);
        ModelCollisionManager.executor().execute(() -> {
            try {
                CollisionShape result = voxelizeWorld(copy, len, snap, px, py, pz);
                // A result is published only if no newer signature arrived while it was
                // voxelizing.
                if (buildingSignature == sig) {
                    shape = result; // swap only if still current
                }
            } catch (Throwable ignored) {
                // a failed async build keeps the previous shape
            } finally {
                // Cleared even after a failure, so a throwing build can never block later async
                // builds.
                building.set(false);
                // Checked after the flag clears: a signature marked since the check above, even
                // after the swap, asks for a rebuild with the newest data next tick.
                if (buildingSignature != sig) forceDirty = true;
            }
        });
    }

    private static CollisionShape voxelizeWorld(float[] positions, int length, CollisionOptions opt, double px, double py, double pz) {
        VoxelGrid grid = TriangleVoxelizer.createGrid(positions, length, opt.precision, opt.maxVoxels);
        if (grid == null) {
            return CollisionShape.EMPTY;
        }
        TriangleVoxelizer.rasterize(grid, positions, length);
        if (opt.solid) {
            grid.fillInterior();
        }
        boolean[] overflow = new boolean[1];
        // These boxes are already in instance-relative world space, so the margin is applied here
        // rather than through transformBox.
        float[] boxes = grid.greedyBoxes(opt.margin, opt.maxBoxes, overflow);
        return CollisionShape.of(boxes, boxes.length / 6, px, py, pz);
    }

    // ---------- math ----------

    /** Transform a local AABB into a conservative world AABB via center/extent absolute-axis transform. */
    private static void transformBox(Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
            float[] out, int off, float margin) {
        // Center/extent form: the center goes through the full matrix, while the half-extents go
        // through the absolute 3x3 part only, so the result encloses the rotated box on every
        // axis. For example, a unit cube rotated 45° about Y has ex = ez = 0.5 and |cos| = |sin| ≈
        // 0.707, giving rx ≈ 0.707, so the world box is about 1.414 wide instead of 1.
        float cx = (x0 + x1) * 0.5f, cy = (y0 + y1) * 0.5f, cz = (z0 + z1) * 0.5f;
        float ex = (x1 - x0) * 0.5f, ey = (y1 - y0) * 0.5f, ez = (z1 - z0) * 0.5f;
        float tx = m.m00() * cx + m.m10() * cy + m.m20() * cz + m.m30();
        float ty = m.m01() * cx + m.m11() * cy + m.m21() * cz + m.m31();
        float tz = m.m02() * cx + m.m12() * cy + m.m22() * cz + m.m32();
        float rx = Math.abs(m.m00()) * ex + Math.abs(m.m10()) * ey + Math.abs(m.m20()) * ez;
        float ry = Math.abs(m.m01()) * ex + Math.abs(m.m11()) * ey + Math.abs(m.m21()) * ez;
        float rz = Math.abs(m.m02()) * ex + Math.abs(m.m12()) * ey + Math.abs(m.m22()) * ez;
        out[off] = tx - rx - margin;
        out[off + 1] = ty - ry - margin;
        out[off + 2] = tz - rz - margin;
        out[off + 3] = tx + rx + margin;
        out[off + 4] = ty + ry + margin;
        out[off + 5] = tz + rz + margin;
    }
}
