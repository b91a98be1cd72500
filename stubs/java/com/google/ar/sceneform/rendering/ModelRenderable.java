// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable: a 3D model as data. Built from code
// (RenderableDefinition) or from a model file; the stand-in's model files (.sfb here) are text in the stubs' mesh
// format (MESH-FORMAT.md: "m" starts a part with its material, "v" vertices, "f" triangles).
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private int vertexCount;
    private List<List<Integer>> triangles = new ArrayList<>();

    private ModelRenderable() {}

    private ModelRenderable(ModelRenderable other) {
        super(other);
        vertexCount = other.vertexCount;
        triangles = other.triangles;
    }

    public int getVertexCount() { return vertexCount; }

    /** The triangle indices of a submesh. */
    public List<Integer> getTriangleIndices(int submeshIndex) { return triangles.get(submeshIndex); }

    @Override
    public ModelRenderable makeCopy() { return new ModelRenderable(this); }

    public static Builder builder() { return new Builder(); }

    static ModelRenderable fromShape(Box bounds, Material material) {
        ModelRenderable r = new ModelRenderable();
        r.addSubmesh("shape", material);
        r.triangles.add(new ArrayList<>());
        r.setBounds(bounds);
        return r;
    }

    public static final class Builder {
        private Context context;
        private Callable<InputStream> inputStreamCreator;
        private Uri uri;
        private RenderableDefinition definition;
        private Object registryId;

        public Builder setSource(Context context, Callable<InputStream> inputStreamCreator) {
            this.context = context;
            this.inputStreamCreator = inputStreamCreator;
            return this;
        }

        public Builder setSource(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
            return this;
        }

        public Builder setSource(RenderableDefinition definition) {
            this.definition = definition;
            return this;
        }

        /**
         * The registry id is stored but never read by build, so each build parses its source
         * again; in Sceneform the same id shares one loaded model.
         */
        public Builder setRegistryId(Object registryId) {
            this.registryId = registryId;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> result = new CompletableFuture<>();
            try {
                // The future is already complete or failed when build returns; Sceneform loads the
                // model asynchronously and completes it later.
                result.complete(definition != null ? fromDefinition(definition) : fromStream(open()));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
            return result;
        }

        private InputStream open() throws Exception {
            if (inputStreamCreator != null) return inputStreamCreator.call();
            if (uri == null) throw new IllegalStateException("ModelRenderable has no source");
            String path = uri.getPath();
            if (path != null && path.startsWith("/android_asset/")) return context.getAssets().open(path.substring(15));
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new java.io.FileInputStream(path);
            return context.getContentResolver().openInputStream(uri);
        }
    }

    private static ModelRenderable fromDefinition(RenderableDefinition definition) {
        ModelRenderable r = new ModelRenderable();
        List<Vector3> positions = new ArrayList<>();
        for (Vertex v : definition.getVertices()) positions.add(v.getPosition());
        for (RenderableDefinition.Submesh s : definition.getSubmeshes()) {
            r.addSubmesh(s.getName(), s.getMaterial());
            r.triangles.add(new ArrayList<>(s.getTriangleIndices()));
        }
        r.vertexCount = positions.size();
        r.setBounds(bounds(positions));
        return r;
    }

    private static ModelRenderable fromStream(InputStream in) throws IOException {
        ModelRenderable r = new ModelRenderable();
        List<Vector3> positions = new ArrayList<>();
        int objectBase = 0;
        List<Integer> current = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] t = line.split("\\s+");
                try {
                    switch (t[0]) {
                        case "o":
                            objectBase = positions.size();
                            current = null;
                            break;
                        case "m": {
                            Color c = new Color(Float.parseFloat(t[2]), Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5]));
                            Material m = new Material()
                                    .withParameter(MaterialFactory.MATERIAL_COLOR, c)
                                    .withParameter("baseColorFactor", c)
                                    .withParameter(MaterialFactory.MATERIAL_METALLIC, 0f)
                                    .withParameter(MaterialFactory.MATERIAL_ROUGHNESS, 0.4f)
                                    .withParameter(MaterialFactory.MATERIAL_REFLECTANCE, 0.5f);
                            if (t.length > 6) m.withParameter("texturePath", t[6]);
                            r.addSubmesh(t[1], m);
                            current = new ArrayList<>();
                            r.triangles.add(current);
                            break;
                        }
                        case "v":
                            positions.add(new Vector3(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
                            break;
                        case "f":
                            if (current == null) {
                                r.addSubmesh("default", new Material().withParameter(MaterialFactory.MATERIAL_COLOR, new Color()));
                                current = new ArrayList<>();
                                r.triangles.add(current);
                            }
                            for (int i = 1; i <= 3; i++) {
                                int index = objectBase + Integer.parseInt(t[i]);
                                if (index >= positions.size() || Integer.parseInt(t[i]) < 0) throw new IOException("bad vertex index");
                                current.add(index);
                            }
                            break;
                        default:
                            break; // normals, uvs, instances, lights, layers and cameras don't change a model's parts
                    }
                } catch (RuntimeException e) {
                    throw new IOException("Model file line " + lineNo + ": " + line, e);
                }
            }
        }
        if (r.getSubmeshCount() == 0) throw new IOException("Model file has no parts");
        r.vertexCount = positions.size();
        r.setBounds(bounds(positions));
        return r;
    }

    private static Box bounds(List<Vector3> points) {
        if (points.isEmpty()) return new Box(Vector3.zero());
        Vector3 min = new Vector3(points.get(0)), max = new Vector3(points.get(0));
        for (Vector3 p : points) {
            min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
            max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        }
        return new Box(Vector3.subtract(max, min), Vector3.add(min, max).scaled(0.5f));
    }
}
