/*
 * Loads a glTF 2.0 model, as JSON text or a binary GLB container, into the format-agnostic Model
 * tree. load reads the whole stream, detects GLB by its leading magic, splits out the JSON and BIN
 * chunks, parses the JSON with Gson and resolves every buffer to a byte array. Images and
 * materials are built before nodes so primitives can refer to materials by glTF index. Nodes are
 * created flat, configured with transforms and meshes, then validated and wired into parents, and
 * roots are chosen from the scene. Animations come last and bind channels to node objects through
 * the same index-ordered node list.
 */
package com.brivirix.modelloader.loader.gltf;

import com.brivirix.modelloader.api.animation.Animation;
import com.brivirix.modelloader.api.animation.AnimationChannel;
import com.brivirix.modelloader.api.geom.Vertex;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.api.model.ModelMesh;
import com.brivirix.modelloader.api.model.ModelNode;
import com.brivirix.modelloader.api.model.RawImage;
import com.brivirix.modelloader.loader.LoaderContext;
import com.brivirix.modelloader.loader.ModelImporter;
import com.brivirix.modelloader.loader.ModelLoadException;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * glTF 2.0 / GLB loader. Parses JSON via Gson into the plain POJOs in this
 * package (so property names must match the spec exactly), resolves accessors
 * into float/int arrays, and populates the format-agnostic Model tree.
 *
 * Supported: .gltf (embedded + external .bin URIs + data URIs) and .glb.
 */
public final class GltfLoader implements ModelImporter {

    /**
     * Compared against the first four bytes read as a little-endian int, both when load picks the
     * format and again in parseGlb.
     */
    private static final int GLB_MAGIC = 0x46546C67; // "glTF"
    /**
     * Chunks whose type matches neither this nor CHUNK_BIN are read past and dropped.
     */
    private static final int CHUNK_JSON = 0x4E4F534A; // "JSON"
    private static final int CHUNK_BIN = 0x004E4942; // "BIN\0"
    /**
     * One Gson instance is reused for every load.
     */
    private static final Gson GSON = new Gson();

    @Override
    public String[] extensions() {
        // Extensions are given without a leading dot.
        return new String[] { "gltf", "glb" };
    }

