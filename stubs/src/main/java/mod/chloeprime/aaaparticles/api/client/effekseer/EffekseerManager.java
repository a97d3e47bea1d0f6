// Stand-in for AAA Particles' EffekseerManager, the wrapper of Effekseer's native manager. Here its
// emitters are the stand-in core's rectangles.
package mod.chloeprime.aaaparticles.api.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;

public class EffekseerManager {
    private final EffekseerManagerCore impl = new EffekseerManagerCore();

    /** Stand-in for createParticle(EffekseerEffect, Type): the emitter is a rectangle of one RGBA colour. */
    public ParticleEmitter createParticle(ParticleEmitter.Type type, int x, int y, int width, int height, int rgba) {
        ParticleEmitter emitter = new ParticleEmitter(impl.Play(x, y, width, height, rgba), this, type);
        impl.SetVisibility(emitter.handle, emitter::isVisible);
        return emitter;
    }

    public void draw() {
        impl.DrawBack();
        impl.DrawFront();
    }

    public final EffekseerManagerCore getImpl() {
        return impl;
    }
}
