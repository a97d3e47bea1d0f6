package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.animation.AnimationController;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.client.collision.ModelCollider;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A runtime model instance. Holds a shared {@link BakedModel} plus this
 * instance's own pose, animation state, render options and part filter.
 */
public final class ModelInstance {

    private final BakedModel baked;
    private final AnimationController animation;

    private final RenderOptions options = new RenderOptions();
    private final PartFilter filter = PartFilter.all();

    private final Vector3f position = new Vector3f();
    private final Quaternionf orientation = new Quaternionf();
    /**
     * This is multiplied per axis with the uniform factor. scaleAxis (2,1,1) with options.scale
     * 0.5 gives (1, 0.5, 0.5).
     */
    private final Vector3f scaleAxis = new Vector3f(1f, 1f, 1f);
    /**
     * This is shared scratch that applyAnchor overwrites on every compose, so one instance must
     * not compose on two threads at once.
     */
    private final Vector3f anchorScratch = new Vector3f();

    /** Lazily-created collision component; null until first use. */
    private ModelCollider collider;

    /** The frame this instance was last animated on. See {@link FrameClock}. */
    private int lastAnimatedFrame = Integer.MIN_VALUE;

    /**
     * Reused scratch for the {@code renderWith} state save/restore, so it
     * doesn't allocate every call.
     */
    private final RenderOptions optionsBackup = new RenderOptions();

    public ModelInstance(BakedModel baked) {
        this.baked = baked;
        // The baked model is shared, but each instance gets its own AnimationController, so poses
        // do not leak between instances.
        this.animation = new AnimationController(baked.source);
    }

    public BakedModel baked() { return baked; }
    public AnimationController getAnimation() { return animation; }
    public RenderOptions options() { return options; }
    public PartFilter filter() { return filter; }

    /* -------- introspection -------- */

    /** All part names of the source model. */
    public List<String> getPartNames() { return baked.source.partNames(); }
    /** Animation names of the source model. */
    public List<String> getAnimationNames() { return baked.source.animationNames(); }

    /** Primary texture, or the texture override when one is set. */
    public ResourceLocation getTexture() {
        return options.textureOverride != null ? options.textureOverride : baked.texture();
    }

    /** Resolved texture for {@code partName}; ignores the texture override. */
    public ResourceLocation getTexture(String partName) {
        return baked.texture(partName);
    }

    /** Every resolved texture of this instance's model. */
    public List<ResourceLocation> getTextures() { return baked.textures(); }

    /** Material resolved for {@code partName}. */
    public Material getMaterial(String partName) {
        return baked.material(partName);
    }

    /** Every resolved material for this instance. */
    public List<Material> getMaterials() {
        return baked.materials();
    }

    /** Size of the baked model. */
    public Vector3f getSize() { return baked.size(); }

    /* -------- collision -------- */

    /** The collision component, created on first use. */
    public ModelCollider collision() {
        // The collider is created lazily. After dispose() the next call creates a new one.
        if (collider == null) collider = new ModelCollider(this);
        return collider;
    }

    /** Enable collision. */
    public ModelInstance enableCollision() { collision().enable(); return this; }

    /** Enable collision for the named groups. */
    public ModelInstance enableCollision(String... groups) { collision().enable(groups); return this; }

    /** Disable collision, if the collider has been created. */
    public ModelInstance disableCollision() { if (collider != null) collider.disable(); return this; }

    /** Dispose of and drop this instance's collider. */
    public void dispose() {
        if (collider != null) { collider.dispose(); collider = null; }
    }

    /* -------- transform -------- */

    public ModelInstance setPosition(double x, double y, double z) {
        position.set((float) x, (float) y, (float) z);
        // Only position changes mark the collider dirty. Orientation and scale setters do not, and
        // neither does mutating the vector that getPosition returns.
        if (collider != null) collider.markDirty();
        return this;
    }

