// Stand-in for Effekseer.swig.EffekseerManagerCore, the SWIG binding of Effekseer's native manager
// that AAA Particles ships. Here each played handle is a screen rectangle of one colour with a
// layer; DrawBack/DrawFront fill the existing, visible ones on a layer in the mask into the bound
// framebuffer (glScissor + glClear), restoring scissor state and clear colour.
package Effekseer.swig;

import static org.lwjgl.opengl.GL11C.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class EffekseerManagerCore {
    private final Map<Integer, Instance> instances = new LinkedHashMap<>();
    private int nextHandle;

    /** Stand-in for Play(EffekseerEffectCore): the instance is a rectangle of one RGBA colour. */
    public int Play(int x, int y, int width, int height, int rgba) {
        instances.put(nextHandle, new Instance(x, y, width, height, rgba));
        return nextHandle++;
    }

    public void Stop(int handle) {
        instances.remove(handle);
    }

    public boolean Exists(int handle) {
        return instances.containsKey(handle);
    }

    public void SetLayer(int handle, int layer) {
        Instance instance = instances.get(handle);
        if (instance != null) {
            instance.layer = layer;
        }
    }

    /** The stand-in's own link: the emitter's visibility, read at each draw. */
    public void SetVisibility(int handle, BooleanSupplier visible) {
        Instance instance = instances.get(handle);
        if (instance != null) {
            instance.visible = visible;
        }
    }

    public void DrawBack(int layerMask) {
        fill(layerMask);
    }

    public void DrawBack() {
        fill(-1);
    }

    // A rectangle has no back/front split: both passes fill it, and filling twice changes nothing.
    public void DrawFront(int layerMask) {
        fill(layerMask);
    }

    public void DrawFront() {
        fill(-1);
    }

    private void fill(int layerMask) {
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        int[] box = new int[4];
        float[] clear = new float[4];
        glGetIntegerv(GL_SCISSOR_BOX, box);
        glGetFloatv(GL_COLOR_CLEAR_VALUE, clear);
        glEnable(GL_SCISSOR_TEST);
        for (Instance instance : instances.values()) {
            if ((layerMask & 1 << instance.layer) != 0 && instance.visible.getAsBoolean()) {
                int c = instance.rgba;
                glScissor(instance.x, instance.y, instance.width, instance.height);
                glClearColor((c >>> 24) / 255F, (c >>> 16 & 255) / 255F, (c >>> 8 & 255) / 255F, (c & 255) / 255F);
                glClear(GL_COLOR_BUFFER_BIT);
            }
        }
        glScissor(box[0], box[1], box[2], box[3]);
        glClearColor(clear[0], clear[1], clear[2], clear[3]);
        if (!scissor) {
            glDisable(GL_SCISSOR_TEST);
        }
    }

    private static final class Instance {
        private final int x, y, width, height, rgba;
        private int layer;
        private BooleanSupplier visible = () -> true;

        private Instance(int x, int y, int width, int height, int rgba) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rgba = rgba;
        }
    }
}
