/*
 * Keeps one GPU occlusion query per BakedPart so that parts hidden behind other geometry can be
 * skipped. Each refreshQuery call reads the previous query's result only once it is available, so
 * it never waits on the GPU. When no query is in flight, it then starts a new
 * GL_ANY_SAMPLES_PASSED query around a drawn bounding box. wasVisible reports the last result
 * read, so the answer it gives lags the current frame. evictStale drops parts that have stopped
 * being refreshed, and any GL failure switches the culler off so that everything draws.
 */
package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.geom.AABB;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class OcclusionCuller {

    private static final int NONE = 0;

    /**
     * lastVisible starts true so a part still draws before its first result arrives; resultPending
     * marks a query that has been issued but not yet read.
     */
    private static final class Query {
        int id = NONE;
        boolean lastVisible = true;
        boolean resultPending = false;
        int idleFrames = 0;
    }

    private final Map<BakedPart, Query> queries = new HashMap<>();
    private boolean supported = true;
    private int frame = 0;

    public void beginFrame() { frame++; }

    /**
     * Returns true for a part that has never been queried, and for every part after a failure, so
     * culling can only hide parts it has measured.
     */
    public boolean wasVisible(BakedPart part) {
        if (!supported) return true;
        Query q = queries.get(part);
        return q == null || q.lastVisible;
    }

    public void refreshQuery(BakedPart part, Matrix4f mvp, AABB localBounds) {
        if (!supported) return;
        try {
            Query q = queries.computeIfAbsent(part, p -> new Query());

            // Checking availability first keeps the read from stalling the pipeline; if the result
            // is not ready, the old lastVisible is kept and no new query starts.
            if (q.resultPending && q.id != NONE) {
                int available = GL15.glGetQueryObjecti(q.id, GL15.GL_QUERY_RESULT_AVAILABLE);
                if (available != 0) {
                    int samples = GL15.glGetQueryObjecti(q.id, GL15.GL_QUERY_RESULT);
                    q.lastVisible = samples != 0;
                    q.resultPending = false;
                }
            }

            // A new query starts only after the previous result has been read, so each id has at
            // most one query outstanding and is reused from frame to frame.
            if (!q.resultPending) {
                if (q.id == NONE) q.id = GL33.glGenQueries();
                GL33.glBeginQuery(GL33.GL_ANY_SAMPLES_PASSED, q.id);
                OcclusionBox.drawBox(mvp, localBounds);
                GL33.glEndQuery(GL33.GL_ANY_SAMPLES_PASSED);
                q.resultPending = true;
            }

            // Resetting the counter here keeps every part refreshed since the last evictStale call
            // from being evicted.
            q.idleFrames = 0;
        } catch (Throwable t) {
            // Once this is false, refreshQuery does nothing and wasVisible returns true.
            supported = false;
        }
    }

    /**
     * Each call ages every entry by one, so a part left unrefreshed is removed on the 61st call
     * and its query deleted; refreshing it later starts over with lastVisible true.
     */
    public void evictStale() {
        if (queries.isEmpty()) return;
        queries.entrySet().removeIf(e -> {
            Query q = e.getValue();
            if (++q.idleFrames > 60) {
                if (q.id != NONE) {
                    try { GL15.glDeleteQueries(q.id); } catch (Throwable ignored) {}
                }
                return true;
            }
            return false;
        });
    }

    public void dispose() {
        for (Query q : queries.values()) {
            if (q.id != NONE) {
                try { GL15.glDeleteQueries(q.id); } catch (Throwable ignored) {}
            }
        }
        queries.clear();
    }

    public boolean isSupported() { return supported; }
}
