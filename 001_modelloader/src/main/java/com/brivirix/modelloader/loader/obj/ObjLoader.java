package com.brivirix.modelloader.loader.obj;

import com.brivirix.modelloader.api.geom.Vertex;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.api.model.ModelMesh;
import com.brivirix.modelloader.api.model.ModelNode;
import com.brivirix.modelloader.loader.LoaderContext;
import com.brivirix.modelloader.loader.ModelImporter;
import com.brivirix.modelloader.loader.ModelLoadException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Wavefront OBJ loader, with materials from the MTL library it names. Every {@code o} or
 * {@code g} becomes a root node named by it (geometry before any of them goes into "default"),
 * holding one mesh per material used under it. Polygons are split into fans and every face
 * corner becomes its own vertex.
 */
public final class ObjLoader implements ModelImporter {

    /** Same name GltfLoader gives its default material. */
    private static final String DEFAULT_MATERIAL = "__default__";

    @Override
    public String[] extensions() {
        return new String[] { "obj" };
    }

    @Override
    public Model load(ResourceLocation source, InputStream in, LoaderContext ctx) throws Exception {
        Model model = new Model(source);
        List<float[]> positions = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        Map<String, Material> materials = new LinkedHashMap<>();
        Map<String, ModelNode> nodes = new HashMap<>();
        // Keyed by node name + "\n" + material name; the value is the mesh and its growing indices.
        Map<String, Part> parts = new LinkedHashMap<>();
        ModelNode node = null;
        String material = DEFAULT_MATERIAL;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        int lineNo = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            lineNo++;
            String[] tok = line.trim().split("\\s+");
            try {
                // Comments, blank lines and unknown statements fall through to the empty default.
                switch (tok[0]) {
                    case "v" -> positions.add(floats(tok, 3, 6));
                    case "vt" -> uvs.add(floats(tok, 1, 2));
                    case "vn" -> normals.add(floats(tok, 3, 3));
                    case "o", "g" -> {
                        // A repeated name continues the same node; a bare "g" is OBJ's "default" group.
                        String name = rest(line, tok[0]);
                        node = nodes.computeIfAbsent(name.isEmpty() ? "default" : name, ModelNode::new);
                    }
                    case "usemtl" -> material = rest(line, tok[0]);
                    case "mtllib" -> readMtl(ctx, rest(line, tok[0]), materials);
                    case "f" -> {
                        if (tok.length < 4) throw new IllegalArgumentException("face with fewer than 3 vertices");
                        if (node == null) node = nodes.computeIfAbsent("default", ModelNode::new);
                        String key = node.name + "\n" + material;
                        Part part = parts.get(key);
                        if (part == null) {
                            ModelMesh mesh = new ModelMesh();
                            mesh.name = node.name + "#" + material;
                            mesh.vertices = new ArrayList<>();
                            // A name usemtl gives but no library defines gets a default material.
                            mesh.material = materials.computeIfAbsent(material, Material::new);
                            // Nodes join the roots with their first mesh, so an empty o/g adds nothing.
                            if (node.meshes.isEmpty()) model.roots.add(node);
                            node.meshes.add(mesh);
                            parts.put(key, part = new Part(mesh));
                        }
                        part.face(tok, positions, uvs, normals);
                    }
                    default -> { }
                }
            } catch (IllegalArgumentException e) {
                // Also catches NumberFormatException, a subclass; errors in the .mtl report its mtllib line.
                throw new ModelLoadException("Malformed OBJ " + source + " line " + lineNo + ": " + e.getMessage(), e);
            }
        }
        for (Part p : parts.values()) p.mesh.indices = Arrays.copyOf(p.indices, p.count);
        model.materials.addAll(materials.values());
        model.rebuildIndex();
        for (ModelNode n : model.allNodes) n.captureBasePose();
        for (ModelMesh m : model.allMeshes) m.computeBounds();
        model.rebuildIndex();
        return model;
    }

    /** A missing library leaves the materials as they are; Tr is 1 - d, and alpha below 1 blends. */
    private static void readMtl(LoaderContext ctx, String path, Map<String, Material> materials) throws IOException {
        Optional<InputStream> stream = ctx.openSibling(path);
        if (stream.isEmpty()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream.get(), StandardCharsets.UTF_8))) {
            Material m = null;
            for (String line; (line = reader.readLine()) != null; ) {
                String[] tok = line.trim().split("\\s+");
                if (tok[0].equals("newmtl")) {
                    // Fills a placeholder an earlier usemtl created, so meshes keep their reference.
                    m = materials.computeIfAbsent(rest(line, tok[0]), Material::new);
                } else if (m != null) {
                    switch (tok[0]) {
                        case "Kd" -> {
                            float[] c = floats(tok, 3, 3);
                            m.baseR = c[0];
                            m.baseG = c[1];
                            m.baseB = c[2];
                        }
                        case "d" -> alpha(m, floats(tok, 1, 1)[0]);
                        case "Tr" -> alpha(m, 1 - floats(tok, 1, 1)[0]);
                        // The file is the last token, after any options such as "-s 1 1 1".
                        case "map_Kd" -> m.texturePath = tok.length > 1 ? tok[tok.length - 1] : null;
                        case "Ke" -> {
                            m.emissiveFactor = floats(tok, 3, 3);
                            // Same rule as GltfLoader: emissive when the brightest channel exceeds 0.01.
                            m.emissive = Math.max(m.emissiveFactor[0], Math.max(m.emissiveFactor[1], m.emissiveFactor[2])) > 0.01f;
                        }
                        default -> { }
                    }
                }
            }
        }
    }

    private static void alpha(Material m, float a) {
        m.baseA = a;
        m.alphaMode = a < 1 ? Material.AlphaMode.BLEND : Material.AlphaMode.OPAQUE;
    }

    /** At least min and at most max numbers after the keyword; extra ones are ignored. */
    private static float[] floats(String[] tok, int min, int max) {
        if (tok.length - 1 < min) throw new IllegalArgumentException("expected " + min + " numbers");
        float[] out = new float[Math.min(tok.length - 1, max)];
        for (int i = 0; i < out.length; i++) out[i] = Float.parseFloat(tok[i + 1]);
        return out;
    }

    /** The line after its keyword, e.g. a name that may contain spaces. */
    private static String rest(String line, String keyword) {
        return line.trim().substring(keyword.length()).trim();
    }

    /** One mesh being filled, with its index list. */
    private static final class Part {
        final ModelMesh mesh;
        int[] indices = new int[96];
        int count;

        Part(ModelMesh mesh) {
            this.mesh = mesh;
        }

        /** Adds one polygon ("f v/vt/vn ...") as a fan; corners with no (or a zero) normal get the face's. */
        void face(String[] tok, List<float[]> positions, List<float[]> uvs, List<float[]> normals) {
            List<Vertex> verts = mesh.vertices;
            int base = verts.size(), k = tok.length - 1;
            boolean flat = false;
            for (int c = 1; c <= k; c++) {
                String[] ref = tok[c].split("/", -1);
                float[] p = positions.get(index(ref[0], positions.size()));
                Vertex v = new Vertex();
                v.position(p[0], p[1], p[2]);
                if (p.length == 6) v.color(p[3], p[4], p[5], 1f);
                if (ref.length > 1 && !ref[1].isEmpty()) {
                    float[] t = uvs.get(index(ref[1], uvs.size()));
                    // OBJ's v runs bottom-up, the game's textures top-down.
                    v.uv(t[0], 1 - (t.length > 1 ? t[1] : 0));
                }
                if (ref.length > 2 && !ref[2].isEmpty()) {
                    float[] n = normals.get(index(ref[2], normals.size()));
                    v.normal(n[0], n[1], n[2]);
                } else {
                    flat = true;
                }
                verts.add(v);
            }
            if (flat) {
                // Newell's method: the polygon's normal, counter-clockwise facing out.
                float nx = 0, ny = 0, nz = 0;
                for (int c = 0; c < k; c++) {
                    Vertex a = verts.get(base + c), b = verts.get(base + (c + 1) % k);
                    nx += (a.y - b.y) * (a.z + b.z);
                    ny += (a.z - b.z) * (a.x + b.x);
                    nz += (a.x - b.x) * (a.y + b.y);
                }
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len > 0) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                for (int c = base; c < base + k; c++) {
                    Vertex v = verts.get(c);
                    if (v.nx == 0 && v.ny == 0 && v.nz == 0) v.normal(nx, ny, nz);
                }
            }
            int need = count + (k - 2) * 3;
            if (need > indices.length) indices = Arrays.copyOf(indices, Math.max(need, indices.length * 2));
            for (int c = 1; c + 1 < k; c++) {
                indices[count++] = base;
                indices[count++] = base + c;
                indices[count++] = base + c + 1;
            }
        }

        /** 1-based, or negative counting back from the newest element; 0 is invalid. */
        private static int index(String s, int size) {
            int n = Integer.parseInt(s);
            int i = n < 0 ? size + n : n - 1;
            if (n == 0 || i < 0 || i >= size) throw new IllegalArgumentException("index " + n + " out of range");
            return i;
        }
    }
}
