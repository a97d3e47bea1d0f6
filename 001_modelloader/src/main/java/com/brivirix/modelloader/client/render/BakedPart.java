package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.geom.AABB;
import com.brivirix.modelloader.api.geom.Vertex;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.ModelMesh;
import com.brivirix.modelloader.api.model.ModelNode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One mesh, fully baked for GPU rendering.
 *
 * <p>Vertex baking happens at construction:
 * <ul>
 *   <li>The material's base colour is multiplied into every vertex colour once, so
 *       the renderer never has to do it per face.</li>
 *   <li>Indices are expanded into a plain vertex list (no index-buffer indirection
 *       on the draw call).</li>
 *   <li>Vertex data is held in a pre-packed {@code float[]}, 12 floats per vertex.</li>
 * </ul>
 *
 * <p>Two paths share the same {@code float[]}:
 * <ul>
 *   <li>Immediate mode ({@link #emitTo}) replays it verbatim through a
 *       {@link VertexConsumer}.</li>
 *   <li>Retained mode ({@link #draw}) uploads it into a {@link VertexBuffer} and
 *       then issues one draw call per part. The VBO is rebuilt only when the
 *       packed light or the shader state version changes, or after
 *       {@link #invalidate()}.</li>
 * </ul>
 */
public final class BakedPart {

  public final String partName;
  public final ModelNode node;
  public final Material material;
  /** Local-space bounds of the mesh, for frustum culling. */
  public final AABB localBounds;
  public final int triangleCount;
  /** True when back-face culling is safe (i.e. the material is not double-sided). */
  public final boolean cullable;
  private VertexBuffer vertexBuffer;
  private boolean uploaded = false;
  /**
   * -1 means nothing has been baked yet; ensureUploaded() and buffer() test for a value of at
   * least 0 before reusing it.
   */
  private int bakedLight = -1;
  /**
   * Together with uploaded being false, this makes the first ensureUploaded call always upload.
   */
  private int bakedShaderVersion = Integer.MIN_VALUE;
  private final PendingBuffer pending;
  /**
   * Static, so every part shares one builder. Uploads must stay on the render thread, which
   * ensureUploaded asserts before each upload.
   */
  private static BufferBuilder uploadBuilder;
  private float[] collisionPositions;

  public ResourceLocation texture() { return material.resolvedTexture; }

  /** Flat XYZ array of this part's local-space vertex positions — the exact
   *  geometry the renderer draws. Built lazily on first request, then cached. */
  public float[] collisionPositions() {
    float[] cached = collisionPositions;
    // The cache lasts until dropCollisionCache() or close() clears it.
    if (cached != null) return cached;
    // Unpack the position triples from the fused vertex data.
    float[] d = pending.floatData;
    int n = pending.vertexCount;
    // Positions are the first three of every 12 floats. For example, 2 triangles give 6 vertices,
    // so this array holds 18 floats.
    float[] p = new float[n * 3];
    for (int i = 0; i < n; i++) { int o = i * 12; p[i * 3] = d[o]; p[i * 3 + 1] = d[o + 1]; p[i * 3 + 2] = d[o + 2]; }
    collisionPositions = p;
    return p;
  }

  /** Discard the collision cache (forces a rebuild on the next request). */
  public void dropCollisionCache() { collisionPositions = null; }

  private BakedPart(ModelMesh mesh, ModelNode node, PendingBuffer pending) {
    this.partName = node.name;
    this.node = node;
    this.material = mesh.material;
    this.localBounds = mesh.bounds.copy();
    this.triangleCount = mesh.triangleCount();
    this.cullable = !mesh.material.doubleSided;
    this.pending = pending;
  }

  public static BakedPart bake(ModelMesh mesh, ModelNode node) {
    // Vertex data is packed into its own array here, so later edits to the mesh's vertices or
    // material colour do not reach this part.
    return new BakedPart(mesh, node, PendingBuffer.build(mesh));
  }

  /** Shared builder used for every VBO upload. */
  private static BufferBuilder uploadBuilder() {
    if (uploadBuilder == null) {
      uploadBuilder = new BufferBuilder(2097152);
    }
    return uploadBuilder;
  }

  /** Uploads the VBO unless it is already current for this light and shader state. */
  public void ensureUploaded(int packedLight) {
    int shaderVersion = ShaderDetection.stateVersion();
    // Light is baked into the VBO, so a new light or shader state needs a re-upload. invalidate()
    // forces one even when both still match.
    if (uploaded && bakedLight == packedLight && bakedShaderVersion == shaderVersion) return;
    // Checked only when an upload will really run, because it writes the shared static builder and
    // the buffer.
    RenderSystem.assertOnRenderThread();
    upload(packedLight, shaderVersion);
  }

  /** Uploads with the last baked light, or full brightness if none yet. */
  public void ensureUploaded() {
    // Same default as buffer(), so both paths upload the same way before any light has been baked.
    ensureUploaded(bakedLight >= 0 ? bakedLight : 15728880);
  }

  /**
   * Keeps the existing VertexBuffer; the next upload writes into it again.
   */
  public void invalidate() { uploaded = false; }

  private void upload(int packedLight, int shaderVersion) {
    BufferBuilder builder = uploadBuilder();
    builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
    // The light value is written into every vertex here.
    pending.emit(builder, packedLight);
    BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
    if (vertexBuffer == null) {
      // Created once and reused by later uploads until close() releases it.
      vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
    }
    vertexBuffer.m_85921_();
    vertexBuffer.m_231221_(rendered);
    VertexBuffer.m_85931_();
    // Recorded only after the upload calls return, so a throw leaves the part marked stale.
    bakedLight = packedLight;
    bakedShaderVersion = shaderVersion;
    uploaded = true;
  }

  /** Immediate-mode path: replay the cached vertex data through a consumer. No alloc. */
  public void emitTo(VertexConsumer out, Matrix4f pose, Matrix3f normalMat,
                     int packedLight, int packedOverlay, float alpha) {
    float[] d = pending.floatData;
    int n = pending.vertexCount;
    for (int i = 0; i < n; i++) {
      int o = i * 12;
      // The alpha argument scales the baked alpha, e.g. 0.5 × 0.5 gives 0.25. Light and overlay
      // come from the arguments, so this path never needs a re-upload.
      out.m_252986_(pose, d[o], d[o + 1], d[o + 2])
          .m_85950_(d[o + 8], d[o + 9], d[o + 10], d[o + 11] * alpha)
          .m_7421_(d[o + 6], d[o + 7])
          .m_86008_(packedOverlay)
          .m_85969_(packedLight)
          .m_252939_(normalMat, d[o + 3], d[o + 4], d[o + 5])
          .m_5752_();
    }
  }

  public int vertexCount() { return pending.vertexCount; }

  /** Retained-mode path: one draw call from the uploaded VBO. */
  public void draw() {
    // buffer() uploads first if the VBO is stale or missing.
    VertexBuffer vb = buffer();
    vb.m_85921_();
    vb.m_166882_();
    VertexBuffer.m_85931_();
  }

  public VertexBuffer buffer() {
    ensureUploaded(bakedLight >= 0 ? bakedLight : 15728880);
    return vertexBuffer;
  }

  public boolean isUploaded() { return uploaded; }

  public int bakedLight() { return bakedLight; }

  /**
   * Resets every sentinel but keeps the packed data, so a later draw() can build a new VBO.
   */
  public void close() {
    if (vertexBuffer != null) {
      vertexBuffer.close();
      vertexBuffer = null;
    }
    uploaded = false;
    bakedLight = -1;
    bakedShaderVersion = Integer.MIN_VALUE;
    collisionPositions = null;
  }

  /**
   * Holds a tightly packed vertex data buffer, ready to be replayed.
   * Layout per vertex: position (0-2), normal (3-5), uv (6-7), colour (8-11).
   */
  private static final class PendingBuffer {
    final float[] floatData;
    final int vertexCount;
    private PendingBuffer(float[] floatData, int vertexCount) {
      this.floatData = floatData;
      this.vertexCount = vertexCount;
    }

    static PendingBuffer build(ModelMesh mesh) {
      int[] idx = mesh.indices;
      int n = idx.length;
      // One vertex per index, so shared vertices repeat. A quad with 6 indices becomes 6 vertices,
      // which is 72 floats.
      float[] data = new float[n * 12];
      Vector3f normal = new Vector3f();
      float mr = mesh.material.baseR;
      float mg = mesh.material.baseG;
      float mb = mesh.material.baseB;
      float ma = mesh.material.baseA;
      for (int i = 0; i < n; i++) {
        Vertex v = mesh.vertices.get(idx[i]);
        int o = i * 12;
        data[o] = v.x;
        data[o + 1] = v.y;
        data[o + 2] = v.z;
        normal.set(v.nx, v.ny, v.nz);
        // Degenerate normals fall back to straight up.
        if (normal.lengthSquared() < 1e-8f) {
          normal.set(0f, 1f, 0f);
        } else {
          normal.normalize();
        }
        data[o + 3] = normal.x;
        data[o + 4] = normal.y;
        data[o + 5] = normal.z;
        data[o + 6] = v.u;
        data[o + 7] = v.v;
        // The base colour is applied once here, e.g. vertex red 1.0 × base 0.8 is stored as 0.8.
        data[o + 8] = v.r * mr;
        data[o + 9] = v.g * mg;
        data[o + 10] = v.b * mb;
        data[o + 11] = v.a * ma;
      }
      return new PendingBuffer(data, n);
    }

    void emit(BufferBuilder builder, int packedLight) {
      // The VBO path always uses this one overlay value; emitTo takes the overlay on each call.
      int overlay = OverlayTexture.f_118083_;
      float[] d = floatData;
      for (int i = 0; i < vertexCount; i++) {
        int o = i * 12;
        // The argument order differs from the storage order: position, colour, uv, overlay, light,
        // normal.
        builder.m_5954_(d[o], d[o + 1], d[o + 2], d[o + 8], d[o + 9], d[o + 10], d[o + 11], d[o + 6], d[o + 7],
            overlay, packedLight, d[o + 3], d[o + 4], d[o + 5]);
      }
    }
  }
}
