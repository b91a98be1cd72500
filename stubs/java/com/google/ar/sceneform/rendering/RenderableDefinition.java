// Stand-in for Sceneform's com.google.ar.sceneform.rendering.RenderableDefinition: geometry given in code (vertices and
// submeshes of triangle indices, each with its material).
package com.google.ar.sceneform.rendering;

import java.util.ArrayList;
import java.util.List;

public class RenderableDefinition {
    private final List<Vertex> vertices;
    private final List<Submesh> submeshes;

    private RenderableDefinition(List<Vertex> vertices, List<Submesh> submeshes) {
        this.vertices = vertices;
        this.submeshes = submeshes;
    }

    public List<Vertex> getVertices() { return vertices; }

    public List<Submesh> getSubmeshes() { return submeshes; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private List<Vertex> vertices = new ArrayList<>();
        private List<Submesh> submeshes = new ArrayList<>();

        public Builder setVertices(List<Vertex> vertices) { this.vertices = new ArrayList<>(vertices); return this; }

        public Builder setSubmeshes(List<Submesh> submeshes) { this.submeshes = new ArrayList<>(submeshes); return this; }

        /** Checks that every index names a vertex. */
        public RenderableDefinition build() {
            for (Submesh s : submeshes) {
                for (int i : s.getTriangleIndices()) {
                    if (i < 0 || i >= vertices.size()) throw new IllegalStateException("Triangle index " + i + " out of " + vertices.size() + " vertices");
                }
            }
            return new RenderableDefinition(vertices, submeshes);
        }
    }

    public static class Submesh {
        private final List<Integer> triangleIndices;
        private final Material material;
        private final String name;

        private Submesh(Builder b) {
            triangleIndices = b.indices;
            material = b.material;
            name = b.name;
        }

        public List<Integer> getTriangleIndices() { return triangleIndices; }

        public Material getMaterial() { return material; }

        public String getName() { return name; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private List<Integer> indices = new ArrayList<>();
            private Material material;
            private String name;

            public Builder setTriangleIndices(List<Integer> indices) { this.indices = new ArrayList<>(indices); return this; }

            public Builder setMaterial(Material material) { this.material = material; return this; }

            public Builder setName(String name) { this.name = name; return this; }

            public Submesh build() { return new Submesh(this); }
        }
    }
}
