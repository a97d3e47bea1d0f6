// Stand-in for AAA Particles' ParticleEmitter, the wrapper of a native emitter handle. Here the
// handle names a rectangle instance of the stand-in EffekseerManagerCore.
package mod.chloeprime.aaaparticles.api.client.effekseer;

public class ParticleEmitter {
    public enum Type {
        WORLD
    }

    public final int handle;
    public final Type type;
    private final EffekseerManager manager;
    public boolean isVisible = true;
    private boolean isValid = true;

    protected ParticleEmitter(int handle, EffekseerManager manager, Type type) {
        this.handle = handle;
        this.manager = manager;
        this.type = type;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void stop() {
        if (isValid) {
            isValid = false;
            manager.getImpl().Stop(handle);
        }
    }

    public boolean exists() {
        return isValid && manager.getImpl().Exists(handle);
    }
}
