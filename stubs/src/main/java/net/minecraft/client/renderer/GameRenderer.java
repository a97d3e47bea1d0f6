// Stand-in for net.minecraft.client.renderer.GameRenderer: the main camera and the vanilla core shaders the
// project uses, created once when the client boots (null before).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.server.packs.resources.ResourceManager;

public class GameRenderer {

    @Nullable
    private static ShaderInstance positionTexShader;
    @Nullable
    private static ShaderInstance rendertypeEntitySolidShader;
    @Nullable
    private static ShaderInstance rendertypeEntityCutoutShader;
    @Nullable
    private static ShaderInstance rendertypeEntityTranslucentShader;

    private final Camera mainCamera = new Camera();

    /** Stand-in constructor: loads the core shaders from the client's resources. */
    public GameRenderer(ResourceManager resourceManager) {
        // These four shaders are created right in the constructor, and no other core shaders exist
        // here; the game loads its many core shaders when it reloads shaders, not when
        // GameRenderer is built.
        positionTexShader = new ShaderInstance(resourceManager, "position_tex", DefaultVertexFormat.f_85817_);
        rendertypeEntitySolidShader = new ShaderInstance(resourceManager, "rendertype_entity_solid", DefaultVertexFormat.f_85812_);
        rendertypeEntityCutoutShader = new ShaderInstance(resourceManager, "rendertype_entity_cutout", DefaultVertexFormat.f_85812_);
        rendertypeEntityTranslucentShader = new ShaderInstance(resourceManager, "rendertype_entity_translucent", DefaultVertexFormat.f_85812_);
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** getPositionTexShader */
    @Nullable
    public static ShaderInstance m_172817_() {
        return positionTexShader;
    }

    /** getRendertypeEntitySolidShader */
    @Nullable
    public static ShaderInstance m_172661_() {
        return rendertypeEntitySolidShader;
    }

    /** getRendertypeEntityCutoutShader */
    @Nullable
    public static ShaderInstance m_172664_() {
        return rendertypeEntityCutoutShader;
    }

    /** getRendertypeEntityTranslucentShader */
    @Nullable
    public static ShaderInstance m_172679_() {
        return rendertypeEntityTranslucentShader;
    }
}
