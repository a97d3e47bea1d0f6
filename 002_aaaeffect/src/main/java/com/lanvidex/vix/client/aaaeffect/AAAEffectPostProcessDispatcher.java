/*
 * Adds per-effect post-processing to Effekseer particle drawing, falling back to the caller's own
 * draw whenever it cannot apply. Callers bracket each draw with begin or beginBatch and end, which
 * set and clear a per-thread DrawState that draw reads. For each emitter that has a processor in
 * AAAEffectPostProcessRegistry, draw groups it, moves the group alone onto layer 30 and captures
 * the scene into two shared snapshot targets before and after drawing it. It then passes both
 * snapshots and their extracted difference to the processor. Emitters left over are drawn
 * afterwards on layer 0, and every emitter is put back on layer 0 even when a step throws.
 */
package com.lanvidex.vix.client.aaaeffect;

import static org.lwjgl.opengl.GL11.GL_LINEAR;

import com.lanvidex.vix.VIX;
import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static state; the snapshot targets and the failure set are shared by every draw.
 */
public final class AAAEffectPostProcessDispatcher {
    /**
     * Effekseer layers are selected by bit mask, so layer 0 gives mask 1 and layer 30 gives mask
     * 1073741824, both positive ints.
     */
    private static final int DEFAULT_EFFECT_LAYER = 0;
    private static final int DEFAULT_EFFECT_LAYER_MASK = 1 << DEFAULT_EFFECT_LAYER;
    private static final int POST_PROCESS_LAYER = 30;
    private static final int POST_PROCESS_LAYER_MASK = 1 << POST_PROCESS_LAYER;
    /**
     * Set by begin or beginBatch, read by draw and cleared by end; a draw on a thread with no
     * prior begin takes the plain original path.
     */
    private static final ThreadLocal<DrawState> ACTIVE_DRAW = new ThreadLocal<>();
    /**
     * Compared by identity. A processor that throws is skipped from then on, and logged only on
     * its first failure, until invalidateCaptureTarget clears this set. Synchronized because that
     * may run off the render thread, for example during a resource reload.
     */
    private static final Set<AAAEffectPostProcessor> FAILED_PROCESSORS =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Created lazily and resized in prepareSnapshotTargets; the two targets are always created and
     * destroyed together, so only this one is tested for null.
     */
    @Nullable
    private static RenderTarget sceneBeforeTarget;
    @Nullable
    private static RenderTarget sceneAfterTarget;
    /**
     * Volatile because invalidateCaptureTarget may set it from another thread;
     * prepareSnapshotTargets clears it after destroying the old targets.
     */
    private static volatile boolean captureInvalidated;

    private AAAEffectPostProcessDispatcher() {
    }

    public static void begin(
            EffectDefinition definition,
            ParticleEmitter.Type emitterType,
            float partialTick
    ) {
        ACTIVE_DRAW.set(new DrawState(definition, emitterType, partialTick));
    }

    /**
     * A null definition makes resolveDefinitions scan every registered effect instead of one.
     */
    public static void beginBatch(ParticleEmitter.Type emitterType, float partialTick) {
        ACTIVE_DRAW.set(new DrawState(null, emitterType, partialTick));
    }

    /**
     * Passes no active emitters, so only emitters found through the effect definitions are
     * considered.
     */
    public static void draw(EffekseerManager manager, DrawOperation original) {
        draw(manager, null, original);
    }