    public ModelInstance setPosition(Vec3 pos) { return setPosition(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /**
     * Position this instance to follow {@code entity}, interpolated by {@code partialTick}
     * between its previous and current position.
     */
    public ModelInstance setPosition(Entity entity, float partialTick) {
        // This is linear interpolation. A previous value of 10, a current value of 12 and
        // partialTick 0.25 give 10.5.
        double x = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick;
        double y = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick;
        double z = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick;
        return setPosition(x, y, z);
    }

    /**
     * This returns the live field, so writes to it move the instance.
     */
    public Vector3f getPosition() { return position; }

    public ModelInstance setOrientation(Quaternionf q) {
        orientation.set(q);
        return this;
    }

    /** Orient from yaw, pitch and roll in degrees (about Y, then X, then Z). */
    public ModelInstance setRotation(float yawDeg, float pitchDeg, float rollDeg) {
        // Each rotation is post-multiplied, so a vertex is rolled first, then pitched, then yawed.
        orientation.identity()
                .rotateY((float) Math.toRadians(yawDeg))
                .rotateX((float) Math.toRadians(pitchDeg))
                .rotateZ((float) Math.toRadians(rollDeg));
        return this;
    }

    /** Yaw-only convenience. */
    public ModelInstance setYaw(float yawDeg) {
        // This replaces the whole orientation, so any pitch and roll set earlier are lost.
        orientation.identity().rotateY((float) Math.toRadians(yawDeg));
        return this;
    }

    public Quaternionf getOrientation() { return orientation; }

    /**
     * This sets the uniform factor in RenderOptions, not scaleAxis. The two multiply together.
     */
    public ModelInstance setScale(float s) {
        options.scale = s;
        return this;
    }

    public ModelInstance setScale(float x, float y, float z) {
        scaleAxis.set(x, y, z);
        return this;
    }

    public Vector3f getScaleAxis() { return scaleAxis; }

    /* -------- appearance (thin delegates to options() — see RenderOptions) -------- */

    public ModelInstance setColor(float r, float g, float b, float a) { options.color(r, g, b, a); return this; }
    public ModelInstance setColor(float r, float g, float b) { options.color(r, g, b); return this; }
    public ModelInstance setColor(int r, int g, int b, int a) { options.color(r, g, b, a); return this; }
    public ModelInstance setColor(int r, int g, int b) { options.color(r, g, b); return this; }
    public ModelInstance setColorArgb(int argb) { options.colorArgb(argb); return this; }
    public ModelInstance setColorRgb(int rgb) { options.colorRgb(rgb); return this; }
    public ModelInstance clearColor() { options.clearColor(); return this; }

    public ModelInstance setAlpha(float a) { options.alpha = a; return this; }

    public ModelInstance setShader(Supplier<ShaderInstance> shader) { options.shader(shader); return this; }
    public ModelInstance setShaderSetup(Consumer<ShaderInstance> setup) { options.shaderSetup(setup); return this; }
    public ModelInstance clearShader() { options.clearShader(); return this; }

    /* -------- rendering -------- */

    /** Convenience overload — renders without a {@link RenderContext}, using the
     *  {@link FrameClock} delta. */
    public void render(PoseStack poseStack) {
        render(poseStack, (RenderContext) null);
    }

    /** Animates this instance for {@code ctx.deltaSeconds} (or the {@link FrameClock} delta when
     *  {@code ctx} is null), updates the collider if present and renders via {@link BakedModelRenderer}. */
    public void render(PoseStack poseStack, RenderContext ctx) {
        // The animation is advanced before the draw, so the draw uses this frame's state.
        tickAnimation(ctx != null ? ctx.deltaSeconds : FrameClock.deltaSeconds());
        if (collider != null) collider.update();
        BakedModelRenderer.render(this, poseStack, ctx);
    }

    /* -------- float color (0..1, clamped) -------- */

    public void render(PoseStack poseStack, float r, float g, float b, float a) {
        render(poseStack, (RenderContext) null, r, g, b, a);
    }

    public void render(PoseStack poseStack, RenderContext ctx, float r, float g, float b, float a) {
        renderOnce(poseStack, ctx, clamp01(r), clamp01(g), clamp01(b), clamp01(a), null, false);
    }

    /* -------- integer color (0..255) -------- */

    public void render(PoseStack poseStack, int r, int g, int b, int a) {
        render(poseStack, (RenderContext) null, r, g, b, a);
    }

    public void render(PoseStack poseStack, RenderContext ctx, int r, int g, int b, int a) {
        // The integer inputs are only divided, not clamped, so callers must pass 0..255. A value
        // of 510 would become 2.0.
        renderOnce(poseStack, ctx, r / 255f, g / 255f, b / 255f, a / 255f, null, false);
    }

    /* -------- ARGB int -------- */

    public void renderArgb(PoseStack poseStack, int argb) {
        renderArgb(poseStack, (RenderContext) null, argb);
    }

    public void renderArgb(PoseStack poseStack, RenderContext ctx, int argb) {
        // (argb >>> 24) takes alpha without sign extension. For example, 0x80FF0000 gives a=128,
        // r=255, g=0, b=0, which becomes 0.502, 1, 0, 0.
        render(poseStack, ctx, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    /* -------- custom shader -------- */

    public void render(PoseStack poseStack, Supplier<ShaderInstance> shader) {
        render(poseStack, (RenderContext) null, shader);
    }

    /**
     * The current tint is passed through unchanged, so only the shader differs for this call.
     */
    public void render(PoseStack poseStack, RenderContext ctx, Supplier<ShaderInstance> shader) {
        // Applies the shader override for this call even when it is null.
        renderOnce(poseStack, ctx, options.tintR, options.tintG, options.tintB, options.tintA, shader, true);
    }

    /* -------- custom shader + tint -------- */

    public void render(PoseStack poseStack, Supplier<ShaderInstance> shader,
                       float r, float g, float b, float a) {
        render(poseStack, (RenderContext) null, shader, r, g, b, a);
    }

    public void render(PoseStack poseStack, RenderContext ctx, Supplier<ShaderInstance> shader,
                       float r, float g, float b, float a) {
        renderOnce(poseStack, ctx, clamp01(r), clamp01(g), clamp01(b), clamp01(a), shader, true);
    }

    /* -------- custom shader + integer color (0..255) -------- */

    public void render(PoseStack poseStack, Supplier<ShaderInstance> shader,
                       int r, int g, int b, int a) {
        render(poseStack, (RenderContext) null, shader, r, g, b, a);
    }

    public void render(PoseStack poseStack, RenderContext ctx, Supplier<ShaderInstance> shader,
                       int r, int g, int b, int a) {
        renderOnce(poseStack, ctx, r / 255f, g / 255f, b / 255f, a / 255f, shader, true);
    }

    /* -------- custom shader + ARGB int -------- */

    public void renderArgb(PoseStack poseStack, Supplier<ShaderInstance> shader, int argb) {
        renderArgb(poseStack, (RenderContext) null, shader, argb);
    }

    public void renderArgb(PoseStack poseStack, RenderContext ctx, Supplier<ShaderInstance> shader, int argb) {
        render(poseStack, ctx, shader, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    /* ---- scoped option tweaks ---- */

    /**
     * Render with {@code tweak} applied to this instance's {@link RenderOptions}, then restore
     * the options as they were before the call. A null {@code tweak} just renders.
     */
    public void renderWith(PoseStack poseStack, Consumer<RenderOptions> tweak) {
        renderWith(poseStack, null, tweak);
    }

    /** {@link #renderWith(PoseStack, Consumer)} with an explicit {@link RenderContext}
     *  (routes through {@link #render(PoseStack, RenderContext)}). */
    public void renderWith(PoseStack poseStack, RenderContext ctx, Consumer<RenderOptions> tweak) {
        if (tweak == null) { render(poseStack, ctx); return; }
        // optionsBackup is this instance's only saved copy. A renderWith on the same instance
        // nested inside tweak or inside rendering would overwrite it, so calls must not nest.
        optionsBackup.copyFrom(options);
        try {
            tweak.accept(options);
            render(poseStack, ctx);
        } finally {
            // Everything copyFrom covers is restored, including scale, color, shader and anchor.
            // Changes the tweak makes to this instance's own scaleAxis or orientation persist.
            options.copyFrom(optionsBackup);
        }
    }

    /* -------- buffered rendering -------- */

    /** Emits into a {@link MultiBufferSource}. With {@code RenderOptions.space != POSE} it first calls
     *  {@code options().attached()}. */
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // options.attached() is called only when space is not POSE.
        if (options.space != RenderOptions.Space.POSE) {
            options.attached();
        }
        // Unlike render(PoseStack, RenderContext), this path never calls collider.update().
        tickAnimation(FrameClock.deltaSeconds());
        BakedModelRenderer.renderBuffered(this, poseStack, buffers, packedLight, packedOverlay);
    }

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        render(poseStack, buffers, packedLight, OverlayTexture.f_118083_);
    }

    /* -------- buffered: float color (0..1, clamped) -------- */

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay,
                       float r, float g, float b, float a) {
        renderBufferedOnce(poseStack, buffers, packedLight, packedOverlay,
                clamp01(r), clamp01(g), clamp01(b), clamp01(a));
    }

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       float r, float g, float b, float a) {
        render(poseStack, buffers, packedLight, OverlayTexture.f_118083_, r, g, b, a);
    }

    /* -------- buffered: integer color (0..255) -------- */

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay,
                       int r, int g, int b, int a) {
        renderBufferedOnce(poseStack, buffers, packedLight, packedOverlay,
                r / 255f, g / 255f, b / 255f, a / 255f);
    }

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       int r, int g, int b, int a) {
        render(poseStack, buffers, packedLight, OverlayTexture.f_118083_, r, g, b, a);
    }