    @Override
    public Model load(ResourceLocation source, InputStream in, LoaderContext ctx) throws Exception {
        // The whole stream is buffered because both format detection and parsing need all bytes;
        // the stream is not closed here.
        byte[] all = in.readAllBytes();
        // Detection goes by content, not by file extension, so GLB bytes are parsed as binary
        // whatever the name; inputs shorter than four bytes are treated as text.
        boolean binary = all.length >= 4
                && ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == GLB_MAGIC;

        GltfJson gltf;
        byte[] glbBin = null;
        if (binary) {
            GlbParts parts = parseGlb(all);
            gltf = GSON.fromJson(new String(parts.json, StandardCharsets.UTF_8), GltfJson.class);
            glbBin = parts.bin;
        } else {
            gltf = GSON.fromJson(new String(all, StandardCharsets.UTF_8), GltfJson.class);
        }
        // Gson yields null for empty input; a file without a nodes array is rejected because
        // everything after this is keyed by node index.
        if (gltf == null || gltf.nodes == null) {
            throw new ModelLoadException("glTF has no nodes: " + source);
        }

        // The result is indexed like gltf.buffers, so bufferView.buffer values index it directly.
        byte[][] buffers = resolveBuffers(gltf, glbBin, ctx);
        // One decoder serves geometry in configureNode and keyframes in buildAnimations.
        GltfAccessorDecoder decoder = new GltfAccessorDecoder(gltf, buffers);
        Model model = new Model(source);

        // model.images is filled in glTF image order, so the indices from imageIndexForTexture
        // line up with it.
        buildImages(gltf, buffers, model);
        List<Material> materials = buildMaterials(gltf, model);

        // Build nodes (flat, then wire hierarchy by index).
        List<ModelNode> nodes = new ArrayList<>(gltf.nodes.size());
        // All node objects exist before any is configured or wired, so a child index may point at
        // a later node.
        for (int i = 0; i < gltf.nodes.size(); i++) nodes.add(new ModelNode());
        for (int i = 0; i < gltf.nodes.size(); i++) {
            configureNode(nodes.get(i), gltf.nodes.get(i), i, gltf, decoder, materials, model);
        }
        // Runs before wiring so that a bad child index, a second parent or a cycle throws
        // ModelLoadException instead of an index error or a looping tree.
        validateHierarchy(gltf);
        // Only used for the fallback root choice when no scene lists its nodes.
        boolean[] isChild = new boolean[nodes.size()];
        for (int i = 0; i < gltf.nodes.size(); i++) {
            GltfJson.Node gn = gltf.nodes.get(i);
            if (gn.children != null) {
                for (int c : gn.children) {
                    nodes.get(i).addChild(nodes.get(c));
                    isChild[c] = true;
                }
            }
        }
        // Scene roots: either the default scene's nodes or any non-child node.
        List<ModelNode> roots = new ArrayList<>();
        // An explicit scene wins, otherwise the first scene if any exist, otherwise null. Example:
        // no scene field and scenes [{nodes:[2]}] gives sceneIdx 0 and node 2 as the only root.
        Integer sceneIdx = gltf.scene != null ? gltf.scene
                : (gltf.scenes != null && !gltf.scenes.isEmpty() ? 0 : null);
        // A scene index with no scenes array skips this check and falls through to the
        // parentless-node roots below.
        if (sceneIdx != null && gltf.scenes != null && (sceneIdx < 0 || sceneIdx >= gltf.scenes.size())) {
            throw new ModelLoadException("glTF scene index out of range: " + sceneIdx);
        }
        // A chosen scene that lists no nodes also falls back to every node without a parent.
        if (sceneIdx != null && gltf.scenes != null && gltf.scenes.get(sceneIdx).nodes != null) {
            for (int r : gltf.scenes.get(sceneIdx).nodes) {
                if (r < 0 || r >= nodes.size()) {
                    throw new ModelLoadException("glTF scene node index out of range: " + r);
                }
                roots.add(nodes.get(r));
            }
        } else {
            for (int i = 0; i < nodes.size(); i++) if (!isChild[i]) roots.add(nodes.get(i));
        }
        model.roots.addAll(roots);
        model.rebuildIndex();
        // Base poses and bounds are taken over model.allNodes and model.allMeshes as they stand
        // after rebuildIndex, and the index is rebuilt again once both are done.
        for (ModelNode n : model.allNodes) n.captureBasePose();
        for (ModelMesh m : model.allMeshes) m.computeBounds();
        model.rebuildIndex();

        // Channel targets are looked up in the flat list by glTF index, not through the roots, so
        // any node can be animated.
        buildAnimations(gltf, decoder, nodes, model);
        return model;
    }

    // -------------------------------------------------------------------
    // GLB container
    // -------------------------------------------------------------------

    private static void validateHierarchy(GltfJson gltf) {
        // Enforces a forest: every child index must be in range, not the node itself, and have at
        // most one parent; parent[] then records the single parent or -1.
        int n = gltf.nodes.size();
        int[] parent = new int[n];
        java.util.Arrays.fill(parent, -1);
        for (int i = 0; i < n; i++) {
            GltfJson.Node gn = gltf.nodes.get(i);
            if (gn.children == null) continue;
            for (int c : gn.children) {
                if (c < 0 || c >= n) throw new ModelLoadException("glTF child node index out of range: " + c);
                if (c == i || parent[c] != -1) throw new ModelLoadException("glTF node " + c + " has an invalid parent");
                parent[c] = i;
            }
        }
        // Walking up the parent chain can take at most n steps without revisiting a node. Example:
        // nodes 0 and 1 listing each other give parent[0]=1 and parent[1]=0; from node 0 the walk
        // reaches step 3, which exceeds n=2, and throws.
        for (int i = 0; i < n; i++) {
            int steps = 0;
            for (int p = parent[i]; p != -1; p = parent[p]) {
                if (++steps > n) throw new ModelLoadException("glTF node hierarchy contains a cycle");
            }
        }
    }

