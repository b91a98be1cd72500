// Stand-in for Sceneform's com.google.ar.sceneform.rendering.MaterialFactory: plain coloured materials.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {
    public static final String MATERIAL_COLOR = "color";
    public static final String MATERIAL_TEXTURE = "texture";
    public static final String MATERIAL_METALLIC = "metallic";
    public static final String MATERIAL_ROUGHNESS = "roughness";
    public static final String MATERIAL_REFLECTANCE = "reflectance";

    private MaterialFactory() {}

    /**
     * The context is not used and the returned future is already complete; Sceneform loads the
     * material asynchronously and the future completes later.
     */
    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(lit(new Material().withParameter("blending", "opaque").withParameter(MATERIAL_COLOR, color)));
    }

    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(lit(new Material().withParameter("blending", "transparent").withParameter(MATERIAL_COLOR, color)));
    }

    public static CompletableFuture<Material> makeOpaqueWithTexture(Context context, Texture texture) {
        return CompletableFuture.completedFuture(lit(new Material().withParameter("blending", "opaque").withParameter(MATERIAL_TEXTURE, texture)));
    }

    private static Material lit(Material m) {
        m.setFloat(MATERIAL_METALLIC, 0f);
        m.setFloat(MATERIAL_ROUGHNESS, 0.4f);
        m.setFloat(MATERIAL_REFLECTANCE, 0.5f);
        return m;
    }
}
