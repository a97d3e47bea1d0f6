/*
 * Compiles programs that pair one shared vertex shader with a caller's fragment shader, and draws
 * one triangle covering the viewport with them. createProgram fixes once which texture unit each
 * named sampler reads, and draw binds textures to those units in the same order. draw also turns
 * off the state that would keep the triangle from overwriting every pixel. Both leave GL state
 * changed, so callers capture a RenderState beforehand and restore it afterwards.
 */
package com.lanvidex.vix.client.aaaeffect;

import static org.lwjgl.opengl.GL33C.*;

/**
 * The fullscreen triangle shared by the compositor and the scene difference, and the GL state that
 * passes and processors change.
 */
public final class AAAEffectFullscreenPass {
    // Texture units the passes sample from, one per sampler.
    private static final int TEXTURE_UNITS = 2;
    /**
     * Vertex ids 0, 1, 2 give uv (0,0), (2,0), (0,2) and positions (-1,-1), (3,-1), (-1,3): one
     * triangle whose part inside the viewport has uv running 0..1.
     */
    private static final String VERTEX_SHADER = """
            #version 330 core
            out vec2 uv;
            void main() {
                uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
            }
            """;
    /**
     * An empty vertex array made on the first draw; the shader reads no attributes, but a core
     * profile draw needs one bound.
     */
    private static int vertexArray;

    private AAAEffectFullscreenPass() {
    }

    /**
     * Links the shared vertex shader with fragmentSource, which reads uv (0..1 over the viewport).
     * Sampler i reads texture unit i.
     */
    static int createProgram(String fragmentSource, String... samplers) {
        int program = glCreateProgram();
        int vertex = compile(GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GL_FRAGMENT_SHADER, fragmentSource);
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glLinkProgram(program);
        // Deleting after the link only flags the shaders; they live on while attached to the
        // program.
        glDeleteShader(vertex);
        glDeleteShader(fragment);
        if (glGetProgrami(program, GL_LINK_STATUS) != GL_TRUE) {
            throw new IllegalStateException("AAA effect pass failed to link: " + glGetProgramInfoLog(program));
        }
        // glUniform1i writes to the current program, so it is bound first; it stays bound on
        // return.
        glUseProgram(program);
        for (int unit = 0; unit < samplers.length; unit++) {
            // A name the shader lacks gives location -1, which glUniform1i ignores.
            glUniform1i(glGetUniformLocation(program, samplers[unit]), unit);
        }
        return program;
    }

    /**
     * Draws the triangle over the bound framebuffer's viewport, replacing its colour (no blending,
     * depth, culling or scissor). Texture i goes to unit i. The caller restores the state.
     */
    static void draw(int program, int... textures) {
        if (vertexArray == 0) {
            vertexArray = glGenVertexArrays();
        }
        // Leaves the last unit used active; with no textures the active unit is untouched.
        for (int unit = 0; unit < textures.length; unit++) {
            glActiveTexture(GL_TEXTURE0 + unit);
            glBindTexture(GL_TEXTURE_2D, textures[unit]);
        }
        glUseProgram(program);
        glBindVertexArray(vertexArray);
        // Without these, blending, depth, culling or scissor could keep the triangle from
        // replacing some pixels.
        glDisable(GL_BLEND);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glDisable(GL_SCISSOR_TEST);
        // The depth buffer is left unwritten, while all four colour channels, alpha included, are
        // written.
        glDepthMask(false);
        glColorMask(true, true, true, true);
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) != GL_TRUE) {
            throw new IllegalStateException("AAA effect pass failed to compile: " + glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** GL state captured before a pass or a processor runs, and put back afterwards. */
    public static final class RenderState {
        /**
         * Field initializers run in order before the constructor body, so each glGet here reads
         * the state as the caller left it.
         */
        private final int drawFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        private final int readFramebuffer = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        private final int[] viewport = new int[4];
        private final int program = glGetInteger(GL_CURRENT_PROGRAM);
        private final int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
        /**
         * The binding of whichever unit was active, which may lie outside the two units saved per
         * unit.
         */
        private final int activeTextureBinding = glGetInteger(GL_TEXTURE_BINDING_2D);
        // The 2D bindings of the units the passes use.
        private final int[] unitBindings = new int[TEXTURE_UNITS];
        private final int vertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        private final boolean blend = glIsEnabled(GL_BLEND);
        private final int blendSrcRgb = glGetInteger(GL_BLEND_SRC_RGB);
        private final int blendDstRgb = glGetInteger(GL_BLEND_DST_RGB);
        private final int blendSrcAlpha = glGetInteger(GL_BLEND_SRC_ALPHA);
        private final int blendDstAlpha = glGetInteger(GL_BLEND_DST_ALPHA);
        private final boolean depthTest = glIsEnabled(GL_DEPTH_TEST);
        private final boolean depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
        private final boolean cullFace = glIsEnabled(GL_CULL_FACE);
        private final boolean scissorTest = glIsEnabled(GL_SCISSOR_TEST);
        // Booleans read as 0 or 1.
        private final int[] colorMask = new int[4];

        private RenderState() {
            glGetIntegerv(GL_VIEWPORT, viewport);
            glGetIntegerv(GL_COLOR_WRITEMASK, colorMask);
            // Selecting each unit to read its binding changes the active unit, so it is set back
            // after the loop.
            for (int unit = 0; unit < TEXTURE_UNITS; unit++) {
                glActiveTexture(GL_TEXTURE0 + unit);
                unitBindings[unit] = glGetInteger(GL_TEXTURE_BINDING_2D);
            }
            glActiveTexture(activeTexture);
        }

        public static RenderState capture() {
            return new RenderState();
        }

        public void restore() {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
            glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            glUseProgram(program);
            // Per-unit bindings go back first, then the captured active unit and its binding, so
            // the unit left active at the end is the captured one.
            for (int unit = 0; unit < TEXTURE_UNITS; unit++) {
                glActiveTexture(GL_TEXTURE0 + unit);
                glBindTexture(GL_TEXTURE_2D, unitBindings[unit]);
            }
            glActiveTexture(activeTexture);
            glBindTexture(GL_TEXTURE_2D, activeTextureBinding);
            glBindVertexArray(vertexArray);
            glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer);
            set(GL_BLEND, blend);
            // The blend function is put back even when blending was off, since a processor may
            // change it.
            glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            set(GL_DEPTH_TEST, depthTest);
            glDepthMask(depthMask);
            set(GL_CULL_FACE, cullFace);
            set(GL_SCISSOR_TEST, scissorTest);
            glColorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
        }

        private static void set(int capability, boolean enabled) {
            if (enabled) {
                glEnable(capability);
            } else {
                glDisable(capability);
            }
        }
    }
}