    /**
     * Holds the JSON chunk bytes and the BIN chunk bytes, the latter null when the file has none.
     */
    private record GlbParts(byte[] json, byte[] bin) {}

    /**
     * The 12-byte header is magic, version and total length; the total length is read past without
     * being checked.
     */
    private GlbParts parseGlb(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int magic = bb.getInt();
        if (magic != GLB_MAGIC) throw new ModelLoadException("Bad GLB magic");
        int version = bb.getInt();
        if (version != 2) throw new ModelLoadException("Unsupported GLB version " + version);
        bb.getInt(); // total length

        byte[] json = null;
        byte[] bin = null;
        // Each chunk needs an 8-byte header of length then type; fewer than 8 trailing bytes are
        // ignored.
        while (bb.remaining() >= 8) {
            int chunkLen = bb.getInt();
            int chunkType = bb.getInt();
            // Checking against remaining makes a truncated chunk throw ModelLoadException instead
            // of BufferUnderflowException from the bulk get.
            if (chunkLen < 0 || chunkLen > bb.remaining()) {
                throw new ModelLoadException("Corrupt GLB chunk length " + chunkLen);
            }
            byte[] chunk = new byte[chunkLen];
            bb.get(chunk);
            // A later chunk of the same type replaces an earlier one.
            if (chunkType == CHUNK_JSON) json = chunk;
            else if (chunkType == CHUNK_BIN) bin = chunk;
        }
        if (json == null) throw new ModelLoadException("GLB missing JSON chunk");
        return new GlbParts(json, bin);
    }

    // -------------------------------------------------------------------
    // Buffers
    // -------------------------------------------------------------------

    private byte[][] resolveBuffers(GltfJson gltf, byte[] glbBin, LoaderContext ctx) throws Exception {
        // With no buffers declared an empty array is returned.
        if (gltf.buffers == null) return new byte[0][];
        byte[][] out = new byte[gltf.buffers.size()][];
        for (int i = 0; i < gltf.buffers.size(); i++) {
            GltfJson.Buffer b = gltf.buffers.get(i);
            // A buffer without a URI maps to the GLB BIN chunk; if several do, they all share that
            // one array.
            if (b.uri == null) {
                if (glbBin == null) {
                    throw new ModelLoadException("glTF buffer " + i + " has no URI and no GLB BIN chunk");
                }
                out[i] = glbBin;
            } else if (b.uri.startsWith("data:")) {
                out[i] = decodeDataUri(b.uri);
            } else {
                // Relative URIs are percent-decoded before lookup, e.g. "my%20mesh.bin" becomes
                // "my mesh.bin" while "a+b.bin" keeps its plus.
                String uri = urlDecode(b.uri, StandardCharsets.UTF_8);
                // readAllQuietly closes the sibling stream and turns read errors into
                // ModelLoadException, which a lambda inside map can throw.
                out[i] = ctx.openSibling(uri).map(GltfLoader::readAllQuietly)
                        .orElseThrow(() -> new ModelLoadException("Missing external buffer: " + b.uri));
            }
        }
        return out;
    }

