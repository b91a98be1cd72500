/*
 * Shows thumbnails in ImageViews through a lazily created singleton holding two maps. The first
 * records which view currently wants which (thumbnail URI, main file path) key; the second holds
 * loaded bitmaps by URI string. loadThumbnail binds a view to a key, then serves the bitmap from
 * the map or fetches it with Picasso while bypassing Picasso's caches. onImageLoaded stores the
 * result and draws it only into the view still bound to that key, so a rebound view never gets
 * another key's image. A loaded bitmap can also be saved to a local file, after which any entry
 * under that file's URI is dropped.
 */
package net.bririvex.nomad.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.utils.BitmapUtils;
import net.bririvex.utils.FileInfoUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ThumbnailManager {

    /**
     * Each bound view maps to its key; binding the same view again overwrites its entry.
     */
    private final Map<ImageView, Pair<Uri, String>> fImageToPath = new HashMap<>();
    /**
     * Bitmaps keyed by thumbnail URI string; not final because setCache can swap in a whole map.
     */
    private Map<String, Bitmap> fPathToBitmap = new HashMap<>();
    private ThumbnailAnimationDelegate fAnimationDelegate;

    private static ThumbnailManager fInstance;

    private ThumbnailManager() {
    }

    public static ThumbnailManager getInstance() {
        if (fInstance == null) {
            fInstance = new ThumbnailManager();
        }
        return fInstance;
    }

    private Pair<Uri, String> getKey(Uri path, String filePath) {
        return new Pair<>(path, filePath);
    }

    public void loadThumbnail(ImageView imageView, Uri thumbnailUri, String mainFilePath, int placeholderId, String newPath) {
        Pair<Uri, String> key = getKey(thumbnailUri, mainFilePath);
        // Unbind the view that was showing this key, so a loaded bitmap lands only in the newest
        // view.
        ImageView oldImageViewForPath = getImageForPath(key);
        if (oldImageViewForPath != null) {
            //remove old view from image to path map
            fImageToPath.remove(oldImageViewForPath);
        }

        //add it to map
        fImageToPath.put(imageView, key);

        //is the bitmap cached?
        if (fPathToBitmap.containsKey(thumbnailUri.toString())) {
            // A cached bitmap is applied synchronously with isFresh false, so it skips the
            // animation delegate.
            onImageLoaded(fPathToBitmap.get(thumbnailUri.toString()), thumbnailUri.toString(), mainFilePath, newPath, false);
        } else {
            //if not start loading it
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    onImageLoaded(bitmap, thumbnailUri.toString(), mainFilePath, newPath, true);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // Failures are only printed; the binding stays in place.
                    e.printStackTrace();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // Picasso holds a Target only weakly, so the tag keeps this callback reachable until
            // the load finishes.
            imageView.setTag(target);
            Drawable placeHolderDrawable = ResourcesCompat.getDrawable(imageView.getContext().getResources(), placeholderId, null);
            // Picasso's memory and HTTP caches are skipped for reads and writes, so fPathToBitmap
            // is the only cache; results arrive resized and center-cropped to 300 by 300.
            Picasso.get().load(thumbnailUri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .placeholder(placeHolderDrawable)
                    .resize(300, 300)
                    .centerCrop()
                    .into(target);
        }
    }

    public void clearLoadThumbnail(ImageView imageView) {
        // A load still in flight for this view is then cached but not displayed.
        fImageToPath.remove(imageView);
    }

    /**
     * cachedKey is the thumbnail URI string; it is parsed back into a Uri to rebuild the binding
     * key.
     */
    private void onImageLoaded(Bitmap bitmap, String cachedKey, String mainFilePath, String newPath, boolean isFresh) {
        //save to cache
        fPathToBitmap.put(cachedKey, bitmap);

        //check if this view is still active
        ImageView imageView = getImageForPath(getKey(Uri.parse(cachedKey), mainFilePath));

        if (imageView != null) {
            // Only Picasso loads go through the delegate; cached hits, and loads when no delegate
            // is set, are applied directly with FIT_CENTER.
            if (isFresh && fAnimationDelegate != null) {
                fAnimationDelegate.animateThumbnail(imageView, bitmap);
            } else {
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        //save it to the local path, if one is given
        if (newPath != null) {
            Observable.fromCallable(() -> BitmapUtils.saveBitmapToFile(bitmap, newPath))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(res -> removeThumbnailFromCache("file://" + newPath, mainFilePath), Throwable::printStackTrace);
        }
    }

    /**
     * Linear scan over every binding; if several views share the key, the last in HashMap
     * iteration order wins, and null means none.
     */
    private ImageView getImageForPath(Pair<Uri, String> key) {
        ImageView targetImageView = null;
        for (Map.Entry<ImageView, Pair<Uri, String>> entry : fImageToPath.entrySet()) {
            ImageView imageView = entry.getKey();
            if (entry.getValue().equals(key)) {
                targetImageView = imageView;
            }
        }
        return targetImageView;
    }

    public void clearImageViewCache() {
        // Drops bindings only; bitmaps stay cached, and pending loads will not display anywhere.
        fImageToPath.clear();
    }

    public void clearBitmapCache() {
        // Views stay bound but show the no-preview drawable and lose their Picasso target, while
        // every cached bitmap is discarded.
        Set<ImageView> imageViews = fImageToPath.keySet();
        for (ImageView iv : imageViews) {
            iv.setImageResource(R.drawable.ic_page_no_preview);
            iv.setTag(null);
        }
        fPathToBitmap.clear();
    }

    public void removeThumbnailFromCache(String downloadedFile, String filePath) {
        // Nothing happens unless a bitmap was cached under this URI string; only then is the
        // matching view reset.
        Bitmap cachedImage = fPathToBitmap.remove(downloadedFile);
        if (cachedImage == null) return;

        ImageView imageView = getImageForPath(getKey(Uri.parse(downloadedFile), filePath));
        if (imageView == null) return;

        imageView.setImageResource(R.drawable.ic_page_no_preview);
        imageView.setTag(null);
    }

    public Map<String, Bitmap> getCache() {
        // Returns the live map, so changes made by the caller affect the manager.
        return fPathToBitmap;
    }

    public void setCache(HashMap<String, Bitmap> cache) {
        // A null cache is ignored and the current map is kept.
        if (cache != null) {
            fPathToBitmap = cache;
        }
    }

    public void setAnimationDelegate(ThumbnailAnimationDelegate animationDelegate) {
        this.fAnimationDelegate = animationDelegate;
    }

    public static int getPlaceholderId(String fileName, boolean isSharedPortal) {
        int placeholderId;
        // Shared portal items always get the presentation placeholder, whatever the file name.
        if (isSharedPortal) {
            placeholderId = R.drawable.ic_placeholder_presentation;
        } else {
            FileInfo.FILETYPE fileType = FileInfoUtils.getFileTypeFromName(fileName);
            switch (fileType) {
                case PDF:
                    placeholderId = R.drawable.ic_placeholder_pdf;
                    break;
                case IMAGE:
                    placeholderId = R.drawable.ic_placeholder_image;
                    break;
                case TEXT:
                    placeholderId = R.drawable.ic_placeholder_text;
                    break;
                // These three types share one placeholder; default covers every other type.
                case BRIRIVEX:
                case VW_VGX:
                case VW_3D_PROJECT:
                    placeholderId = R.drawable.ic_placeholder_bririvex;
                    break;
                case VIDEO:
                    placeholderId = R.drawable.ic_placeholder_video;
                    break;
                default:
                    placeholderId = R.drawable.ic_placeholder_file;
            }
        }
        return placeholderId;
    }

    public interface ThumbnailAnimationDelegate {
        void animateThumbnail(ImageView view, Bitmap bitmap);
    }

    /**
     * Crops the centered square whose side is min(width, height) and paints it as an anti-aliased
     * circle; a 400x300 source gives size 300 and crop offset (50, 0).
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso requires the source to be recycled when a different bitmap is returned;
            // createBitmap returns the source itself when nothing is cropped.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The square copy is freed once the shader has painted it into the result.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its cache.
            return "circle";
        }
    }
}
