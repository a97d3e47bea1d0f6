package com.brivirix.modelloader.client.render;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Real-time source for animation motion.
 *
 * <p>Once driven through {@link #beginFrame()}, the clock measures frame deltas in
 * seconds against {@link System#nanoTime()}, clamped so a long pause cannot cause
 * a jump. Evaluation code reads {@link #deltaSeconds()} and never needs to know
 * how the host schedules its renders.
 */
@Mod.EventBusSubscriber(modid = "modelloader", value = Dist.CLIENT)
public final class FrameClock {

  /** Largest single-frame delta we will report (seconds). */
  public static final float MAX_DELTA = 0.25f;

  /**
   * 0 marks that no frame has been measured yet.
   */
  private static long lastNanos = 0L;
  private static float delta = 0f;
  private static int frameId = 0;
  private static boolean driven = false;

  private FrameClock() {}

  /** Starts a new frame: measures the delta since the previous one and bumps the frame id. */
  public static void beginFrame() {
    long now = System.nanoTime();
    // For example, 16,666,667 ns between frames gives about 0.0167 s.
    float d = lastNanos == 0L ? 0f : (now - lastNanos) / 1_000_000_000f;
    lastNanos = now;
    // A 2-second pause is reported as 0.25, and a backwards step as 0.
    delta = clamp(d);
    frameId++;
    driven = true;
  }

  /** Each rendered frame begins at the START phase of the render tick. */
  @SubscribeEvent
  public static void onRenderTick(TickEvent.RenderTickEvent event) {
    if (event.phase == TickEvent.Phase.START) beginFrame();
  }

  /** Seconds elapsed since the previous frame, clamped to {@link #MAX_DELTA}.
   *  The first {@link #beginFrame()} reports 0. */
  public static float deltaSeconds() {
    if (driven) return delta;
    // Not driven yet: derive a delta from the game's frame time (ticks to seconds).
    Minecraft mc = Minecraft.m_91087_();
    // For example, 0.5 ticks gives 0.025 s, with the same clamp applied.
    return mc == null ? 0f : clamp(mc.m_91297_() * 0.05f);
  }

  /** Monotonically increasing id, bumped each frame. -1 = not driven. */
  public static int frameId() { return driven ? frameId : -1; }

  public static boolean isDriven() { return driven; }

  private static float clamp(float d) {
    if (d < 0f) return 0f;
    return Math.min(d, MAX_DELTA);
  }
}
