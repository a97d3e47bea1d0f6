// Stand-in for net.minecraft.client.renderer.texture.TextureManager: textures by location. Unknown locations load
// as PNG resources; one that fails to load gets the game's missing texture (magenta and black checks).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {

    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;
    @Nullable
    private DynamicTexture missing;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** register: loads the texture; one that fails to load is replaced by the missing texture. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(resourceManager);
        } catch (IOException e) {
            texture = missingTexture();
        }
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) safeClose(old);
    }

    /** register a dynamic texture under minecraft:dynamic/prefix_n, n counting per prefix from 1 */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixRegister.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("dynamic/" + prefix + "_" + n);
        m_118495_(location, texture);
        return location;
    }

    /** getTexture: loads an unregistered location as a PNG resource. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new AbstractTexture() {
                @Override
                public void m_6704_(ResourceManager manager) throws IOException {
                    Resource resource = manager.m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
                    try (InputStream in = resource.m_215507_(); NativeImage image = NativeImage.m_85058_(in)) {
                        DynamicTexture.upload(m_117963_(), image);
                    }
                }
            };
            m_118495_(location, texture);
            texture = byPath.get(location);
        }
        return texture;
    }

    /** release: drops and closes the texture and frees its GL id. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) safeClose(texture);
    }

    private void safeClose(AbstractTexture texture) {
        if (texture == missing) return;
        texture.close();
        texture.m_117964_();
    }

    private DynamicTexture missingTexture() {
        if (missing == null) {
            NativeImage image = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) image.m_84988_(x, y, y < 8 ^ x < 8 ? 0xFFF800F8 : 0xFF000000);
            }
            missing = new DynamicTexture(image);
        }
        return missing;
    }
}
