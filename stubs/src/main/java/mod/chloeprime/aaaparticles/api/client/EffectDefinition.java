// Stand-in for AAA Particles' EffectDefinition, a loaded effect and the emitters it plays. Here all
// definitions share one manager, so one draw covers every effect's emitters, and an emitter is a
// screen rectangle of one colour.
package mod.chloeprime.aaaparticles.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.resources.ResourceLocation;

public class EffectDefinition {
    private static final EffekseerManager MANAGER = new EffekseerManager();
    private final ResourceLocation id;
    private final List<ParticleEmitter> emitters = new ArrayList<>();

    EffectDefinition(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public EffekseerManager getManager(ParticleEmitter.Type type) {
        return MANAGER;
    }

    /** Stand-in for play(Type): the emitter is a screen rectangle of one RGBA colour. */
    public ParticleEmitter play(ParticleEmitter.Type type, int x, int y, int width, int height, int rgba) {
        ParticleEmitter emitter = getManager(type).createParticle(type, x, y, width, height, rgba);
        emitters.add(emitter);
        return emitter;
    }

    public Stream<ParticleEmitter> emitters() {
        return emitters.stream();
    }

    public Stream<ParticleEmitter> emitters(ParticleEmitter.Type type) {
        return emitters.stream().filter(emitter -> emitter.type == type);
    }
}
