/*
 * Plain data classes mirroring the glTF JSON document, with one public field per property and
 * nested classes for each object kind. Objects refer to each other by integer index into the
 * top-level lists; for example, an Accessor names a BufferView, which names a Buffer. Boxed
 * Integer, Float and Boolean fields can be null to mark an absent property, while primitive fields
 * default to 0 or false.
 */
package com.brivirix.modelloader.loader.gltf;

import java.util.List;
import java.util.Map;

/**
 * Minimal POJO mirrors of the glTF JSON subset this loader understands.
 */
public class GltfJson {
    public Asset asset;
    /**
     * Index into scenes; null when the document names no default scene.
     */
    public Integer scene;
    public List<Scene> scenes;
    public List<Node> nodes;
    public List<Mesh> meshes;
    public List<Material> materials;
    public List<Accessor> accessors;
    public List<BufferView> bufferViews;
    public List<Buffer> buffers;
    public List<Animation> animations;
    public List<Skin> skins;
    public List<Texture> textures;
    public List<Image> images;
    public List<Sampler> samplers;

    public static class Asset {
        public String version;
        public String generator;
        public String copyright;
    }

    public static class Scene {
        public String name;
        public int[] nodes;
    }

    public static class Node {
        public String name;
        public Integer mesh;
        public Integer skin;
        public int[] children;
        public float[] translation;
        public float[] rotation;
        public float[] scale;
        public float[] matrix;
    }

    public static class Mesh {
        public String name;
        public List<Primitive> primitives;
    }

    public static class Primitive {
        /**
         * Maps attribute names to accessor indices.
         */
        public Map<String, Integer> attributes;
        public Integer indices;
        public Integer material;
        public Integer mode; // 4=TRIANGLES
    }

    public static class Material {
        public String name;
        public PbrMetallicRoughness pbrMetallicRoughness;
        public TextureRef normalTexture;
        public TextureRef occlusionTexture;
        public TextureRef emissiveTexture;
        public float[] emissiveFactor;
        public String alphaMode;
        public Float alphaCutoff;
        public Boolean doubleSided;
        public Map<String, Object> extensions;
    }

    public static class PbrMetallicRoughness {
        public float[] baseColorFactor;
        public TextureRef baseColorTexture;
        public TextureRef metallicRoughnessTexture;
        public Float metallicFactor;
        public Float roughnessFactor;
    }

    public static class TextureRef {
        public Integer index;
        public Integer texCoord;
    }

    public static class Accessor {
        /**
         * Index into bufferViews; when null, GltfAccessorDecoder returns a zero-filled array
         * instead of reading bytes.
         */
        public Integer bufferView;
        public Integer byteOffset;
        /**
         * One of the code constants declared in GltfAccessorDecoder, which rejects any other
         * value.
         */
        public int componentType;
        public boolean normalized;
        /**
         * Number of elements, not bytes or components; the decoder multiplies it by the type's
         * component count.
         */
        public int count;
        public String type;
        public float[] min;
        public float[] max;
    }

    public static class BufferView {
        /**
         * Index into the raw buffer arrays handed to GltfAccessorDecoder.
         */
        public int buffer;
        public Integer byteOffset;
        public int byteLength;
        /**
         * Bytes between the starts of consecutive elements; null or 0 makes the decoder treat
         * elements as tightly packed.
         */
        public Integer byteStride;
        public Integer target;
    }

    public static class Buffer {
        public String uri;
        public int byteLength;
    }

    public static class Animation {
        public String name;
        public List<AnimChannel> channels;
        public List<AnimSampler> samplers;
    }

    public static class AnimChannel {
        public int sampler;
        public AnimTarget target;
    }

    public static class AnimTarget {
        public Integer node;
        public String path;
    }

    public static class AnimSampler {
        public int input;
        public int output;
        public String interpolation;
    }

    public static class Skin {
        public String name;
        public Integer inverseBindMatrices;
        public Integer skeleton;
        public int[] joints;
    }

    public static class Texture {
        public Integer source;
        public Integer sampler;
    }

    public static class Image {
        /**
         * Image bytes come either from this uri or from the bufferView below.
         */
        public String uri;
        public String mimeType;
        public Integer bufferView;
        public String name;
    }

    public static class Sampler {
        public Integer magFilter;
        public Integer minFilter;
        public Integer wrapS;
        public Integer wrapT;
    }
}
