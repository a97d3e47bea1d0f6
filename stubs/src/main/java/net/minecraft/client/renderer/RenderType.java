// Stand-in for net.minecraft.client.renderer.RenderType: a named vertex format and mode with setup and clear state
// actions; the launcher records which type's state is set up when a draw happens.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.main.Main;

public abstract class RenderType {

    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES,
            256, false, false, () -> {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.enableCull();
            }) {
    };

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** lines: the debug line type (translucent, no culling). */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** setupRenderState */
    public void m_110185_() {
        setupState.run();
        Main.renderTypeState(this);
    }

    /** clearRenderState */
    public void m_110188_() {
        clearState.run();
        Main.renderTypeState(null);
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    @Override
    public String toString() {
        return name;
    }
}