    /* -------- buffered: ARGB int -------- */

    public void renderArgb(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay, int argb) {
        render(poseStack, buffers, packedLight, packedOverlay,
                (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    public void renderArgb(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int argb) {
        renderArgb(poseStack, buffers, packedLight, OverlayTexture.f_118083_, argb);
    }

    /* -------- one-call helpers (set the given tint and shader, render, then restore the previous
     * tint and shader) — the tinted overloads above route through these. -------- */

    private void renderOnce(PoseStack poseStack, RenderContext ctx, float r, float g, float b, float a,
                             Supplier<ShaderInstance> shader, boolean applyShader) {
        // The tint and shader are saved before the try, so the finally block puts back exactly
        // what was there, even if rendering throws. The shader is restored even when applyShader
        // is false; it was not changed then, so it keeps its value.
        float prevR = options.tintR;
        float prevG = options.tintG;
        float prevB = options.tintB;
        float prevA = options.tintA;
        Supplier<ShaderInstance> prevShader =
                options.shaderOverride;
        try {
            options.tintR = r;
            options.tintG = g;
            options.tintB = b;
            options.tintA = a;
            if (applyShader) {
                options.shaderOverride = shader;
            }
            render(poseStack, ctx);
        } finally {
            options.tintR = prevR;
            options.tintG = prevG;
            options.tintB = prevB;
            options.tintA = prevA;
            options.shaderOverride = prevShader;
        }
    }

    /**
     * Only the tint is swapped here; the shader override is left as it is.
     */
    private void renderBufferedOnce(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay,
                                     float r, float g, float b, float a) {
        float prevR = options.tintR;
        float prevG = options.tintG;
        float prevB = options.tintB;
        float prevA = options.tintA;
        try {
            options.tintR = r;
            options.tintG = g;
            options.tintB = b;
            options.tintA = a;
            render(poseStack, buffers, packedLight, packedOverlay);
        } finally {
            options.tintR = prevR;
            options.tintG = prevG;
            options.tintB = prevB;
            options.tintA = prevA;
        }
    }

    private static float clamp01(float v) {
        // A NaN input passes through as NaN, because v < 0f is false and Math.min returns NaN.
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    /** Advance the animation at most once per {@link FrameClock} frame; when the frame id
     *  is -1, every call advances. */
    public void tickAnimation(float deltaSeconds) {
        // The first call always advances because lastAnimatedFrame starts at Integer.MIN_VALUE.
        // After that, repeated renders in one frame (renderWith, the tinted overloads, several
        // passes) advance the animation only once, so it does not run faster when drawn twice. A
        // frame id of -1 turns this de-duplication off.
        int frame = FrameClock.frameId();
        if (frame != -1) {
            if (frame == lastAnimatedFrame) return;
            lastAnimatedFrame = frame;
        }
        animation.update(deltaSeconds);
    }

    /** Effective anchor: AUTO → CENTER for POSE space, ORIGIN otherwise. */
    private RenderOptions.Anchor resolvedAnchor() {
        // An explicit anchor always wins. AUTO resolves to CENTER in POSE space and to ORIGIN
        // otherwise.
        if (options.anchor != RenderOptions.Anchor.AUTO) return options.anchor;
        return options.space == RenderOptions.Space.POSE
                ? RenderOptions.Anchor.CENTER : RenderOptions.Anchor.ORIGIN;
    }

    /** Uniform multiplier: the options' scale times the fit factor when a fit size is set. */
    private float uniformScale() {
        float s = options.scale;
        // A fitSize of zero or less means no fitting. With scale 2 and fitScale returning 0.5, the
        // uniform factor is 1.
        if (options.fitSize > 0f) s *= baked.fitScale(options.fitSize);
        return s;
    }

    /** Anchor translate shared by every composer: moves the resolved anchor point to the origin. */
    private void applyAnchor(Matrix4f dest) {
        RenderOptions.Anchor a = resolvedAnchor();
        if (a == RenderOptions.Anchor.ORIGIN) return;
        baked.anchorOffset(a, anchorScratch);
        // The offset is negated so that the resolved anchor point lands on the origin.
        dest.translate(-anchorScratch.x, -anchorScratch.y, -anchorScratch.z);
    }

    /** World matrix for a camera translate: {@code T(pos - camera) * R * S * anchor}.
     *  {@code camX/Y/Z} is the camera position. */
    void composeWorldMatrix(Matrix4f dest, double camX, double camY, double camZ) {
        float s = uniformScale();
        // In the post-multiplied chain, vertices get the anchor translate first, then the scale,
        // rotation and translate. The anchor offset is therefore in unscaled model units: an
        // offset of (0,1,0) at scale 2 lowers the model by 2 world units.
        dest.identity()
                .translate((float) (position.x - camX), (float) (position.y - camY), (float) (position.z - camZ))
                .rotate(orientation)
                .scale(scaleAxis.x * s, scaleAxis.y * s, scaleAxis.z * s);
        applyAnchor(dest);
    }

    /** Local transform {@code T(pos) * R * S * anchor}, with no camera subtract. */
    void composeLocalMatrix(Matrix4f dest) {
        float s = uniformScale();
        dest.identity()
                .translate(position.x, position.y, position.z)
                .rotate(orientation)
                .scale(scaleAxis.x * s, scaleAxis.y * s, scaleAxis.z * s);
        applyAnchor(dest);
    }

    /** Transform for culling — same matrix as {@link #composeLocalMatrix}. */
    void composeCullMatrix(Matrix4f dest) {
        composeLocalMatrix(dest);
    }

    /* -------- query surface -------- */

    /** True when the collider hides {@code partName}; false when no collider exists. */
    public boolean isRenderSuppressed(String partName) {
        // Without a collider, no part is ever suppressed.
        return collider != null && collider.isPartHidden(partName);
    }
}
