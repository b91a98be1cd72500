/*
 * Produces and manages 200-pixel square PNG thumbnails for drawing documents and image files.
 * renderThumbnail opens a document and draws its first page centered on white through
 * getThumbnailBitmap. generateThumbnail then writes the PNG to the internal thumbnail path,
 * optionally through a copy in the queue directory. The path helpers derive these locations by
 * swapping a prefix in the parent directory, or by appending a suffix for link paths. The
 * remaining methods choose which thumbnail to show, delete thumbnail files and their Picasso cache
 * entries, and mark folders with a .nomedia file.
 */
package net.bririvex.nomad.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.IPicture;
import com.qoppa.android.pdfProcess.PDFPage;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bririvex.nomad.data.DrawingDocument;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.FileUtils;
import net.bririvex.utils.FileUtilsKt;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ThumbnailUtils {

    public static final String THUMBNAIL_SUFFIX = "-thumbnail";
    public static final String THUMBNAIL_EXTENSION = ".png";
    public static final String NOMEDIA = "/.nomedia";
    public static final String FILE_PREFIX = "file://";
    /**
     * Edge length in pixels of every thumbnail rendered here.
     */
    private static final int THUMBNAIL_PORTAL_SIZE = 200;

    public static void clearThumbnails(String fileName, boolean isFolder, String localPath, String img3dPath, String thumbnail) {
        // For folders, the local target is the mirrored internal folder path, with no .png added;
        // the remote URL is invalidated afterwards.
        removeLocalThumbnailWithCache(getInternalThumbnailFile(isFolder, localPath, fileName));
        removeCacheOfRemoteThumbnail(fileName, img3dPath, thumbnail);
    }

    /**
     * The synchronized modifier covers only building the Observable; the rendering runs later on
     * the io scheduler, where renderThumbnail's own lock serialises it.
     */
    public static synchronized Observable<Pair<String, FileInfo>> renderThumbnailAsync(FileInfo mainFile) {
        // The map yields null when no thumbnail file exists afterwards, and the filter turns that
        // into an empty completion; RxJava 1 permits such nulls.
        return Observable.just(1).map(ignore -> {
            NomadLogger.INSTANCE.logDebug("ThumbAsyncObs", "File: " + mainFile.getName() + ", Running on " + Thread.currentThread());
            renderThumbnail(mainFile, false);
            // Only the internal path is checked, because addToQueue is false and the PNG is
            // written there directly.
            String croppedFilePath = createInternalThumbnailPath(mainFile.getLocalFilePath(), mainFile.getName());
            if (new File(croppedFilePath).exists()) {
                return new Pair<>(croppedFilePath, mainFile);
            }
            return null;
        }).filter(result -> result != null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Every error, including OutOfMemoryError, is logged and swallowed, so callers see failure
     * only as a missing file; the document is closed either way, and null is returned as Void.
     */
    public static synchronized Void renderThumbnail(FileInfo fileInfo, boolean addToQueue) {
        DrawingDocument pdfDocument = new DrawingDocument(fileInfo);
        try {
            final String filePath = fileInfo.getLocalFilePath();
            pdfDocument.open(new File(filePath));
            // Only the first page is rendered.
            PDFPage pdfPage = pdfDocument.getPage(0);
            generateThumbnail(pdfPage, filePath, fileInfo.getName(), addToQueue);
        } catch (OutOfMemoryError e) {
            NomadLogger.INSTANCE.logError("Bririvex", "-----------------------------------------------", null);
            NomadLogger.INSTANCE.logError("Bririvex", Log.getStackTraceString(e), null);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            pdfDocument.close();
        }
        return null;
    }

    private static void generateThumbnail(PDFPage pdfPage, String filePath, String fileName, boolean addToQueue) {
        Bitmap thumbnailBitmap = getThumbnailBitmap(pdfPage);
        if (thumbnailBitmap == null) return;

        String internalThumbnailPath = createInternalThumbnailPath(filePath, fileName);
        String portalThumbnailPath = createQueueThumbnailPath(filePath, fileName);
        try {
            File internalThumbnailFile = new File(internalThumbnailPath);
            // Parent folders and an empty file are created first, so the output stream can open.
            if (!internalThumbnailFile.exists()) {
                internalThumbnailFile.getParentFile().mkdirs();
                internalThumbnailFile.createNewFile();
            }

            File portalThumbnailFile = null;
            if (addToQueue) {
                portalThumbnailFile = new File(portalThumbnailPath);
                if (!portalThumbnailFile.exists()) {
                    portalThumbnailFile.getParentFile().mkdirs();
                    portalThumbnailFile.createNewFile();
                }
            } else {
                // Without the queue, the PNG is written straight to the internal path.
                portalThumbnailPath = internalThumbnailPath;
            }

            try (FileOutputStream thumbnailFileStream = new FileOutputStream(portalThumbnailPath)) {
                // PNG is lossless, so the quality value of 90 is ignored.
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 90, thumbnailFileStream);
            }

            if (addToQueue) {
                // With the queue, the internal file is copied from the queue file after writing,
                // so both hold the same PNG.
                FileUtils.copyFile(portalThumbnailFile, new File(internalThumbnailPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure removes the internal file so that no partial or empty thumbnail remains;
            // a queue file is left as is.
            new File(internalThumbnailPath).delete();
        } finally {
            // The bitmap is recycled after both success and failure.
            thumbnailBitmap.recycle();
        }
    }

    @Nullable
    private static Bitmap getThumbnailBitmap(PDFPage pdfPage) {
        IPicture picture = null;
        try {
            // A PDFException is printed and treated like a missing picture, so null is returned.
            picture = pdfPage.getIPicture();
        } catch (PDFException e) {
            e.printStackTrace();
        }
        if (picture == null) return null;

        int pdfPageWidth = (int) pdfPage.getDisplayWidth();
        int pdfPageHeight = (int) pdfPage.getDisplayHeight();

        // The page is scaled to fit inside 200x200 and then centered: a 600x800 page gives scale
        // min(0.333, 0.25) = 0.25, a drawn size of 150x200, and a translation of (25, 0).
        float scale = Math.min(THUMBNAIL_PORTAL_SIZE / (float) pdfPageWidth, THUMBNAIL_PORTAL_SIZE / (float) pdfPageHeight);
        Bitmap thumbnailBitmap = Bitmap.createBitmap(THUMBNAIL_PORTAL_SIZE, THUMBNAIL_PORTAL_SIZE, Bitmap.Config.ARGB_8888);

        Canvas thumbnailCanvas = new Canvas(thumbnailBitmap);
        thumbnailCanvas.drawColor(Color.WHITE);

        thumbnailCanvas.translate(
                (THUMBNAIL_PORTAL_SIZE - pdfPageWidth * scale) * 0.5f,
                (THUMBNAIL_PORTAL_SIZE - pdfPageHeight * scale) * 0.5f);
        thumbnailCanvas.scale(scale, scale);

        picture.draw(thumbnailCanvas);

        // The rendered page is copied into a second bitmap with an identity matrix, filtering and
        // anti-aliasing, and the first bitmap is recycled.
        Bitmap resultBitmap = Bitmap.createBitmap(THUMBNAIL_PORTAL_SIZE, THUMBNAIL_PORTAL_SIZE, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        resultCanvas.drawBitmap(thumbnailBitmap, new Matrix(), paint);

        thumbnailBitmap.recycle();
        return resultBitmap;
    }

    private static File getInternalThumbnailFile(boolean isFolder, String localPath, String fileName) {
        if (isFolder) {
            String path = getInternalFolderPath(localPath, fileName);
            return new File(path);
        } else {
            String internalThumbPath = createInternalThumbnailPath(localPath, fileName);
            return new File(internalThumbPath);
        }
    }

    public static String createInternalThumbnailPath(String filePath, String fileName) {
        boolean isPortal = Paths.isLocalPathForLink(filePath);
        // Link paths get "-thumbnail" appended to the full path; other paths are mirrored from the
        // user files tree into the internal tree under the file name.
        String thumbnailPathWithNoExtension = isPortal ? filePath + THUMBNAIL_SUFFIX : getInternalFolderPath(filePath, fileName);
        return thumbnailPathWithNoExtension + THUMBNAIL_EXTENSION;
    }

    @NotNull
    public static String getInternalFolderPath(String path, String name) {
        String userDirectoryPrefix = Paths.userFilesDirectory() + "/";
        String internalDirectoryPrefix = Paths.internalUserDirectory() + "/";
        String parentPath = Paths.getParentDir(path);
        // replaceFirst treats the prefix as a regular expression; a parent outside the user files
        // tree is left unchanged.
        String internalPath = parentPath.replaceFirst(userDirectoryPrefix, internalDirectoryPrefix);
        return internalPath + name;
    }

    public static String createInternalThumbnailPath(File vwFile) {
        String regex = Paths.rootUserPrefix();
        String replacement = Paths.localInternalPrefix();
        // The full file name, extension included, is kept, so "a.jpg" becomes "a.jpg.png" under
        // the internal prefix.
        String thumbnailPathWithNoExtension = vwFile.getAbsolutePath().replaceFirst(regex, replacement);
        return thumbnailPathWithNoExtension + THUMBNAIL_EXTENSION;
    }

    public static String createQueueThumbnailPath(String path, String name) {
        String rootUserRegex = Paths.rootUserPrefix();
        String queueReplacement = Paths.localQueuePrefix();
        String internalUserRegex = Paths.localInternalPrefix();
        String parentFolderPath = Paths.getParentDir(path);
        // Both replacements run in turn, so a parent under either the root user prefix or the
        // internal prefix is moved to the queue prefix.
        String queuePath = parentFolderPath.replaceFirst(rootUserRegex, queueReplacement).replaceFirst(internalUserRegex, queueReplacement);
        return queuePath + name + THUMBNAIL_EXTENSION;
    }

    public static String getExternalThumbnailUrl(String fileName, String img3dPath, String thumbnail) {
        FileInfo.FILETYPE fileType = FileInfoUtils.getFileTypeFromName(fileName);
        // Bririvex and VGX files use the 3D image path. All other types use thumbnail.
        return fileType == FileInfo.FILETYPE.BRIRIVEX || fileType == FileInfo.FILETYPE.VW_VGX ? img3dPath : thumbnail;
    }

    //Priority: remote thumbnail, then existing local internal thumbnail, otherwise null
    public static String getUsedThumbnailPath(String fileName, String filePath, String img3dPath, String thumbnail) {
        String externalThumbnailUrl = getExternalThumbnailUrl(fileName, img3dPath, thumbnail);
        // A null or empty remote URL counts as absent.
        if (!TextUtils.isEmpty(externalThumbnailUrl)) {
            return externalThumbnailUrl;
        }

        String uncroppedName = createInternalThumbnailPath(filePath, fileName);
        if (new File(uncroppedName).exists()) {
            return FILE_PREFIX + uncroppedName;
        }

        return null;
    }

    //Remove the local thumbnail file and its cached image
    private static void removeLocalThumbnailWithCache(File internalThumbnailFile) {
        if (internalThumbnailFile.exists()) {
            // Picasso.invalidate drops the memory-cache entry for this file, so a later load reads
            // the disk again.
            FileUtilsKt.deleteFileAndParentEmptyFolders(internalThumbnailFile.getAbsolutePath());
            Picasso.get().invalidate(internalThumbnailFile);
        }
    }

    private static void removeCacheOfRemoteThumbnail(String fileName, String img3dPath, String thumbnail) {
        String externalThumbnailUrl = getExternalThumbnailUrl(fileName, img3dPath, thumbnail);
        // Nothing is invalidated when the selected URL is empty.
        if (!TextUtils.isEmpty(externalThumbnailUrl)) {
            Picasso.get().invalidate(externalThumbnailUrl);
        }
    }

    //Create hidden file to avoid showing this folder in gallery
    public static void createNoMediaFile(String filePath) {
        if (filePath == null) return;
        // filePath must contain "/"; otherwise lastIndexOf returns -1 and substring throws.
        String uncroppedFilePath = filePath.substring(0, filePath.lastIndexOf("/"));
        String uncroppedName = uncroppedFilePath + NOMEDIA;
        File noMediaFile = new File(uncroppedName);
        // An existing .nomedia file is left alone; creation errors are only printed.
        if (noMediaFile.exists()) return;

        try {
            noMediaFile.getParentFile().mkdirs();
            noMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isThumbnail(String fileName) {
        // Matches only names ending in "-thumbnail.png", the form built for link paths.
        return fileName.endsWith(THUMBNAIL_SUFFIX + THUMBNAIL_EXTENSION);
    }

    public static boolean createLocalThumbnailForImageFile(File vwFile) {
        String thumbnailPath = createInternalThumbnailPath(vwFile);
        // RGB_565 stores no alpha, so the image is flattened onto white.
        Bitmap finalBitmap = Bitmap.createBitmap(THUMBNAIL_PORTAL_SIZE, THUMBNAIL_PORTAL_SIZE, Bitmap.Config.RGB_565);
        Canvas finalBitmapCanvas = new Canvas(finalBitmap);

        finalBitmapCanvas.drawColor(Color.WHITE);
        Bitmap innerThumbnailBitmap = getInnerThumbnailBitmap(vwFile);
        if (innerThumbnailBitmap == null) return false;
        // The scaled image is centered with integer offsets: 200x150 is drawn at (0, 25).
        finalBitmapCanvas.drawBitmap(innerThumbnailBitmap,
                (THUMBNAIL_PORTAL_SIZE - innerThumbnailBitmap.getWidth()) / 2,
                (THUMBNAIL_PORTAL_SIZE - innerThumbnailBitmap.getHeight()) / 2,
                null);

        // The result of the save is returned as the success flag.
        return FileUtils.saveBitmapToFile(finalBitmap, thumbnailPath);
    }

    private static Bitmap getInnerThumbnailBitmap(File vwFile) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // decodeFile returns null for an unreadable image, and null is then returned.
        Bitmap fullBitmap = BitmapFactory.decodeFile(vwFile.getAbsolutePath(), bitmapOptions);
        if (fullBitmap == null) return null;
        float scale = Math.min(THUMBNAIL_PORTAL_SIZE / (float) fullBitmap.getWidth(), THUMBNAIL_PORTAL_SIZE / (float) fullBitmap.getHeight());
        // Scales to fit 200x200 and also enlarges small images: 400x300 becomes 200x150, and
        // 100x50 becomes 200x100.
        return Bitmap.createScaledBitmap(fullBitmap, (int) (fullBitmap.getWidth() * scale), (int) (fullBitmap.getHeight() * scale), true);
    }
}
