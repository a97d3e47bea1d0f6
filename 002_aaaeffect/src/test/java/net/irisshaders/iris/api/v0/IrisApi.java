// Test stand-in for Oculus/Iris' v0 API: isShaderPackInUse reads a switch the tests flip.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    public static volatile boolean shaderPackInUse;
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }
}
