// Test stand-in for Iris's API v0, which ShaderDetection reads by reflection: getInstance().getConfig()
// .areShadersEnabled() reports the static switch shadersOn (off unless a test turns it on).
package net.irisshaders.iris.api.v0;

public final class IrisApi {

    public static volatile boolean shadersOn;
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return new Config();
    }

    public static final class Config {
        public boolean areShadersEnabled() {
            return shadersOn;
        }
    }
}
