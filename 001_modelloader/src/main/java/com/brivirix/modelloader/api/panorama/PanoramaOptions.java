package com.brivirix.modelloader.api.panorama;

/**
 * Fluent <b>runtime</b> render state for a panorama instance — effects and rotation.
 * This is <em>not</em> load-time options (use {@link PanoramaLoadOptions} for that).
 *
 * <pre>
 * options.brightness(0.3f).spin(15).yaw(90).blend(true);
 * </pre>
 *
 * <p>Angles are in degrees. All mutators return {@code this} for chaining. Defaults are
 * brightness 1, white tint, full alpha and no rotation.
 */
public final class PanoramaOptions {

    /**
     * Through the mutator, brightness is never below 0; tint and angles have no such bound.
     */
    private float brightness = 1f;
    private float tintR = 1f, tintG = 1f, tintB = 1f;
    private float alpha = 1f;
    /** Yaw in degrees. */
    private float yaw = 0f;
    /** Pitch in degrees. */
    private float pitch = 0f;
    /** Roll in degrees. */
    private float roll = 0f;
    /** Spin in degrees per second. */
    private float spin = 0f;
    /** Radius, at least 1. */
    private float radius = 100f;
    private boolean blend = false;
    /** Mirror horizontally. */
    private boolean flipHorizontal = false;
    /**
     * Depth write and depth test both default off.
     */
    private boolean depthWrite = false;
    private boolean depthTest = false;

    // --- fluent mutators (return this) -----------------------------------

    public PanoramaOptions brightness(float v) { this.brightness = Math.max(0f, v); return this; }
    /**
     * Tint is not clamped; components above 1 or below 0 are stored unchanged.
     */
    public PanoramaOptions tint(float r, float g, float b) { tintR = r; tintG = g; tintB = b; return this; }
    /**
     * Alpha clamped to [0,1]; e.g. 1.5 becomes 1 and -0.2 becomes 0.
     */
    public PanoramaOptions alpha(float a) { this.alpha = Math.min(1f, Math.max(0f, a)); return this; }
    /**
     * Angles are stored as given, not wrapped; 450 stays 450.
     */
    public PanoramaOptions yaw(float deg) { this.yaw = deg; return this; }
    public PanoramaOptions pitch(float deg) { this.pitch = deg; return this; }
    public PanoramaOptions roll(float deg) { this.roll = deg; return this; }
    /**
     * May be negative and is not clamped.
     */
    public PanoramaOptions spin(float degPerSecond) { this.spin = degPerSecond; return this; }
    /**
     * Values below 1 become 1, matching the field's documented minimum.
     */
    public PanoramaOptions radius(float r) { this.radius = Math.max(1f, r); return this; }
    public PanoramaOptions blend(boolean v) { this.blend = v; return this; }
    public PanoramaOptions depthWrite(boolean v) { this.depthWrite = v; return this; }
    public PanoramaOptions depthTest(boolean v) { this.depthTest = v; return this; }
    public PanoramaOptions flipHorizontal(boolean v) { this.flipHorizontal = v; return this; }

    // --- read-only state -------------------------------------------------

    public float brightness() { return brightness; }
    public float tintR() { return tintR; }
    public float tintG() { return tintG; }
    public float tintB() { return tintB; }
    public float alpha() { return alpha; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public float roll() { return roll; }
    public float spin() { return spin; }
    public float radius() { return radius; }
    public boolean blend() { return blend; }
    public boolean depthWrite() { return depthWrite; }
    public boolean depthTest() { return depthTest; }
    public boolean flipHorizontal() { return flipHorizontal; }
}
