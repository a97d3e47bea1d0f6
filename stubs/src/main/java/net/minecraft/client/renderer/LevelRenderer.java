// Stand-in for net.minecraft.client.renderer.LevelRenderer: packed light lookup and line boxes; no particles target,
// as in Fast and Fancy graphics.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class LevelRenderer {

    /** The box's 12 edges as corner pairs (bit 0 = max x, bit 1 = max y, bit 2 = max z) and each edge's normal, in
     *  the game's order. */
    private static final int[][] EDGES = {
            {0, 1, 1, 0, 0}, {0, 2, 0, 1, 0}, {0, 4, 0, 0, 1}, {1, 3, 0, 1, 0}, {3, 2, -1, 0, 0}, {2, 6, 0, 0, 1},
            {6, 4, 0, -1, 0}, {4, 5, 1, 0, 0}, {5, 1, 0, 0, -1}, {6, 7, 1, 0, 0}, {5, 7, 0, 1, 0}, {3, 7, 0, 0, 1}};

    /** getParticlesTarget: only Fabulous graphics has one. */
    @Nullable
    public RenderTarget m_109830_() {
        return null;
    }

    /** getLightColor: sky light << 20 | block light << 4 */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return level.m_45517_(LightLayer.SKY, pos) << 20 | level.m_45517_(LightLayer.BLOCK, pos) << 4;
    }

    /** renderLineBox: the box's 12 edges as 24 line vertices. */
    public static void m_109608_(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ, float r, float g, float b, float a) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (int[] e : EDGES) {
            for (int i = 0; i < 2; i++) {
                int c = e[i];
                consumer.m_252986_(pose, (float) ((c & 1) != 0 ? maxX : minX), (float) ((c & 2) != 0 ? maxY : minY),
                                (float) ((c & 4) != 0 ? maxZ : minZ))
                        .m_85950_(r, g, b, a)
                        .m_252939_(normal, e[2], e[3], e[4])
                        .m_5752_();
            }
        }
    }
}
