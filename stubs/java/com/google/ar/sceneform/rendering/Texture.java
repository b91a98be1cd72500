// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Texture: an image as data (where it came from, its size,
// usage and sampler). Building it reads the image (file, asset or content URI, or a raw resource) to check it decodes.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Texture {
    public enum Usage { COLOR, NORMAL, DATA }

    private static final Map<Object, CompletableFuture<Texture>> REGISTRY = new HashMap<>();

    private final Uri source;
    private final int width;
    private final int height;
    private final Usage usage;
    private final Sampler sampler;

    private Texture(Uri source, int width, int height, Usage usage, Sampler sampler) {
        this.source = source;
        this.width = width;
        this.height = height;
        this.usage = usage;
        this.sampler = sampler;
    }

    public Uri getSource() { return source; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Usage getUsage() { return usage; }

    public Sampler getSampler() { return sampler; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Context context;
        private Uri uri;
        private int resource;
        private Usage usage = Usage.COLOR;
        private Sampler sampler = Sampler.builder().build();
        private Object registryId;

        public Builder setSource(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
            return this;
        }

        public Builder setSource(Context context, int resource) {
            this.context = context;
            this.resource = resource;
            return this;
        }

        public Builder setUsage(Usage usage) { this.usage = usage; return this; }

        public Builder setSampler(Sampler sampler) { this.sampler = sampler; return this; }

        public Builder setRegistryId(Object registryId) { this.registryId = registryId; return this; }

        /** Same registry id, same texture (loaded once). */
        public CompletableFuture<Texture> build() {
            if (registryId != null) {
                synchronized (REGISTRY) {
                    CompletableFuture<Texture> known = REGISTRY.get(registryId);
                    if (known != null && !known.isCompletedExceptionally()) return known;
                    CompletableFuture<Texture> made = load();
                    REGISTRY.put(registryId, made);
                    return made;
                }
            }
            return load();
        }

        private CompletableFuture<Texture> load() {
            // Only the image's bounds are decoded and no pixels are kept, and the future is
            // already complete or failed on return; Sceneform loads the texture asynchronously.
            CompletableFuture<Texture> result = new CompletableFuture<>();
            try (InputStream in = open()) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, o);
                if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("Not an image: " + describe());
                Uri source = uri != null ? uri : Uri.parse("android.resource://" + context.getPackageName() + "/" + resource);
                result.complete(new Texture(source, o.outWidth, o.outHeight, usage, sampler));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
            return result;
        }

        private InputStream open() throws IOException {
            if (uri == null) return context.getResources().openRawResource(resource);
            String path = uri.getPath();
            if ("file".equals(uri.getScheme()) && path != null && path.startsWith("/android_asset/")) {
                return context.getAssets().open(path.substring("/android_asset/".length()));
            }
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileInputStream(path);
            return context.getContentResolver().openInputStream(uri);
        }

        private String describe() { return uri != null ? uri.toString() : "resource " + resource; }
    }

    public static class Sampler {
        public enum MinFilter { NEAREST, LINEAR, NEAREST_MIPMAP_NEAREST, LINEAR_MIPMAP_NEAREST, NEAREST_MIPMAP_LINEAR, LINEAR_MIPMAP_LINEAR }

        public enum MagFilter { NEAREST, LINEAR }

        public enum WrapMode { CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }

        private final MinFilter minFilter;
        private final MagFilter magFilter;
        private final WrapMode wrapModeS;
        private final WrapMode wrapModeT;
        private final WrapMode wrapModeR;

        private Sampler(Builder b) {
            minFilter = b.minFilter;
            magFilter = b.magFilter;
            wrapModeS = b.wrapModeS;
            wrapModeT = b.wrapModeT;
            wrapModeR = b.wrapModeR;
        }

        public MinFilter getMinFilter() { return minFilter; }

        public MagFilter getMagFilter() { return magFilter; }

        public WrapMode getWrapModeS() { return wrapModeS; }

        public WrapMode getWrapModeT() { return wrapModeT; }

        public WrapMode getWrapModeR() { return wrapModeR; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private MinFilter minFilter = MinFilter.LINEAR_MIPMAP_LINEAR;
            private MagFilter magFilter = MagFilter.LINEAR;
            private WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
            private WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;
            private WrapMode wrapModeR = WrapMode.CLAMP_TO_EDGE;

            public Builder setMinFilter(MinFilter f) { minFilter = f; return this; }

            public Builder setMagFilter(MagFilter f) { magFilter = f; return this; }

            public Builder setWrapMode(WrapMode m) { wrapModeS = wrapModeT = wrapModeR = m; return this; }

            public Builder setWrapModeS(WrapMode m) { wrapModeS = m; return this; }

            public Builder setWrapModeT(WrapMode m) { wrapModeT = m; return this; }

            public Builder setWrapModeR(WrapMode m) { wrapModeR = m; return this; }

            public Sampler build() { return new Sampler(this); }
        }
    }
}