    private static byte[] decodeDataUri(String uri) {
        // Everything between "data:" and the first comma is metadata. Example:
        // "data:application/octet-stream;base64,AAAA" gives meta "application/octet-stream;base64"
        // and payload "AAAA".
        int comma = uri.indexOf(',');
        if (comma < 0) throw new ModelLoadException("Malformed data URI");
        String meta = uri.substring(5, comma); // strip "data:"
        String payload = uri.substring(comma + 1);
        if (meta.contains(";base64")) {
            // The basic decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet, line breaks included.
            return Base64.getDecoder().decode(payload);
        }
        // Without ";base64", the payload is percent-decoded through ISO-8859-1, so each escape gives
        // back its byte. Chars above 255 turn into '?'.
        return urlDecode(payload, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
    }

    // -------------------------------------------------------------------
    // Images
    // -------------------------------------------------------------------

    private void buildImages(GltfJson gltf, byte[][] buffers, Model model) {
        // Images are appended in glTF order, so model image indices match glTF image indices.
        if (gltf.images == null) return;
        for (GltfJson.Image img : gltf.images) {
            byte[] bytes = null;
            // A missing mimeType is recorded as PNG.
            String mime = img.mimeType != null ? img.mimeType : "image/png";
            if (img.bufferView != null) {
                GltfJson.BufferView view = gltf.bufferViews.get(img.bufferView);
                int off = view.byteOffset != null ? view.byteOffset : 0;
                // The sum is taken in long so a large offset plus length cannot wrap to a negative
                // int and pass the check; e.g. 2000000000 + 500000000 would overflow as int.
                if (view.buffer < 0 || view.buffer >= buffers.length || buffers[view.buffer] == null
                        || off < 0 || view.byteLength < 0
                        || (long) off + view.byteLength > buffers[view.buffer].length) {
                    throw new ModelLoadException("Image buffer view out of range: " + img.bufferView);
                }
                // The slice is copied so the image owns its bytes independently of the shared
                // buffer array.
                bytes = new byte[view.byteLength];
                System.arraycopy(buffers[view.buffer], off, bytes, 0, view.byteLength);
            } else if (img.uri != null && img.uri.startsWith("data:")) {
                bytes = decodeDataUri(img.uri);
            }
            // External image URIs leave bytes null.
            model.images.add(new RawImage(bytes, mime, img.name != null ? img.name : "image" + model.images.size()));
        }
    }

    // -------------------------------------------------------------------
    // Materials
    // -------------------------------------------------------------------

    private List<Material> buildMaterials(GltfJson gltf, Model model) {
        List<Material> out = new ArrayList<>();
        if (gltf.materials != null) {
            for (GltfJson.Material gm : gltf.materials) {
                // Unnamed materials are named by position in the glTF list, e.g. "material0".
                Material m = new Material(gm.name != null ? gm.name : "material" + out.size());
                if (gm.pbrMetallicRoughness != null) {
                    GltfJson.PbrMetallicRoughness pbr = gm.pbrMetallicRoughness;
                    // A factor with fewer than four entries is ignored and the Material's own base
                    // colour stays.
                    if (pbr.baseColorFactor != null && pbr.baseColorFactor.length >= 4) {
                        m.baseR = pbr.baseColorFactor[0];
                        m.baseG = pbr.baseColorFactor[1];
                        m.baseB = pbr.baseColorFactor[2];
                        m.baseA = pbr.baseColorFactor[3];
                    }
                    if (pbr.baseColorTexture != null && pbr.baseColorTexture.index != null) {
                        m.sourceImageIndex = imageIndexForTexture(gltf, pbr.baseColorTexture.index);
                    }
                    if (pbr.metallicRoughnessTexture != null && pbr.metallicRoughnessTexture.index != null) {
                        m.metallicRoughnessImageIndex = imageIndexForTexture(gltf, pbr.metallicRoughnessTexture.index);
                    }
                    // The glTF default of 1 is applied only when a PBR block exists; without one
                    // the Material keeps its constructor values.
                    m.metallicFactor = pbr.metallicFactor != null ? pbr.metallicFactor : 1f;
                    m.roughnessFactor = pbr.roughnessFactor != null ? pbr.roughnessFactor : 1f;
                }
                if (gm.alphaMode != null) {
                    // Any value other than MASK or BLEND maps to OPAQUE, while a missing alphaMode
                    // leaves the Material default.
                    m.alphaMode = switch (gm.alphaMode) {
                        case "MASK" -> Material.AlphaMode.MASK;
                        case "BLEND" -> Material.AlphaMode.BLEND;
                        default -> Material.AlphaMode.OPAQUE;
                    };
                }
                if (gm.alphaCutoff != null) m.alphaCutoff = gm.alphaCutoff;
                if (gm.doubleSided != null) m.doubleSided = gm.doubleSided;
                if (gm.emissiveFactor != null && gm.emissiveFactor.length >= 3) {
                    m.emissiveFactor = new float[] { gm.emissiveFactor[0], gm.emissiveFactor[1], gm.emissiveFactor[2] };
                    // Marks the material emissive when its brightest channel exceeds 0.01, e.g.
                    // [0.005, 0.02, 0] gives true.
                    m.emissive = Math.max(m.emissiveFactor[0], Math.max(m.emissiveFactor[1], m.emissiveFactor[2])) > 0.01f;
                }
                if (gm.emissiveTexture != null && gm.emissiveTexture.index != null) {
                    m.emissiveImageIndex = imageIndexForTexture(gltf, gm.emissiveTexture.index);
                }
                if (gm.normalTexture != null && gm.normalTexture.index != null) {
                    m.normalImageIndex = imageIndexForTexture(gltf, gm.normalTexture.index);
                }
                if (gm.occlusionTexture != null && gm.occlusionTexture.index != null) {
                    m.occlusionImageIndex = imageIndexForTexture(gltf, gm.occlusionTexture.index);
                }
                // Extension objects arrive as generic maps; the instanceof checks skip any value
                // that is not a map holding a number.
                if (gm.extensions != null && gm.extensions.containsKey("KHR_materials_emissive_strength")) {
                    Object ext = gm.extensions.get("KHR_materials_emissive_strength");
                    if (ext instanceof Map) {
                        Object strength = ((Map<?, ?>) ext).get("emissiveStrength");
                        if (strength instanceof Number) m.emissiveStrength = ((Number) strength).floatValue();
                    }
                }
                if (gm.extensions != null && gm.extensions.containsKey("KHR_materials_ior")) {
                    Object ext = gm.extensions.get("KHR_materials_ior");
                    if (ext instanceof Map) {
                        Object iorVal = ((Map<?, ?>) ext).get("ior");
                        if (iorVal instanceof Number) m.ior = ((Number) iorVal).floatValue();
                    }
                }
                out.add(m);
            }
        }
        // model.materials holds exactly the glTF materials in order before any default is
        // appended, so glTF material indices stay valid for it.
        model.materials.addAll(out);
        return out;
    }

    /**
     * Returns -1 when there is no textures list, the index is past its end, or the texture has no
     * source image.
     */
    private int imageIndexForTexture(GltfJson gltf, int textureIndex) {
        if (gltf.textures == null || textureIndex >= gltf.textures.size()) return -1;
        Integer src = gltf.textures.get(textureIndex).source;
        return src != null ? src : -1;
    }

    // -------------------------------------------------------------------
    // Nodes and geometry
    // -------------------------------------------------------------------

    private void configureNode(ModelNode node, GltfJson.Node gn, int index, GltfJson gltf,
                               GltfAccessorDecoder decoder, List<Material> materials, Model model) {
        // index keeps the glTF node index; unnamed nodes get a name from it, e.g. "node5".
        node.index = index;
        node.name = gn.name != null && !gn.name.isEmpty() ? gn.name : "node" + index;

        // A full matrix takes precedence over TRS fields; JOML reads the 16 floats column-major,
        // as glTF stores them, and the unnormalized rotation extraction copes with a matrix that
        // also carries scale.
        if (gn.matrix != null && gn.matrix.length == 16) {
            Matrix4f m = new Matrix4f().set(gn.matrix);
            Vector3f t = new Vector3f();
            Quaternionf r = new Quaternionf();
            Vector3f s = new Vector3f();
            m.getTranslation(t);
            m.getUnnormalizedRotation(r);
            m.getScale(s);
            node.translation.set(t);
            node.rotation.set(r);
            node.scale.set(s);
        } else {
            // Each TRS component is set on its own; absent ones keep the node's initial values.
            if (gn.translation != null) node.translation.set(gn.translation[0], gn.translation[1], gn.translation[2]);
            if (gn.rotation != null) node.rotation.set(gn.rotation[0], gn.rotation[1], gn.rotation[2], gn.rotation[3]);
            if (gn.scale != null) node.scale.set(gn.scale[0], gn.scale[1], gn.scale[2]);
        }
        node.markDirty();

        if (gn.mesh != null && gltf.meshes != null) {
            GltfJson.Mesh mesh = gltf.meshes.get(gn.mesh);
            // meshName is taken before the node is renamed, so an unnamed node with an unnamed
            // mesh yields meshes named after "nodeN".
            String meshName = mesh.name != null && !mesh.name.isEmpty() ? mesh.name : node.name;
            if ((gn.name == null || gn.name.isEmpty()) && mesh.name != null && !mesh.name.isEmpty()) {
                node.name = mesh.name;
            }
            int primIdx = 0;
            for (GltfJson.Primitive prim : mesh.primitives) {
                // The "#i" suffix appears only with several primitives, e.g. mesh "Body" with two
                // gives "Body#0" and "Body#1"; primIdx also advances past skipped primitives, so
                // the suffix keeps the glTF primitive index.
                ModelMesh mm = buildPrimitive(prim, meshName + (mesh.primitives.size() > 1 ? "#" + primIdx : ""),
                        decoder, materials, model);
                if (mm != null) node.meshes.add(mm);
                primIdx++;
            }
        }
    }

    private ModelMesh buildPrimitive(GltfJson.Primitive prim, String name, GltfAccessorDecoder decoder,
                                     List<Material> materials, Model model) {
        // Mode 4 is triangle lists; points, lines, strips and fans return null and the caller
        // drops them.
        int mode = prim.mode != null ? prim.mode : 4; // default TRIANGLES
        if (mode != 4) return null; // only triangles are supported

        Map<String, Integer> attr = prim.attributes;
        // Without positions there are no vertices, so the primitive is skipped.
        if (attr == null || !attr.containsKey("POSITION")) return null;

        float[] pos = decoder.readFloats(attr.get("POSITION"));
        // The vertex count comes from positions alone, and every other attribute is read at the
        // same vertex index i.
        int vcount = pos.length / 3;
        float[] nrm = attr.containsKey("NORMAL") ? decoder.readFloats(attr.get("NORMAL")) : null;
        float[] uv = attr.containsKey("TEXCOORD_0") ? decoder.readFloats(attr.get("TEXCOORD_0")) : null;
        float[] col = attr.containsKey("COLOR_0") ? decoder.readFloats(attr.get("COLOR_0")) : null;
        // Colours may have three or four components; three-component colours get alpha 1.
        int colComps = col != null ? colComponents(attr.get("COLOR_0"), decoder) : 0;
        int[] joints = attr.containsKey("JOINTS_0") ? decoder.readInts(attr.get("JOINTS_0")) : null;
        float[] weights = attr.containsKey("WEIGHTS_0") ? decoder.readFloats(attr.get("WEIGHTS_0")) : null;

        List<Vertex> verts = new ArrayList<>(vcount);
        for (int i = 0; i < vcount; i++) {
            Vertex v = new Vertex();
            v.position(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
            if (nrm != null) v.normal(nrm[i * 3], nrm[i * 3 + 1], nrm[i * 3 + 2]);
            if (uv != null) v.uv(uv[i * 2], uv[i * 2 + 1]);
            if (col != null) {
                if (colComps == 4) v.color(col[i * 4], col[i * 4 + 1], col[i * 4 + 2], col[i * 4 + 3]);
                else v.color(col[i * 3], col[i * 3 + 1], col[i * 3 + 2], 1f);
            }
            // Skinning is copied only when joints and weights are both present, as four influences
            // per vertex.
            if (joints != null && weights != null) {
                v.j0 = joints[i * 4]; v.j1 = joints[i * 4 + 1];
                v.j2 = joints[i * 4 + 2]; v.j3 = joints[i * 4 + 3];
                v.w0 = weights[i * 4]; v.w1 = weights[i * 4 + 1];
                v.w2 = weights[i * 4 + 2]; v.w3 = weights[i * 4 + 3];
                v.jointCount = 4;
            }
            verts.add(v);
        }

        int[] indices;
        // Non-indexed geometry gets the identity list 0..vcount-1, so each run of three
        // consecutive vertices forms one triangle.
        if (prim.indices != null) {
            indices = decoder.readIndices(prim.indices);
        } else {
            indices = new int[vcount];
            for (int i = 0; i < vcount; i++) indices[i] = i;
        }

        ModelMesh mm = new ModelMesh();
        mm.name = name;
        mm.vertices = verts;
        mm.indices = indices;
        // A missing or out-of-range material index falls back to the shared default material.
        mm.material = prim.material != null && prim.material >= 0 && prim.material < materials.size()
                ? materials.get(prim.material) : defaultMaterial(model);
        return mm;
    }

    private int colComponents(int accessorIndex, GltfAccessorDecoder decoder) {
        return decoder.colorComponentCount(accessorIndex);
    }

    /**
     * The default is found by name, so it is created once per model and appended after the glTF
     * materials, and every primitive without a valid material shares that instance.
     */
    private Material defaultMaterial(Model model) {
        for (Material m : model.materials) {
            if ("__default__".equals(m.name)) return m;
        }
        Material m = new Material("__default__");
        model.materials.add(m);
        return m;
    }

    // -------------------------------------------------------------------
    // Animations
    // -------------------------------------------------------------------

    private void buildAnimations(GltfJson gltf, GltfAccessorDecoder decoder, List<ModelNode> nodes, Model model) {
        // The anonymous counter advances only for unnamed animations that have usable channels,
        // since empty ones are skipped first.
        if (gltf.animations == null) return;
        int anonymous = 0;
        for (GltfJson.Animation ga : gltf.animations) {
            List<AnimationChannel> channels = new ArrayList<>();
            for (GltfJson.AnimChannel gc : ga.channels) {
                // Channels lacking a target node or path are skipped.
                if (gc.target == null || gc.target.node == null || gc.target.path == null) continue;
                AnimationChannel.Path path = switch (gc.target.path) {
                    case "translation" -> AnimationChannel.Path.TRANSLATION;
                    case "rotation" -> AnimationChannel.Path.ROTATION;
                    case "scale" -> AnimationChannel.Path.SCALE;
                    default -> null; // ignore "weights" (morph targets)
                };
                if (path == null) continue;
                // The sampler input accessor gives the keyframe times and its output accessor
                // gives the values for the path.
                GltfJson.AnimSampler sampler = ga.samplers.get(gc.sampler);
                float[] times = decoder.readFloats(sampler.input);
                float[] values = decoder.readFloats(sampler.output);
                // A missing or unrecognised interpolation is treated as LINEAR.
                AnimationChannel.Interpolation interp = switch (sampler.interpolation == null ? "LINEAR" : sampler.interpolation) {
                    case "STEP" -> AnimationChannel.Interpolation.STEP;
                    case "CUBICSPLINE" -> AnimationChannel.Interpolation.CUBICSPLINE;
                    default -> AnimationChannel.Interpolation.LINEAR;
                };
                channels.add(new AnimationChannel(nodes.get(gc.target.node), path, interp, times, values));
            }
            // Animations with no usable channels are not added at all.
            if (channels.isEmpty()) continue;
            String name = ga.name != null && !ga.name.isEmpty() ? ga.name : "animation" + anonymous++;
            String unique = name;
            int dup = 1;
            while (model.animations.containsKey(unique)) unique = name + "." + dup++;
            model.animations.put(unique, new Animation(unique, channels));
        }
    }

    // -------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------

    private static String urlDecode(String s, Charset charset) {
        // A URI's "+" is a literal plus, so it is escaped before URLDecoder, which would turn it into
        // a space. A malformed escape such as "%zz" makes it throw, and the undecoded string is then
        // returned as is.
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), charset);
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAllQuietly(InputStream is) {
        // Try-with-resources closes the stream on success and on failure alike.
        try (InputStream stream = is) {
            return stream.readAllBytes();
        } catch (Exception e) {
            // The unchecked wrapper lets this run inside Optional.map, whose function cannot throw
            // checked exceptions.
            throw new ModelLoadException("Failed reading sibling resource", e);
        }
    }
}
