/*
 * Draws a BakedModel instance on the render thread along two paths. render builds the instance
 * matrix and accumulates one matrix per node into identity maps. It drops the whole instance by
 * distance, and single parts by filter, frustum and the previous frame's occlusion result. The
 * remaining parts are grouped into RenderType buckets, which are sorted and drawn from each part's
 * vertex buffer; render then issues occlusion queries for the next frame. renderBuffered does no
 * culling and writes vertices into a MultiBufferSource with a normal matrix. Both paths reuse
 * static scratch matrices, the matrix pool and the node cache, rebuilding them at the start of
 * every call.
 */
package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.model.Material;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;

// 模型渲染器：render 按 RenderType 分桶后直接绘制各 part 的 VBO；
// renderBuffered 经 MultiBufferSource 逐顶点提交。
public final class BakedModelRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    // ── 每帧复用矩阵（仅渲染线程）──
    private static final Matrix4f WORLD = new Matrix4f();       // 局部 → 模型世界变换
    /**
     * CULL_WORLD comes only from composeCullMatrix and never includes the pose stack, unlike
     * MV_BASE; its per-node products go to a separate cache that is used only for frustum tests.
     */
    private static final Matrix4f CULL_WORLD = new Matrix4f();  // 剔除用模型矩阵
    private static final Matrix4f MV_BASE = new Matrix4f();     // 姿势栈 × 模型世界，节点累积的基座
    private static final Matrix4f MODEL_VIEW = new Matrix4f();  // 单次 draw 的 model-view
    private static final Matrix3f NORMAL = new Matrix3f();      // 法线矩阵（renderBuffered 用）

    // ── 视锥剔除 + 节点累积矩阵缓存 ──
    private static final ModelCuller CULLER = new ModelCuller();
    /**
     * Identity maps key nodes by reference, so equal-looking nodes each get their own entry; the
     * values are pool matrices, valid only until the next POOL.reset().
     */
    private static final java.util.Map<com.brivirix.modelloader.api.model.ModelNode, Matrix4f> NODE_MATRIX_CACHE = new java.util.IdentityHashMap<>();
    private static final java.util.Map<com.brivirix.modelloader.api.model.ModelNode, Matrix4f> NODE_CULL_CACHE  = new java.util.IdentityHashMap<>(); // 剔除用节点累积矩阵
    /**
     * Keeps query results per part across frames; render reads the last result before drawing and
     * refreshes queries after drawing.
     */
    private static final OcclusionCuller OCCLUSION = new OcclusionCuller();

    // 矩阵池：累积节点世界矩阵而不每次 new
    private static final MatrixPool POOL = new MatrixPool();

    // 上色包装器
    private static final TintingVertexConsumer TINT_WRAPPER = new TintingVertexConsumer();

    /** 已告警的不兼容 RenderType 集合（按实例去重）。 */
    private static final java.util.Set<RenderType> WARNED_TYPES =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** 已告警的顶点格式不一致着色器集合（按实例去重）。 */
    private static final java.util.Set<net.minecraft.client.renderer.ShaderInstance> WARNED_SHADERS =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** 分桶排序比较器（按 ModelRenderTypes.sortOrder）。 */
    private static final Comparator<java.util.Map.Entry<RenderType, java.util.List<Draw>>> BUCKET_ORDER =
            Comparator.comparingInt(e -> ModelRenderTypes.sortOrder(e.getKey()));

    // ==================== 公共入口 ====================

    /**
     * 渲染单个模型实例：按 RenderType 分桶、排序后逐桶绘制各 part 的 VBO。
     *
     * @param instance  模型实例
     * @param poseStack 当前姿势栈
     * @param context   渲染上下文（null 时内部取 RenderContext.current()）
     */
    public static void render(ModelInstance instance, PoseStack poseStack, RenderContext context) {
        // Required because every static scratch object in this class is shared without any
        // locking.
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        // A null context falls back to the current one, so callers outside a level render pass can
        // still draw.
        RenderContext ctx = context != null ? context : RenderContext.current();

        // 安装着色器状态钩子 + 轮询光影检测
        ShaderStateHooks.install();
        ShaderDetection.poll();

        BakedModel baked = instance.baked();
        // No parts means nothing to bucket, so the hooks above still run but no matrix work is
        // done.
        if (baked.parts.isEmpty()) return;

        RenderOptions opts = instance.options();

        // 0. 距离剔除（POSE 模式不判定）
        boolean isPoseSpace = opts.space == RenderOptions.Space.POSE;
        // POSE space has no world position, so distance culling is skipped; a maxRenderDistance of
        // 0 or less never culls.
        if (!isPoseSpace && isDistanceCulled(instance, ctx, opts)) return;

        // 1. 模型矩阵：POSE 模式只用局部变换，否则用相对相机的世界变换；再左乘姿势栈
        if (isPoseSpace) {
            instance.composeLocalMatrix(WORLD);
        } else {
            instance.composeWorldMatrix(WORLD, ctx.camX, ctx.camY, ctx.camZ);
        }
        // JOML multiplies on the right, so vertices get WORLD first and the pose-stack matrix
        // second.
        MV_BASE.set(poseStack.m_85850_().m_252922_()).mul(WORLD);
        instance.composeCullMatrix(CULL_WORLD);

        // 2. 节点累积矩阵入缓存（绘制用 + 剔除用）
        POOL.reset();
        NODE_MATRIX_CACHE.clear();
        NODE_CULL_CACHE.clear();
        // Each root is accumulated twice, from MV_BASE for drawing and from CULL_WORLD for
        // culling, so every node takes two pool matrices.
        for (var root : baked.source.roots) {
            accumulate(root, MV_BASE, NODE_MATRIX_CACHE);
            accumulate(root, CULL_WORLD, NODE_CULL_CACHE);
        }

        // 3. 光照
        int li = computeLight(instance, opts);

        // 3a. 视锥剔除（上下文无视锥时不做）
        boolean doFrustumCull = !isPoseSpace && opts.frustumCulling && ctx.hasFrustum();

        // 3b. 遮挡剔除：决策读上一帧查询结果，本帧绘制后再发起新查询供下一帧用
        boolean doOcclusionCull = !isPoseSpace && opts.occlusionCulling;
        // beginFrame is called only when occlusion culling is on; the matching queries are issued
        // in step 6.
        if (doOcclusionCull) OCCLUSION.beginFrame();

        // 4. 收集所有 part draw 并按 RenderType 分桶，再按 sortOrder 排序，
        //    避免 opaque / translucent 交错引起多余的状态切换。
        java.util.Map<RenderType, java.util.List<Draw>> buckets = new java.util.HashMap<>();
        // Parts are visited in bake order, and each bucket list keeps that order; sorting only
        // reorders whole buckets, and buckets with equal sortOrder keep HashMap order, which is
        // not defined.
        for (BakedPart p : baked.parts) {
            if (!isPartVisible(instance, p)) continue;  // 部件过滤 + 渲染抑制

            Matrix4f geom = NODE_MATRIX_CACHE.get(p.node);
            // A part whose node was not reached from any root has no cache entry and is drawn with
            // the instance matrix alone.
            if (geom == null) geom = MV_BASE;

            if (doFrustumCull) {
                Matrix4f cullGeom = NODE_CULL_CACHE.get(p.node);
                if (cullGeom == null) cullGeom = CULL_WORLD;

                // The culler receives the camera and instance positions as well as the cull matrix
                // and the part's local box.
                org.joml.Vector3f instPos = instance.getPosition();
                if (!CULLER.isVisible(p.localBounds, cullGeom, ctx.frustum,
                        ctx.camX, ctx.camY, ctx.camZ,
                        instPos.x, instPos.y, instPos.z,
                        opts)) {
                    continue;
                }
            }

            // 遮挡剔除：上一帧被判不可见则本帧跳过
            if (doOcclusionCull && OCCLUSION.isSupported() && !OCCLUSION.wasVisible(p)) {
                continue;
            }

            RenderType type = selectRenderType(p, opts);
            // Bucket keys are RenderType instances, so parts resolving to the same instance share
            // one setup and teardown.
            buckets.computeIfAbsent(type, k -> new java.util.ArrayList<>()).add(new Draw(p, geom));
        }

        java.util.List<java.util.Map.Entry<RenderType, java.util.List<Draw>>> entries =
                new java.util.ArrayList<>(buckets.entrySet());
        entries.sort(BUCKET_ORDER);

        // 5. 逐桶绘制
        Matrix4f projection = ctx.projection();
        for (var entry : entries) {
            // Every bucket gets the same projection and light value; each part's own light is
            // chosen inside drawBucket.
            drawBucket(entry.getKey(), entry.getValue(), projection, opts, li);
        }

        // 6. 发起本帧遮挡查询供下一帧决策，并清理过期查询
        if (doOcclusionCull && OCCLUSION.isSupported()) {
            // Issued only after all buckets are drawn, so the queries test against depth that
            // includes this model.
            issueOcclusionQueries(instance, baked, ctx);
            OCCLUSION.evictStale();
        }
    }

    /**
     * 经 MultiBufferSource 逐顶点提交的渲染路径（局部变换 × 姿势栈）。
     */
    public static void renderBuffered(ModelInstance instance, PoseStack poseStack,
                                       MultiBufferSource buffers,
                                       int packedLight, int packedOverlay) {
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        BakedModel baked = instance.baked();
        if (baked.parts.isEmpty()) return;

        RenderOptions opts = instance.options();

        // 1. 模型矩阵 = 姿势栈 × 局部变换，并累积节点矩阵
        instance.composeLocalMatrix(WORLD);
        // Unlike render, this path always uses the local matrix, even outside POSE space, and does
        // no distance, frustum or occlusion culling.
        MV_BASE.set(poseStack.m_85850_().m_252922_()).mul(WORLD);
        POOL.reset();
        NODE_MATRIX_CACHE.clear();

        for (var root : baked.source.roots) {
            accumulate(root, MV_BASE, NODE_MATRIX_CACHE);
        }

        // 2. 逐 part 渲染
        boolean fb = opts.lightMode == RenderOptions.LightMode.FULLBRIGHT;
        // A packedLight of 0 or more in the options overrides the caller's value; a negative one
        // means use the caller's.
        int li = opts.packedLight >= 0 ? opts.packedLight : packedLight;

        // 材质参数：透明度 + RGB 染色
        float alpha = opts.effectiveAlpha();
        boolean tinted = opts.hasRgbTint();

        for (BakedPart p : baked.parts) {
            if (!isPartVisible(instance, p)) continue;

            Matrix4f geom = NODE_MATRIX_CACHE.get(p.node);
            if (geom == null) geom = MV_BASE;
            // The normal matrix is the inverse transpose of the upper 3x3 of the node's
            // model-view, so normals stay perpendicular to surfaces under non-uniform scale.
            NORMAL.set(geom);
            NORMAL.invert().transpose();

            RenderType type = selectRenderType(p, opts);
            VertexConsumer vc = buffers.m_6299_(type);
            // 有 RGB 染色时套上色包装器
            if (tinted) vc = TINT_WRAPPER.wrap(vc, opts.tintR, opts.tintG, opts.tintB, 1.0f);

            // Fullbright mode or an emissive material overrides the resolved light for that part
            // only.
            int dispL = (fb || p.material.emissive) ? 15728880 : li;
            p.emitTo(vc, geom, NORMAL, dispL, packedOverlay, alpha);
        }
    }

    // ==================== 部件过滤 + 渲染抑制 ====================

    /** 部件是否可见：过滤通过 + 不在渲染抑制集中。两条渲染路径共用。 */
    private static boolean isPartVisible(ModelInstance instance, BakedPart part) {
        // The filter is checked first; a part must pass it and also not be suppressed.
        if (!instance.filter().test(part.partName)) return false;
        return !instance.isRenderSuppressed(part.partName);
    }

    // ==================== 距离剔除 ====================

    /** 实例是否超出最大渲染距离（maxRenderDistance ≤ 0 表示不限）。camPos 来自 RenderContext，instPos 来自 ModelInstance.getPosition()。 */
    private static boolean isDistanceCulled(ModelInstance instance, RenderContext ctx, RenderOptions opts) {
        if (opts.maxRenderDistance <= 0) return false;
        org.joml.Vector3f pos = instance.getPosition();
        // Compared as squared distances in double, so no square root is taken: a limit of 100
        // gives 10000, and an offset of (60, 0, 80) has squared length 10000, which is not
        // greater, so the instance is drawn.
        double dx = pos.x - ctx.camX, dy = pos.y - ctx.camY, dz = pos.z - ctx.camZ;
        double maxDist = opts.maxRenderDistance;
        return (dx * dx + dy * dy + dz * dz) > maxDist * maxDist;
    }

    /** 待绘制单元：part + 已累积节点层级的 model-view 矩阵。 */
    private record Draw(BakedPart part, Matrix4f nodeWorld) {}

    // ==================== 桶绘制 ====================

    /**
     * 绘制单个桶：setup 渲染类型 → 解析着色器 → 设置着色器颜色 → 逐 part 绑定 VBO 绘制 → 还原状态。
     *
     * @param projection 投影矩阵
     */
    private static void drawBucket(RenderType type, java.util.List<Draw> draws,
                                   Matrix4f projection, RenderOptions opts, int li) {
        // 1. 渲染类型 setup
        type.m_110185_();

        // 着色器解析（含 shaderOverride）；无可用着色器时直接还原状态退出
        net.minecraft.client.renderer.ShaderInstance shader = resolveShader(type, opts);
        // Without a shader, the state set by the type above is cleared before returning, so
        // nothing stays set.
        if (shader == null) { type.m_110188_(); return; }
        // Runs after resolveShader, so the callback sees the override shader when one was
        // installed.
        if (opts.shaderSetup != null) opts.shaderSetup.accept(shader);

        // 2. 着色器颜色：tint × alpha，绘制后还原为之前的值
        float[] prevColor = com.mojang.blaze3d.systems.RenderSystem.getShaderColor();
        // The four values are copied out before they are overwritten, so the color can be restored
        // after the bucket.
        float prevR = prevColor[0], prevG = prevColor[1], prevB = prevColor[2], prevA = prevColor[3];
        // One color for the whole bucket, so every part in it shares the tint and the alpha.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(
                opts.tintR, opts.tintG, opts.tintB, opts.effectiveAlpha());

        boolean fb = opts.lightMode == RenderOptions.LightMode.FULLBRIGHT;

        // 3. 逐 part 上传（按需）并绘制
        for (Draw d : draws) {
            BakedPart p = d.part;
            // Same light rule as renderBuffered; each part's light value goes to ensureUploaded
            // before its buffer is fetched.
            int dispL = (fb || p.material.emissive) ? 15728880 : li;
            p.ensureUploaded(dispL);
            var vbo = p.buffer();

            vbo.m_85921_();
            // MODEL_VIEW is a scratch copy, so the draw call never receives the cached node matrix
            // itself.
            MODEL_VIEW.set(d.nodeWorld);
            vbo.m_253207_(MODEL_VIEW, projection, shader);
        }
        // Unbound once after the whole bucket, not after each part.
        VertexBuffer.m_85931_();  // unbind

        // 4. 恢复状态
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(prevR, prevG, prevB, prevA);
        // The color is restored before the type's state is cleared, the reverse of the setup
        // order.
        type.m_110188_();
    }

    // ==================== shaderOverride 路由 + 顶点格式校验 ====================

    /** 解析本次 draw 用的着色器：override 可用时设为 RenderSystem 当前着色器并返回，否则用 RenderSystem 当前着色器。 */
    @javax.annotation.Nullable
    private static net.minecraft.client.renderer.ShaderInstance resolveShader(
            RenderType type, RenderOptions opts) {
        if (opts.shaderOverride != null) {
            net.minecraft.client.renderer.ShaderInstance ov = opts.shaderOverride.get();
            // A null from the supplier installs nothing, so whatever shader the RenderType setup
            // left current is used.
            if (ov == null) {
                // override 不可用时回退当前着色器
                return com.mojang.blaze3d.systems.RenderSystem.getShader();
            }
            // 顶点格式一致性校验
            if (opts.validateRenderTypeFormat) warnShaderFormat(type, ov);
            // The override is made current so the draw call uses it.
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> ov);
            return ov;
        }
        return com.mojang.blaze3d.systems.RenderSystem.getShader();
    }

    /** 着色器顶点格式与 RenderType 格式不一致时 WARN（每个着色器实例仅一次）。 */
    private static void warnShaderFormat(RenderType type, net.minecraft.client.renderer.ShaderInstance ov) {
        com.mojang.blaze3d.vertex.VertexFormat expected = type.m_110508_();
        com.mojang.blaze3d.vertex.VertexFormat actual = ov.m_173364_();
        // Formats are compared by reference, not by content.
        if (actual == expected) return;
        // The set add returns false for a shader already reported, so each shader instance logs at
        // most once.
        if (!WARNED_SHADERS.add(ov)) return;
        LOGGER.warn("[ModelLoader] 强制着色器 '{}' 的顶点格式 {} 与 RenderType {} 的格式 {} 不一致，渲染结果可能不正确",
                ov.m_173365_(), actual, type, expected);
    }

    /** 选择本 part 的 RenderType：自定义优先；开启校验且不兼容时告警并回退默认。 */
    private static RenderType selectRenderType(BakedPart part, RenderOptions opts) {
        RenderType custom = resolveCustom(part, opts);
        if (custom != null) {
            // With validation on, an incompatible custom type falls through to the default type;
            // with validation off, it is used unchecked.
            if (opts.validateRenderTypeFormat && !ModelRenderTypes.isCompatible(custom)) {
                warnIncompatible(custom, part);
            } else {
                return custom;
            }
        }

        // 默认：由材质与选项派生
        return defaultRenderType(part.material, opts);
    }

    /** 自定义 RenderType 解析（按优先级取首个非 null）：partRenderTypes ＞ partRenderTypeFactory
     *  ＞ overrideRenderType ＞ renderTypeFactory（material ⇒ RenderType）。全 null ⇒ null（走默认）。 */
    @javax.annotation.Nullable
    private static RenderType resolveCustom(BakedPart part, RenderOptions opts) {
        // A map entry for the part name wins over every factory; an empty map is skipped without a
        // lookup.
        java.util.Map<String, RenderType> map = opts.partRenderTypes;
        if (map != null && !map.isEmpty()) {
            RenderType t = map.get(part.partName);
            if (t != null) return t;
        }
        if (opts.partRenderTypeFactory != null) {
            RenderType t = opts.partRenderTypeFactory.apply(part.partName, part.material);
            if (t != null) return t;
        }
        // A non-null overrideRenderType returns before renderTypeFactory is asked.
        if (opts.overrideRenderType != null) return opts.overrideRenderType;
        if (opts.renderTypeFactory != null) {
            RenderType t = opts.renderTypeFactory.apply(part.material);
            if (t != null) return t;
        }
        return null;
    }

    /** 自定义 RenderType 顶点格式不兼容时 WARN（每 RenderType 实例仅 WARN 一次）。 */
    private static void warnIncompatible(RenderType type, BakedPart part) {
        if (!WARNED_TYPES.add(type)) return;
        LOGGER.warn("[ModelLoader] 自定义 RenderType {} 的顶点格式与模型不兼容（部件 '{}'），已回退到默认渲染类型",
                type, part.partName);
    }

    /** 默认渲染类型（由材质与选项派生）。 */
    private static RenderType defaultRenderType(Material mat, RenderOptions opts) {
        // 剔除模式：AUTO 依材质 doubleSided；其余显式模式强开/强关
        boolean cull = switch (opts.cullMode) {
            case FORCE_CULL -> true;
            case FORCE_NO_CULL -> false;
            case AUTO -> !mat.doubleSided;
        };
        // 纹理覆写：调用方显式指定的 ResourceLocation 优先于材质解析结果
        net.minecraft.resources.ResourceLocation tex = opts.textureOverride != null
                ? opts.textureOverride : mat.resolvedTexture;
        // alphaMode 覆写：autoTranslucent + 半透明 → 强制 BLEND
        Material.AlphaMode mode = mat.alphaMode;
        // The 0.999 threshold keeps an alpha of exactly 1.0 on the material's mode, while 0.5
        // forces BLEND even for an OPAQUE material.
        if (opts.autoTranslucent && opts.effectiveAlpha() < 0.999f) {
            mode = Material.AlphaMode.BLEND;
        }
        // MASK uses cutout and OPAQUE uses solid, each with the texture and cull flag chosen
        // above.
        return switch (mode) {
            case BLEND  -> ModelRenderTypes.translucent(tex, cull);
            case MASK   -> ModelRenderTypes.cutout(tex, cull);
            case OPAQUE -> ModelRenderTypes.solid(tex, cull);
        };
    }

    // ==================== 节点矩阵 + 光照 ====================

    /**
     * 递归累积节点世界矩阵（前序，parent 在前）：W[node] = W[parent] × L[node]，
     * 矩阵取自 POOL，结果写入 out。
     */
    private static void accumulate(com.brivirix.modelloader.api.model.ModelNode node, Matrix4f parent,
                                   java.util.Map<com.brivirix.modelloader.api.model.ModelNode, Matrix4f> out) {
        // For root R with child C: W[R] = P × L[R] and W[C] = W[R] × L[C], each stored in a fresh
        // pool matrix.
        Matrix4f world = POOL.next().set(parent).mul(node.localMatrix());
        // A node reachable by two paths keeps the matrix written last.
        out.put(node, world);
        for (var child : node.children) accumulate(child, world, out);
    }

    /** 复用 Matrix4f 池——reset() 复位游标。仅渲染线程访问；取出的矩阵本帧内有效，<b>不跨帧</b>。 */
    private static final class MatrixPool {
        private final java.util.ArrayList<Matrix4f> pool = new java.util.ArrayList<>();
        private int index;

        void reset() { index = 0; }

        Matrix4f next() {
            // The pool grows by one only when the cursor reaches its end, so after a few calls its
            // size equals the most matrices any single call has needed.
            if (index == pool.size()) pool.add(new Matrix4f());
            return pool.get(index++);
        }
    }

    /** 模型光照：显式 packedLight 优先；全亮模式或无世界时满亮度；否则取实例所在位置的世界光照。 */
    private static int computeLight(ModelInstance instance, RenderOptions opts) {
        // An explicit packedLight wins even over FULLBRIGHT mode.
        if (opts.packedLight >= 0) return opts.packedLight;
        if (opts.lightMode == RenderOptions.LightMode.FULLBRIGHT) return 15728880;
        Minecraft mc = Minecraft.m_91087_();
        // When there is no level, such as on a menu screen, or in POSE space, where the instance
        // position is not a world position, there is no world light to sample, so full
        // brightness is used.
        if (mc.f_91073_ == null || opts.space == RenderOptions.Space.POSE) return 15728880;
        BlockPos pos = BlockPos.m_274561_(instance.getPosition().x, instance.getPosition().y, instance.getPosition().z);
        // Otherwise the light comes from the world at the block built from the instance position.
        return LevelRenderer.m_109541_(mc.f_91073_, pos);
    }

    /**
     * 为每个可见 part 刷新遮挡查询（以 part 局部包围盒为代理），结果供下一帧决策读取。
     * 查询期间关闭颜色与深度写入，结束后恢复。
     */
    private static void issueOcclusionQueries(ModelInstance instance, BakedModel baked, RenderContext ctx) {
        // Color and depth writes are off so the query boxes leave no mark in the frame.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        // mvp is projection times the cached node matrix, which already includes the pose stack
        // and the instance matrix.
        Matrix4f mvp = new Matrix4f();
        for (BakedPart part : baked.parts) {
            if (!isPartVisible(instance, part)) continue;
            Matrix4f nodeWorld = NODE_MATRIX_CACHE.get(part.node);
            // Unlike drawing, parts without a node entry are skipped here instead of using the
            // instance matrix.
            if (nodeWorld == null) continue;
            mvp.set(ctx.projection()).mul(nodeWorld);
            OCCLUSION.refreshQuery(part, mvp, part.localBounds);
        }
        // Both masks are set back to fully enabled.
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
    }
}
