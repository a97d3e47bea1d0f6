// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget: a real GL framebuffer with an RGBA8 colour texture and,
// when asked, a depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {

    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    /** viewWidth */
    public int f_83917_;
    /** viewHeight */
    public int f_83918_;
    /** frameBufferId */
    public int f_83920_ = -1;
    private final boolean useDepth;
    private int colorTextureId = -1;
    private int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** resize */
    public void m_83941_(int width, int height, boolean onOsx) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> resize(width, height, onOsx));
        } else {
            resize(width, height, onOsx);
        }
    }

    private void resize(int width, int height, boolean onOsx) {
        RenderSystem.assertOnRenderThread();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        if (f_83920_ >= 0) m_83930_();
        createBuffers(width, height, onOsx);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private void createBuffers(int width, int height, boolean onOsx) {
        f_83917_ = f_83915_ = width;
        f_83918_ = f_83916_ = height;
        f_83920_ = GL30.glGenFramebuffers();
        colorTextureId = GL11.glGenTextures();
        if (useDepth) {
            depthBufferId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthBufferId);
            // The game also sets GL_TEXTURE_COMPARE_MODE to 0 on the depth texture; a new GL
            // texture already has compare mode GL_NONE, so the result is the same.
            texParameters(GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0, GL11.GL_DEPTH_COMPONENT,
                    GL11.GL_FLOAT, (ByteBuffer) null);
        }
        m_83936_(GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                (ByteBuffer) null);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new RuntimeException("glCheckFramebufferStatus returned " + status);
        m_83954_(onOsx);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    private static void texParameters(int filter) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    /** setFilterMode */
    public void m_83936_(int mode) {
        RenderSystem.assertOnRenderThread();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
        // Unlike the game's setFilterMode, which sets only the min and mag filters, this also
        // resets wrapping to clamp-to-edge; createBuffers needs that wrapping anyway, so the
        // outcome matches.
        texParameters(mode);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /** clear: colour (and depth) of this target; leaves no framebuffer bound. */
    public void m_83954_(boolean onOsx) {
        RenderSystem.assertOnRenderThread();
        m_83947_(true);
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (useDepth) {
            GL11.glClearDepth(1.0);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        GL11.glClear(mask);
        m_83970_();
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> bindWrite(setViewport));
        } else {
            bindWrite(setViewport);
        }
    }

    private void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) GL11.glViewport(0, 0, f_83917_, f_83918_);
    }

    /** unbindWrite */
    public void m_83970_() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0));
        } else {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        }
    }

    /** copyDepthFrom: blits the other target's depth into this one. */
    public void m_83945_(RenderTarget other) {
        RenderSystem.assertOnRenderThread();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, f_83920_);
        GL30.glBlitFramebuffer(0, 0, other.f_83915_, other.f_83916_, 0, 0, f_83915_, f_83916_, GL11.GL_DEPTH_BUFFER_BIT,
                GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** destroyBuffers */
    public void m_83930_() {
        RenderSystem.assertOnRenderThread();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (depthBufferId > -1) {
            GL11.glDeleteTextures(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            GL11.glDeleteTextures(colorTextureId);
            colorTextureId = -1;
        }
        if (f_83920_ > -1) {
            GL30.glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
    }

    /** getColorTextureId */
    public int m_83975_() {
        return colorTextureId;
    }
}
