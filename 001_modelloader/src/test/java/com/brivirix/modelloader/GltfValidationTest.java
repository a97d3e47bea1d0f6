/*
 * Drives GltfLoader with hand-built glTF JSON and GLB bytes, checking either the loaded vertices,
 * meshes and node transforms or the message of the exception a bad input throws. doc builds a
 * document with one triangle mesh whose only buffer is TRI as a base64 data URI, and glb wraps
 * JSON and binary chunks in a GLB header. CTX serves two sibling file names with the same triangle
 * bytes, so external buffer resolution can be checked by name. The test client is booted once
 * before any load.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.geom.Vertex;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.api.model.ModelNode;
import com.brivirix.modelloader.loader.LoaderContext;
import com.brivirix.modelloader.loader.gltf.GltfLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** GLB container and glTF validation rules, driven through GltfLoader with bytes. */
class GltfValidationTest {

    static final ResourceLocation SRC = new ResourceLocation("mltest_a", "models/t.gltf");
    /** Triangle (0,0,0) (1,0,0) (0,1,0) as little-endian floats. */
    static final byte[] TRI = floats(0, 0, 0, 1, 0, 0, 0, 1, 0);
    /**
     * TRI is 36 bytes, three VEC3 positions of three 4-byte floats, matching byteLength 36 in doc.
     */
    static final String B64 = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(TRI);
    /** Serves "my tri.bin" and "tri+1.bin" beside the model. */
    static final LoaderContext CTX = new LoaderContext() {
        @Override
        public Optional<InputStream> openSibling(String path) {
            // Only these exact names match, so "my%20tri.bin" must be decoded to a space while
            // "tri+1.bin" must reach it unchanged.
            return path.equals("my tri.bin") || path.equals("tri+1.bin") ? Optional.of(new ByteArrayInputStream(TRI)) : Optional.empty();
        }

        @Override
        public ResourceLocation baseLocation() {
            return SRC;
        }
    };

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    static byte[] floats(float... v) {
        // Four bytes per float, written little-endian.
        ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    /** One triangle node; {@code more} is appended last, so its keys override the defaults. */
    static String doc(String nodes, String more) {
        return """
            {"nodes":%s,"meshes":[{"primitives":[{"attributes":{"POSITION":0}}]}],
             "buffers":[{"uri":"%s","byteLength":36}],"bufferViews":[{"buffer":0,"byteLength":36}],
             "accessors":[{"bufferView":0,"componentType":5126,"count":3,"type":"VEC3"}]%s}"""
                .formatted(nodes, B64, more);
    }

    static Model load(byte[] bytes) throws Exception {
        // A new loader per call, so no state carries between loads.
        return new GltfLoader().load(SRC, new ByteArrayInputStream(bytes), CTX);
    }

    static Model load(String json) throws Exception {
        return load(json.getBytes(StandardCharsets.UTF_8));
    }

    /** GLB: magic, version, length, then (type, data) chunks. */
    static byte[] glb(int magic, int version, Object... chunks) {
        // The header's total length is written as 0; chunk lengths are what the tests vary.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).putInt(magic).putInt(version).putInt(0);
        for (int i = 0; i < chunks.length; i += 2) {
            byte[] data = (byte[]) chunks[i + 1];
            // Chunks are passed as alternating type and bytes, and each is written as length,
            // type, then data.
            b.putInt(data.length).putInt((Integer) chunks[i]).put(data);
        }
        // Trims the 1024-byte buffer to what was written; larger inputs would overflow it.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    static final int MAGIC = 0x46546C67, JSON = 0x4E4F534A, BIN = 0x004E4942;

    static byte[] glbJson() {
        // The appended buffers entry has no uri, so the geometry has to come from the BIN chunk.
        return doc("[{\"mesh\":0}]", ",\"buffers\":[{\"byteLength\":36}]").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void glbContainerRules() throws Exception {
        // Vertex 1 is TRI's (1, 0, 0), so an x of 1 shows the BIN chunk's floats were read in
        // order.
        assertEquals(1f, load(glb(MAGIC, 2, JSON, glbJson(), BIN, TRI)).allMeshes.get(0).vertices.get(1).x);
        assertThrows(Exception.class, () -> load(glb(0x58546C67, 2, JSON, glbJson(), BIN, TRI)));
        assertMessage("version 1", () -> load(glb(MAGIC, 1, JSON, glbJson(), BIN, TRI)));
        assertMessage("missing JSON chunk", () -> load(glb(MAGIC, 2, BIN, TRI)));
        assertMessage("no GLB BIN chunk", () -> load(glb(MAGIC, 2, JSON, glbJson())));
        byte[] corrupt = glb(MAGIC, 2, JSON, glbJson());
        // Offset 12 is the first chunk's length field; setting it to the whole file's length makes
        // the chunk run past the end.
        ByteBuffer.wrap(corrupt).order(ByteOrder.LITTLE_ENDIAN).putInt(12, corrupt.length);
        assertMessage("Corrupt GLB chunk length", () -> load(corrupt));
    }

    static void assertMessage(String part, org.junit.jupiter.api.function.Executable load) {
        Exception e = assertThrows(Exception.class, load);
        // String.valueOf guards a null message, and the exception's toString becomes the failure
        // text.
        assertTrue(String.valueOf(e.getMessage()).contains(part), e::toString);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "[{'mesh':0,'children':[1]}]|                     |child node index out of range",
        "[{'children':[2]},{'children':[2]},{'mesh':0}]| |invalid parent",
        "[{'mesh':0,'children':[0]}]|                     |invalid parent",
        "[{'children':[1]},{'mesh':0,'children':[0]}]|    |cycle",
        "[{'mesh':0}]|,'scene':1,'scenes':[{'nodes':[0]}]|scene index out of range",
        "[{'mesh':0}]|,'scenes':[{'nodes':[3]}]           |scene node index out of range",
        "[{'mesh':0}]|,'buffers':[{'uri':'gone.bin'}]     |Missing external buffer: gone.bin",
        "[{'mesh':0}]|,'accessors':[{'bufferView':0,'componentType':5126,'count':4,'type':'VEC3'}]|exceeds buffer length",
    })
    void invalidDocumentsAreRejected(String nodes, String more, String message) {
        // Single quotes in the CSV become double quotes, and an empty second column arrives as
        // null, so it is replaced with "".
        assertMessage(message, () -> load(doc(nodes.replace('\'', '"'), more == null ? "" : more.replace('\'', '"'))));
    }

    @ParameterizedTest
    @ValueSource(strings = {"my%20tri.bin", "tri+1.bin", "data:application/octet-stream,", "b64"})
    void buffersResolve(String uri) throws Exception {
        if (uri.equals("b64")) {
            uri = B64;
        } else if (uri.startsWith("data:")) {
            StringBuilder s = new StringBuilder(uri);
            // Each byte becomes %XX; masking with 0xFF keeps negative bytes to two hex digits.
            for (byte b : TRI) s.append(String.format("%%%02X", b & 0xFF));
            uri = s.toString();
        }
        Model m = load(doc("[{\"mesh\":0}]", ",\"buffers\":[{\"uri\":\"" + uri + "\"}]"));
        // Vertex 2 is TRI's (0, 1, 0), so it checks the last floats of the buffer were decoded.
        Vertex v = m.allMeshes.get(0).vertices.get(2);
        assertEquals(new Vector3f(0, 1, 0), new Vector3f(v.x, v.y, v.z));
    }

    /** Interleaved stride-16 view: position + normalized UNSIGNED_BYTE colour; then normalized BYTE colours. */
    @Test
    void accessorsAndPrimitives() throws Exception {
        // 57 bytes: three 16-byte interleaved vertices (48) plus three 3-byte colours (9).
        ByteBuffer b = ByteBuffer.allocate(57).order(ByteOrder.LITTLE_ENDIAN);
        // Vertex i sits at x = i, with z 1 on the third; the colour bytes read unsigned as 255,
        // 128, 0, 255, i.e. 1, 128/255, 0, 1.
        for (int i = 0; i < 3; i++) b.putFloat(i).putFloat(0).putFloat(i == 2 ? 1 : 0).put(new byte[] {-1, -128, 0, -1});
        // As signed normalized bytes, 127 gives 1, -128 gives -1 and 0 stays 0.
        for (int i = 0; i < 3; i++) b.put(new byte[] {127, -128, 0});
        String json = """
            {"nodes":[{"mesh":0}],"buffers":[{"uri":"data:;base64,%s"}],
             "bufferViews":[{"buffer":0,"byteLength":48,"byteStride":16},{"buffer":0,"byteOffset":48,"byteLength":9}],
             "accessors":[{"bufferView":0,"componentType":5126,"count":3,"type":"VEC3"},
               {"bufferView":0,"byteOffset":12,"componentType":5121,"normalized":true,"count":3,"type":"VEC4"},
               {"bufferView":1,"componentType":5120,"normalized":true,"count":3,"type":"VEC3"}],
             "meshes":[{"name":"Body","primitives":[{"attributes":{"POSITION":0,"COLOR_0":1}},
               {"attributes":{"POSITION":0},"mode":1},{"attributes":{"POSITION":0,"COLOR_0":2}}]}]}"""
                .formatted(Base64.getEncoder().encodeToString(b.array()));
        Model m = load(json);
        assertEquals("Body", m.roots.get(0).name);
        // Primitive 1 produces no mesh, so the meshes are named after primitives 0 and 2.
        assertEquals(java.util.List.of("Body#0", "Body#2"), m.allMeshes.stream().map(x -> x.name).toList());
        Vertex v = m.allMeshes.get(0).vertices.get(2);
        // Vertex 2 of the first mesh is at (2, 0, 1) with the unsigned colour from the interleaved
        // view.
        assertArrayEquals(new float[] {2, 0, 1, 1, 128 / 255f, 0, 1}, new float[] {v.x, v.y, v.z, v.r, v.g, v.b, v.a}, 1e-6f);
        v = m.allMeshes.get(1).vertices.get(0);
        assertArrayEquals(new float[] {1, -1, 0, 1}, new float[] {v.r, v.g, v.b, v.a}, 1e-6f);
    }

    @Test
    void nodeMatrixIsDecomposed() throws Exception {
        // Column-major T(1,2,3) * Rz(90) * S(2)
        ModelNode n = load(doc("[{'mesh':0,'matrix':[0,2,0,0, -2,0,0,0, 0,0,2,0, 1,2,3,1]}]".replace('\'', '"'), "")).roots.get(0);
        assertEquals(new Vector3f(1, 2, 3), n.translation);
        assertTrue(new Vector3f(2, 2, 2).equals(n.scale, 1e-5f), n.scale::toString);
        Quaternionf expected = new Quaternionf().rotateZ((float) Math.PI / 2);
        // The rotation is normalized into a new quaternion so only its direction is compared.
        assertTrue(expected.equals(n.rotation.normalize(new Quaternionf()), 1e-5f), n.rotation::toString);
    }
}
