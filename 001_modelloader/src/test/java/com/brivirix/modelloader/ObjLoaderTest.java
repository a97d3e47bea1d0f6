/*
 * Feeds OBJ text straight into ObjLoader.load, without running frames or going through the API.
 * The LoaderContext serves sibling files from the FILES map and reports SRC as the base location.
 * The tests cover every face syntax, negative indices, fanning a quad into triangles, how o, g and
 * usemtl split nodes and meshes, how MTL values map onto Material fields, and the errors raised
 * for malformed lines.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.geom.Vertex;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.api.model.ModelMesh;
import com.brivirix.modelloader.api.model.ModelNode;
import com.brivirix.modelloader.loader.LoaderContext;
import com.brivirix.modelloader.loader.ModelLoadException;
import com.brivirix.modelloader.loader.obj.ObjLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** OBJ face forms, grouping, materials and errors, driven through ObjLoader with text. */
class ObjLoaderTest {

    static final ResourceLocation SRC = new ResourceLocation("mltest_a", "models/t.obj");
    /**
     * m.mtl defines one material named red. bad.mtl has a non-numeric Kd value. Any other name,
     * such as none.mtl, gets an empty Optional from openSibling.
     */
    static final Map<String, String> FILES = Map.of(
            "m.mtl", "newmtl red\nKd 1 0 0\nTr 0.25\nKe 0 0.5 0\n",
            "bad.mtl", "newmtl red\nKd 1 q 0\n");
    static final String TRI = "v 0 0 0\nv 1 0 0\nv 0 1 0\n";

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    static Model load(String obj) throws Exception {
        return new ObjLoader().load(SRC, new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)), new LoaderContext() {
            @Override
            public Optional<InputStream> openSibling(String path) {
                return Optional.ofNullable(FILES.get(path)).map(s -> new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public ResourceLocation baseLocation() {
                return SRC;
            }
        });
    }

    static float[] at(Vertex v) {
        // Flattens position, uv and normal into one array so that a whole vertex can be compared
        // with a single assertion.
        return new float[] {v.x, v.y, v.z, v.u, v.v, v.nx, v.ny, v.nz};
    }

    @Test
    void faceForms() throws Exception {
        // There are four triangle faces of 3 vertices each plus one quad of 4, giving 16 vertices.
        // Vertices are not shared between faces.
        ModelMesh m = load("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvn 0 0 -1\n"
                + "f 1 2 3\nf 1/1 2/2 3/3\nf 1//1 2//1 3//1\nf 1/3/1 2/2/1 3/1/1\nf -4 -3 -2 -1\n").allMeshes.get(0);
        List<Vertex> v = m.vertices;
        assertEquals(16, v.size());
        // v: face normal from the winding; v/vt: uv with v flipped; v//vn and v/vt/vn: given normal
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 0, 1}, at(v.get(0)));
        // This is face 2's second corner. Its vt 2 is (1, 0), and flipping v gives 1 - 0 = 1.
        assertArrayEquals(new float[] {1, 0, 0, 1, 1, 0, 0, 1}, at(v.get(4)));
        // This is face 3's last corner, vertex 3 with normal vn 1. It has no vt, so its uv stays
        // 0, 0.
        assertArrayEquals(new float[] {1, 1, 0, 0, 0, 0, 0, -1}, at(v.get(8)));
        // This is face 4's first corner, with vt 3 = (1, 1), which flips to (1, 0).
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, -1}, at(v.get(9)));
        // negative indices count back; the quad is a fan of two triangles
        assertArrayEquals(new float[] {0, 1, 0}, Arrays.copyOf(at(v.get(15)), 3));
        // The quad's corners 12 to 15 become the fan 12-13-14 and 12-14-15.
        assertArrayEquals(new int[] {12, 13, 14, 12, 14, 15}, Arrays.copyOfRange(m.indices, 12, 18));
    }

    @Test
    void groupingAndMaterials() throws Exception {
        // The first face goes to a default node. "usemtl nope" names no MTL entry. "o Empty" has
        // no faces and gets no node. "g B" keeps nope as its material. The second "o A" merges
        // into the existing node A and its red mesh, which gives A#red 6 vertices.
        Model m = load("mtllib m.mtl\n" + TRI + "f 1 2 3\no A\nusemtl red\nf 1 2 3\nusemtl nope\nf 1 2 3\n"
                + "o Empty\ng B\nf 1 2 3\no A\nusemtl red\nf 1 2 3\n");
        assertEquals(List.of("default", "A", "B"), m.roots.stream().map(n -> n.name).toList());
        ModelNode a = m.roots.get(1);
        assertEquals(List.of("A#red", "A#nope"), a.meshes.stream().map(x -> x.name).toList());
        assertEquals(6, a.meshes.get(0).vertices.size());
        assertEquals("B#nope", m.roots.get(2).meshes.get(0).name);
        Material red = a.meshes.get(0).material, nope = a.meshes.get(1).material;
        // "Tr 0.25" turns into alpha 0.75, and the non-zero Ke marks the material as emissive.
        assertArrayEquals(new float[] {1, 0, 0, 0.75f}, new float[] {red.baseR, red.baseG, red.baseB, red.baseA});
        assertEquals(Material.AlphaMode.BLEND, red.alphaMode);
        assertTrue(red.emissive);
        assertArrayEquals(new float[] {1, 1, 1, 1}, new float[] {nope.baseR, nope.baseG, nope.baseB, nope.baseA});
        assertEquals("__default__", m.roots.get(0).meshes.get(0).material.name);

        // A library that cannot be opened raises no error; usemtl still gives a material named
        // red, left at the default white.
        Material missing = load("mtllib none.mtl\n" + TRI + "usemtl red\nf 1 2 3\n").allMeshes.get(0).material;
        assertEquals("red", missing.name);
        assertEquals(1f, missing.baseG);
    }

    @ParameterizedTest
    @ValueSource(strings = {"v 0 x 0\n", "f 1 2 4\n", "f 0 1 2\n", "f 1 2\n", "f 1/5 2 3\n", "mtllib bad.mtl\n"})
    void malformedFilesThrow(String line) {
        ModelLoadException e = assertThrows(ModelLoadException.class, () -> load(TRI + line));
        assertTrue(e.getMessage().contains("line 4"), e::getMessage);
    }
}
