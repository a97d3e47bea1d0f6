package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;

/**
 * Draws one target's colour over another's with the fullscreen pass.
 */
public final class AAAEffectCompositor {
    private static final String FRAGMENT_SHADER = """
            #version 330 core
            uniform sampler2D source;
            in vec2 uv;
            out vec4 color;
            void main() {
                color = texelFetch(source, ivec2(uv * vec2(textureSize(source, 0))), 0);
            }
            """;
    private static int program;

    private AAAEffectCompositor() {
    }

    /** Leaves destination bound for writing; the caller restores the GL state. */
    public static void composite(RenderTarget source, RenderTarget destination, Mode mode) {
        if (program == 0) {
            program = AAAEffectFullscreenPass.createProgram(FRAGMENT_SHADER, "source");
        }
        destination.m_83947_(true);
        AAAEffectFullscreenPass.draw(program, source.m_83975_());
    }

    public enum Mode {
        /** Source's colour, alpha included, replaces destination's, without blending. */
        REPLACE
    }
}
