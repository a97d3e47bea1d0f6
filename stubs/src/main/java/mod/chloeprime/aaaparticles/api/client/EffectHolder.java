// Stand-in for AAA Particles' EffectHolder, the lazy holder of an effect. Here the effect is loaded
// when it is registered.
package mod.chloeprime.aaaparticles.api.client;

import java.util.Optional;

public final class EffectHolder {
    private final EffectDefinition definition;

    EffectHolder(EffectDefinition definition) {
        this.definition = definition;
    }

    public Optional<EffectDefinition> lazyGet() {
        return Optional.of(definition);
    }
}