    public static void draw(
            EffekseerManager manager,
            @Nullable List<ParticleEmitter> activeEmitters,
            DrawOperation original
    ) {
        // With a shader-pack pipeline active, post-processing is skipped entirely and the caller's
        // draw runs unchanged.
        if (OculusShaderCompat.shouldUseShaderPackPipeline()) {
            drawOriginalSafely(manager, original);
            return;
        }

        DrawState state = ACTIVE_DRAW.get();
        // No begin was called on this thread, or nothing is routed, so there is nothing to split
        // out.
        if (state == null || !AAAEffectPostProcessRegistry.hasRoutes()) {
            drawOriginalSafely(manager, original);
            return;
        }

        // Maps each emitter to the first definition that lists it; a later definition listing the
        // same emitter is ignored because lookups are by identity.
        List<DefinitionSource> definitions = resolveDefinitions(state);
        List<ParticleEmitter> discoveredEmitters = new ArrayList<>();
        Map<ParticleEmitter, DefinitionSource> sources = new IdentityHashMap<>();
        for (DefinitionSource source : definitions) {
            source.definition.emitters(state.emitterType).forEach(emitter -> {
                if (!sources.containsKey(emitter)) {
                    sources.put(emitter, source);
                    discoveredEmitters.add(emitter);
                }
            });
        }
        // Emitters passed in by the caller that no definition lists stay in this list without a
        // source, so they are never grouped but are still drawn in the final layer-0 pass.
        List<ParticleEmitter> emitters = mergeEmitters(activeEmitters, discoveredEmitters);
        if (emitters.isEmpty()) {
            drawOriginalSafely(manager, original);
            return;
        }

        // Visibility is read once per emitter and reused by every later check, while exists() is
        // asked again each time.
        Map<ParticleEmitter, Boolean> visibility = new IdentityHashMap<>();
        List<ProcessorGroup> groups = new ArrayList<>();
        Map<AAAEffectPostProcessor, Map<Object, ProcessorGroup>> groupLookup = new IdentityHashMap<>();
        for (ParticleEmitter emitter : emitters) {
            boolean visible = emitter.isVisible();
            visibility.put(emitter, visible);
            if (!visible || !emitter.exists()) {
                continue;
            }
            DefinitionSource source = sources.get(emitter);
            if (source == null) {
                continue;
            }
            AAAEffectPostProcessor processor = AAAEffectPostProcessRegistry.find(source.effectId, emitter);
            if (processor == null || !processor.isEnabled() || FAILED_PROCESSORS.contains(processor)) {
                continue;
            }
            // The outer map is keyed by processor and the inner one by batch key, so the same
            // processor can hold several groups.
            Map<Object, ProcessorGroup> processorGroups = groupLookup.computeIfAbsent(
                    processor,
                    ignored -> new IdentityHashMap<>()
            );
            // Group per processor when it batches across definitions, otherwise per definition
            Object batchKey = processor.batchAcrossEffectDefinitions() ? processor : source.definition;
            // New groups are appended as they are created, so groups run in the order their first
            // emitter appears. A batched group keeps the first emitter's source: a processor with
            // emitters from definitions A then B gets one group whose context names A.
            ProcessorGroup group = processorGroups.computeIfAbsent(batchKey, ignored -> {
                ProcessorGroup created = new ProcessorGroup(processor, source);
                groups.add(created);
                return created;
            });
            group.emitters.add(emitter);
        }
        if (groups.isEmpty()) {
            drawOriginalSafely(manager, original);
            return;
        }

        // All snapshots and the final draw use this one target, chosen once per call.
        RenderTarget sceneTarget = resolveSceneTarget();
        // Captured once before any group runs and restored after each group and again when the
        // call ends.
        AAAEffectFullscreenPass.RenderState dispatchState = AAAEffectFullscreenPass.RenderState.capture();
        // Holds emitters already drawn by their group, so the final pass does not draw them a
        // second time.
        Set<ParticleEmitter> rendered = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (ProcessorGroup group : groups) {
                if (renderAndProcessGroup(
                        state,
                        manager,
                        sceneTarget,
                        emitters,
                        visibility,
                        group,
                        dispatchState
                )) {
                    rendered.addAll(group.emitters);
                }
            }

            restoreSceneState(dispatchState, sceneTarget);
            // The default-layer pass runs only if some visible, existing emitter was not drawn by
            // a group.
            if (hasOriginalRender(emitters, visibility, rendered)) {
                routeOriginalEmitters(manager, emitters, visibility, rendered);
                drawOriginalWithStateRestore(manager);
            }
        } finally {
            // Nested finally blocks put layers back even when drawing throws, and still restore
            // the captured state if SetLayer itself throws.
            try {
                restoreDefaultLayers(manager, emitters);
            } finally {
                dispatchState.restore();
            }
        }
    }

    public static void end() {
        ACTIVE_DRAW.remove();
    }

    /**
     * Also clears the failure set, so processors that threw get another try. The GL targets are
     * destroyed at once on the render thread and otherwise queued for it.
     */
    public static void invalidateCaptureTarget() {
        captureInvalidated = true;
        FAILED_PROCESSORS.clear();
        AAAEffectSceneDifference.invalidate();
        if (sceneBeforeTarget != null || sceneAfterTarget != null) {
            if (RenderSystem.isOnRenderThread()) {
                destroyCaptureTarget();
            } else {
                RenderSystem.recordRenderCall(AAAEffectPostProcessDispatcher::destroyCaptureTarget);
            }
        }
    }

    /**
     * Returns true once the group's emitters have been drawn into the scene target, even if the
     * processor later throws. It returns false when nothing was drawn, either because no emitter
     * is renderable or because a step failed before the draw.
     */
    private static boolean renderAndProcessGroup(
            DrawState state,
            EffekseerManager manager,
            RenderTarget sceneTarget,
            List<ParticleEmitter> emitters,
            Map<ParticleEmitter, Boolean> visibility,
            ProcessorGroup group,
            AAAEffectFullscreenPass.RenderState dispatchState
    ) {
        Set<ParticleEmitter> selected = Collections.newSetFromMap(new IdentityHashMap<>());
        selected.addAll(group.emitters);
        // Set only after the layer-30 draw, so a failure before it lets the caller leave these
        // emitters for the original pass.
        boolean originalRendered = false;
        try {
            if (!hasRenderableEmitter(group, visibility)) {
                return false;
            }

            // Snapshot the scene before and after drawing only this group's emitters
            routeIsolatedGroup(manager, emitters, selected);
            // Must come before the first copy, because the targets may be missing, invalidated, or
            // sized differently from the scene.
            prepareSnapshotTargets(sceneTarget);
            copyScene(sceneTarget, sceneBeforeTarget);
            // Rebinds the scene target after the copy so the layer-30 draw lands in it.
            restoreSceneState(dispatchState, sceneTarget);
            drawPostProcessLayerWithStateRestore(manager);
            originalRendered = true;
            copyScene(sceneTarget, sceneAfterTarget);
            // Puts this group back on layer 0 straight away; the next group's routeIsolatedGroup
            // reassigns every emitter anyway.
            restoreDefaultLayers(manager, group.emitters);
            RenderTarget isolatedTarget = AAAEffectSceneDifference.extract(sceneBeforeTarget, sceneAfterTarget);
            restoreSceneState(dispatchState, sceneTarget);
            AAAEffectPostProcessContext context = new AAAEffectPostProcessContext(
                    group.source.effectId,
                    group.source.definition,
                    state.emitterType,
                    state.partialTick,
                    sceneTarget,
                    List.copyOf(group.emitters)
            );
            // The inner catch covers only the processor, so a throwing processor is marked failed
            // and logged once, but the group still counts as drawn.
            try {
                AAAEffectFullscreenPass.RenderState processorState =
                        AAAEffectFullscreenPass.RenderState.capture();
                try {
                    group.processor.processScene(
                            context,
                            sceneBeforeTarget,
                            sceneAfterTarget,
                            isolatedTarget,
                            sceneTarget
                    );
                } finally {
                    processorState.restore();
                }
            } catch (RuntimeException exception) {
                if (FAILED_PROCESSORS.add(group.processor)) {
                    VIX.LOGGER.error(
                            "AAA effect post processor failed for {}",
                            group.source.effectId,
                            exception
                    );
                }
            }
            restoreSceneState(dispatchState, sceneTarget);
            return true;
        } catch (RuntimeException exception) {
            if (FAILED_PROCESSORS.add(group.processor)) {
                VIX.LOGGER.error(
                        "AAA effect post processor failed for {}",
                        group.source.effectId,
                        exception
                );
            }
            restoreSceneState(dispatchState, sceneTarget);
            return originalRendered;
        }
    }

    /**
     * Destroys stale targets when invalidated, then creates both if absent. If either f_83915_ or
     * f_83916_ differs from the scene target, it resizes both with m_83941_ and sets linear
     * filtering again.
     */
    private static void prepareSnapshotTargets(RenderTarget sceneTarget) {
        if (captureInvalidated) {
            destroyCaptureTarget();
        }
        captureInvalidated = false;
        if (sceneBeforeTarget == null) {
            sceneBeforeTarget = createSnapshotTarget(sceneTarget);
            sceneAfterTarget = createSnapshotTarget(sceneTarget);
        } else if (sceneBeforeTarget.f_83915_ != sceneTarget.f_83915_
                || sceneBeforeTarget.f_83916_ != sceneTarget.f_83916_) {
            sceneBeforeTarget.m_83941_(sceneTarget.f_83915_, sceneTarget.f_83916_, Minecraft.f_91002_);
            sceneAfterTarget.m_83941_(sceneTarget.f_83915_, sceneTarget.f_83916_, Minecraft.f_91002_);
            sceneBeforeTarget.m_83936_(GL_LINEAR);
            sceneAfterTarget.m_83936_(GL_LINEAR);
        }
    }

    /**
     * Built from the scene target's f_83915_ and f_83916_, with all four clear components set to
     * zero and linear filtering.
     */
    private static RenderTarget createSnapshotTarget(RenderTarget sceneTarget) {
        TextureTarget target = new TextureTarget(
                sceneTarget.f_83915_,
                sceneTarget.f_83916_,
                true,
                Minecraft.f_91002_
        );
        target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        target.m_83936_(GL_LINEAR);
        return target;
    }

    /**
     * Calls m_83945_ on the destination with the source, then composites the source over it in
     * REPLACE mode, so the destination holds the scene as it is now.
     */
    private static void copyScene(RenderTarget source, RenderTarget destination) {
        destination.m_83945_(source);
        AAAEffectCompositor.composite(
                source,
                destination,
                AAAEffectCompositor.Mode.REPLACE
        );
    }

    /**
     * Uses the target returned by m_109830_ when it is not null, otherwise m_91385_.
     */
    private static RenderTarget resolveSceneTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget particlesTarget = minecraft.f_91060_.m_109830_();
        return particlesTarget == null ? minecraft.m_91385_() : particlesTarget;
    }

    /**
     * Binds with m_83947_(false) and sets the viewport from the origin using the target's f_83915_
     * and f_83916_.
     */
    private static void bindSceneTarget(RenderTarget sceneTarget) {
        sceneTarget.m_83947_(false);
        RenderSystem.viewport(0, 0, sceneTarget.f_83915_, sceneTarget.f_83916_);
    }

    /**
     * State is restored first and the bind done after, so the scene target stays bound whatever
     * the captured state held.
     */
    private static void restoreSceneState(
            AAAEffectFullscreenPass.RenderState state,
            RenderTarget sceneTarget
    ) {
        state.restore();
        bindSceneTarget(sceneTarget);
    }

    /**
     * Restores render state even when the caller's draw throws; the exception still propagates.
     */
    private static void drawOriginalSafely(
            EffekseerManager manager,
            DrawOperation original
    ) {
        AAAEffectFullscreenPass.RenderState previousState =
                AAAEffectFullscreenPass.RenderState.capture();
        try {
            original.call(manager);
        } finally {
            previousState.restore();
        }
    }

    /**
     * Draws only layer 0, back pass then front pass, so emitters moved to layer 30 are left out.
     */
    private static void drawOriginalWithStateRestore(EffekseerManager manager) {
        AAAEffectFullscreenPass.RenderState previousState =
                AAAEffectFullscreenPass.RenderState.capture();
        try {
            manager.getImpl().DrawBack(DEFAULT_EFFECT_LAYER_MASK);
            manager.getImpl().DrawFront(DEFAULT_EFFECT_LAYER_MASK);
        } finally {
            previousState.restore();
        }
    }

    /**
     * Draws only the emitters currently moved to layer 30.
     */
    private static void drawPostProcessLayerWithStateRestore(EffekseerManager manager) {
        AAAEffectFullscreenPass.RenderState previousState =
                AAAEffectFullscreenPass.RenderState.capture();
        try {
            manager.getImpl().DrawBack(POST_PROCESS_LAYER_MASK);
            manager.getImpl().DrawFront(POST_PROCESS_LAYER_MASK);
        } finally {
            previousState.restore();
        }
    }

    // Moves the selected emitters onto the post-process layer, all others onto the default layer
    private static void routeIsolatedGroup(
            EffekseerManager manager,
            List<ParticleEmitter> emitters,
            Set<ParticleEmitter> selected
    ) {
        for (ParticleEmitter emitter : emitters) {
            manager.getImpl().SetLayer(
                    emitter.handle,
                    selected.contains(emitter) ? POST_PROCESS_LAYER : DEFAULT_EFFECT_LAYER
            );
        }
    }

    // Keeps only visible, not yet rendered emitters on the default layer
    private static void routeOriginalEmitters(
            EffekseerManager manager,
            List<ParticleEmitter> emitters,
            Map<ParticleEmitter, Boolean> visibility,
            Set<ParticleEmitter> rendered
    ) {
        for (ParticleEmitter emitter : emitters) {
            boolean renderOriginal = Boolean.TRUE.equals(visibility.get(emitter))
                    && emitter.exists()
                    && !rendered.contains(emitter);
            manager.getImpl().SetLayer(
                    emitter.handle,
                    renderOriginal ? DEFAULT_EFFECT_LAYER : POST_PROCESS_LAYER
            );
        }
    }

    /**
     * Runs on every exit from draw, so no emitter is left on layer 30 for later frames.
     */
    private static void restoreDefaultLayers(
            EffekseerManager manager,
            List<ParticleEmitter> emitters
    ) {
        for (ParticleEmitter emitter : emitters) {
            manager.getImpl().SetLayer(emitter.handle, DEFAULT_EFFECT_LAYER);
        }
    }

    /**
     * A group whose emitters all became invisible or gone is skipped without touching layers or
     * snapshots.
     */
    private static boolean hasRenderableEmitter(
            ProcessorGroup group,
            Map<ParticleEmitter, Boolean> visibility
    ) {
        for (ParticleEmitter emitter : group.emitters) {
            if (Boolean.TRUE.equals(visibility.get(emitter)) && emitter.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as routeOriginalEmitters; it avoids a layer-0 draw when every visible emitter was
     * already drawn by its group.
     */
    private static boolean hasOriginalRender(
            List<ParticleEmitter> emitters,
            Map<ParticleEmitter, Boolean> visibility,
            Set<ParticleEmitter> replacements
    ) {
        for (ParticleEmitter emitter : emitters) {
            if (Boolean.TRUE.equals(visibility.get(emitter))
                    && emitter.exists()
                    && !replacements.contains(emitter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps caller emitters first, then discovered ones, dropping nulls and identity duplicates.
     * For example, active [a, b] and discovered [b, c] give [a, b, c]; the capacity of four is
     * only an upper bound.
     */
    private static List<ParticleEmitter> mergeEmitters(
            @Nullable List<ParticleEmitter> activeEmitters,
            List<ParticleEmitter> discoveredEmitters
    ) {
        Set<ParticleEmitter> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        int expectedSize = discoveredEmitters.size()
                + (activeEmitters == null ? 0 : activeEmitters.size());
        List<ParticleEmitter> result = new ArrayList<>(expectedSize);
        if (activeEmitters != null) {
            for (ParticleEmitter emitter : activeEmitters) {
                if (emitter != null && unique.add(emitter)) {
                    result.add(emitter);
                }
            }
        }
        for (ParticleEmitter emitter : discoveredEmitters) {
            if (emitter != null && unique.add(emitter)) {
                result.add(emitter);
            }
        }
        return result;
    }

    /**
     * For a single definition, returns nothing unless emitter routes exist or that effect has its
     * own route. In batch mode it lists every registry entry whose lazyGet yields a definition,
     * keyed by the registry id.
     */
    private static List<DefinitionSource> resolveDefinitions(DrawState state) {
        if (state.definition != null) {
            ResourceLocation effectId = state.definition.getId();
            if (!AAAEffectPostProcessRegistry.hasEmitterRoutes()
                    && !AAAEffectPostProcessRegistry.hasEffectRoute(effectId)) {
                return List.of();
            }
            return List.of(new DefinitionSource(effectId, state.definition));
        }
        return EffectRegistry.entries().stream()
                .map(entry -> entry.getValue()
                        .lazyGet()
                        .map(definition -> new DefinitionSource(entry.getKey(), definition)))
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Frees each target with m_83930_ and clears the field, so a second call does nothing.
     */
    private static void destroyCaptureTarget() {
        if (sceneBeforeTarget != null) {
            sceneBeforeTarget.m_83930_();
            sceneBeforeTarget = null;
        }
        if (sceneAfterTarget != null) {
            sceneAfterTarget.m_83930_();
            sceneAfterTarget = null;
        }
    }

    /**
     * Wraps the caller's own draw, run unchanged whenever post-processing is not applied.
     */
    @FunctionalInterface
    public interface DrawOperation {
        void call(EffekseerManager manager);
    }

    /**
     * The definition is null for batch draws started by beginBatch.
     */
    private record DrawState(
            @Nullable EffectDefinition definition,
            ParticleEmitter.Type emitterType,
            float partialTick
    ) {
    }

    /**
     * Pairs a definition with the id used to look up its route and to label log messages.
     */
    private record DefinitionSource(
            ResourceLocation effectId,
            EffectDefinition definition
    ) {
    }

    /**
     * Emitters are added in merged-list order; the processor and source come from the first
     * emitter that created the group.
     */
    private static final class ProcessorGroup {
        private final AAAEffectPostProcessor processor;
        private final DefinitionSource source;
        private final List<ParticleEmitter> emitters = new ArrayList<>();

        private ProcessorGroup(AAAEffectPostProcessor processor, DefinitionSource source) {
            this.processor = processor;
            this.source = source;
        }
    }
}
