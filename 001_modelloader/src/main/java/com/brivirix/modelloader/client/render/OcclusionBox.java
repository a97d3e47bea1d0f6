/*
 * Draws an axis-aligned box as 36 vertices with its own small shader, for use inside an occlusion
 * query. drawBox builds the program, VAO and VBO through init on first use, maps the unit cube
 * onto the bounds through the MVP uniform, draws, then puts back the program, VAO and array-buffer
 * bindings it found. The GL names and scratch matrices are static and shared, so calls belong on
 * the thread that owns the GL context.
 */
package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.geom.AABB;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * 遮挡查询代理盒：以 mvp 为完整变换画包围盒的 6 个面（12 个三角形）。
 * 自带 position-only 着色器与 VAO/VBO，首次使用时创建；画完还原 program / VAO / array buffer 绑定。
 */
public final class OcclusionBox {

    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            uniform mat4 MVP;
            void main() { gl_Position = MVP * vec4(Position, 1.0); }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            out vec4 fragColor;
            void main() { fragColor = vec4(1.0); }
            """;

    // Unit cube [0,1]^3, counter-clockwise seen from outside; drawBox scales it onto the box.
    private static final float[] CUBE = {
            0,0,0, 0,1,0, 1,1,0,  0,0,0, 1,1,0, 1,0,0,  // -Z
            0,0,1, 1,0,1, 1,1,1,  0,0,1, 1,1,1, 0,1,1,  // +Z
            0,0,0, 0,0,1, 0,1,1,  0,0,0, 0,1,1, 0,1,0,  // -X
            1,0,0, 1,1,0, 1,1,1,  1,0,0, 1,1,1, 1,0,1,  // +X
            0,0,0, 1,0,0, 1,0,1,  0,0,0, 1,0,1, 0,0,1,  // -Y
            0,1,0, 0,1,1, 1,1,1,  0,1,0, 1,1,1, 1,1,0,  // +Y
    };

    /**
     * program 0 means not yet built; vao, vbo and mvpLocation mean something only once program is
     * set.
     */
    private static int program, mvpLocation, vao, vbo;
    /**
     * Scratch values overwritten by every drawBox call.
     */
    private static final Matrix4f BOX = new Matrix4f();
    private static final float[] MATRIX = new float[16];

    private OcclusionBox() {}

    /** 在调用方的查询内画盒；深度 / 颜色写入由调用方设置。 */
    public static void drawBox(Matrix4f mvp, AABB localBounds) {
        if (program == 0) init();
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        // The product is mvp × translate(min) × scale(size), so unit-cube corners land on the
        // bounds: with min (-1, 0, -1) and max (1, 2, 1), corner (1, 1, 1) goes to (1, 2, 1).
        BOX.set(mvp)
                .translate(localBounds.minX, localBounds.minY, localBounds.minZ)
                .scale(localBounds.maxX - localBounds.minX, localBounds.maxY - localBounds.minY,
                        localBounds.maxZ - localBounds.minZ);
        GL20.glUseProgram(program);
        GL20.glUniformMatrix4fv(mvpLocation, false, BOX.get(MATRIX));
        GL30.glBindVertexArray(vao);
        // 36 vertices are the 12 triangles of CUBE.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 36);

        // The array-buffer binding is not part of VAO state, so it is restored separately after
        // the VAO.
        GL30.glBindVertexArray(prevVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer);
        GL20.glUseProgram(prevProgram);
    }

    private static void init() {
        int vs = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, vs);
        GL20.glAttachShader(p, fs);
        GL20.glLinkProgram(p);
        // The linked program keeps its shaders, so they can be deleted straight away.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(p);
            GL20.glDeleteProgram(p);
            // OcclusionCuller turns culling off when this throws.
            throw new IllegalStateException("occlusion box program: " + log);
        }

        // Saved so building the VAO leaves the game's current bindings as they were.
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, CUBE, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Attribute 0 matches Position in the vertex shader: three tightly packed floats, 12 bytes
        // apart.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 12, 0L);
        GL30.glBindVertexArray(prevVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer);

        mvpLocation = GL20.glGetUniformLocation(p, "MVP");
        // Set last, so a failure above makes the next call try again.
        program = p;
    }

    private static int compile(int type, String source) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, source);
        GL20.glCompileShader(s);
        // A failed compile throws with the driver's log, after deleting the shader.
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(s);
            GL20.glDeleteShader(s);
            throw new IllegalStateException("occlusion box shader: " + log);
        }
        return s;
    }
}
