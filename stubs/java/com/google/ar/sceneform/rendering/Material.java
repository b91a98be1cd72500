// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Material: a material as data, its named parameters
// (colours, floats, textures). Built from a model's part or by MaterialFactory; nothing is drawn.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Material {
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    Material() {}

    Material withParameter(String name, Object value) {
        parameters.put(name, value instanceof Color ? new Color((Color) value) : value);
        return this;
    }

    /** An independent copy: later changes to either leave the other alone. */
    public Material makeCopy() {
        Material copy = new Material();
        for (Map.Entry<String, Object> e : parameters.entrySet()) copy.withParameter(e.getKey(), e.getValue());
        return copy;
    }

    public void setBoolean(String name, boolean value) { parameters.put(name, value); }

    public void setInt(String name, int value) { parameters.put(name, value); }

    public void setFloat(String name, float value) { parameters.put(name, value); }

    public void setFloat2(String name, float x, float y) { parameters.put(name, new float[] {x, y}); }

    public void setFloat3(String name, float x, float y, float z) { parameters.put(name, new float[] {x, y, z}); }

    public void setFloat4(String name, float x, float y, float z, float w) { parameters.put(name, new Color(x, y, z, w)); }

    public void setFloat4(String name, Color color) { parameters.put(name, new Color(color)); }

    public void setTexture(String name, Texture texture) { parameters.put(name, texture); }

    /** The value last set under this name (a Float, Color, Texture, ...), or null. For looking at the data. */
    public Object getParameter(String name) { return parameters.get(name); }

    public Map<String, Object> getParameters() { return Collections.unmodifiableMap(parameters); }

    public static Builder builder() { return new Builder(); }

    /** Material sources are compiled material files; the stand-in takes the resource only as the material's identity. */
    public static final class Builder {
        private Object registryId;
        private int resource;

        public Builder setSource(Context context, int resource) {
            this.resource = resource;
            return this;
        }

        public Builder setRegistryId(Object registryId) {
            this.registryId = registryId;
            return this;
        }

        public CompletableFuture<Material> build() {
            return CompletableFuture.completedFuture(new Material().withParameter("source", resource));
        }
    }
}
