/*
 * Wraps an opened PDF for viewing and annotating. open loads the PDF and reads its page count.
 * getPage and generateRenderingData supply pages and cached page pictures, and getPageData keeps
 * one lazily created PageData per page index. save draws every page's PageData onto either the
 * open PDF (when the markup name matches the current short name) or a copied file. It then records
 * the result in the database, links or copies related files and refreshes the thumbnail. close
 * drops the PDF and both maps, after which getPageData and generateRenderingData return null.
 */
package net.bririvex.nomad.data;

import android.util.Log;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.IPicture;
import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.fonts.StandardFontTF;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.annotation.Annotation;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.fileinfo.FileInfoFactory;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.thumbnails.ThumbnailManager;
import net.bririvex.nomad.thumbnails.ThumbnailUtils;
import net.bririvex.utils.Cache;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.FileUtils;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;

public class DrawingDocument {

    /**
     * Null until open succeeds and again after close; getPage and generateRenderingData check for
     * this.
     */
    private PDFDocument fDocument;
    /**
     * Set only by open; close and save leave it unchanged.
     */
    private int fPagesCount;

    /**
     * Rendered page pictures keyed by page index; every access synchronizes on this cache object,
     * and close sets it to null.
     */
    private Cache<Integer, PageRenderData> fmapPageCachedRenderedData = new Cache<>(5);
    /**
     * Per-page annotation state, filled on demand by getPageData and read by canGlobalUndo and by
     * createAnnotations during save.
     */
    private Hashtable<Integer, PageData> fPageDataHashTable = new Hashtable<>();

    /**
     * File currently backing this document; save replaces it with the markup copy when saving
     * under a different name.
     */
    private FileInfo fFileInfo;

    public DrawingDocument(FileInfo fileInfo) {
        fFileInfo = fileInfo;
    }

    public void open(File documentFile) throws Throwable {
        // The library's standard font class gets the app's assets through this static field, which
        // is assigned before the PDFDocument is built.
        StandardFontTF.mAssetMgr = BririvexApp.getAppContext().getAssets();
        // If parsing throws, fDocument and fPagesCount keep their earlier values, because neither
        // assignment is reached.
        fDocument = new PDFDocument(documentFile.getAbsolutePath(), null);
        fPagesCount = fDocument.getPageCount();
    }

    public void close() {
        // Only references are dropped, and after this getPageData returns null instead of creating
        // entries.
        fDocument = null;

        if (fPageDataHashTable != null) {
            fPageDataHashTable.clear();
            fPageDataHashTable = null;
        }

        fmapPageCachedRenderedData = null;
    }

    /**
     * @param markupName:           The output file name
     * @param localFilesDataSource: the data source, to update the markup file and indicate if it's
     *                              uploaded or not,
     * @return the current document's {@link FileInfo} object after saving, or null if saving failed
     */
    public FileInfo save(String markupName, LocalFilesDataSource localFilesDataSource) {
        FileInfo savedInfo = null;
        FileInfo dupDocumentInfo = null;
        try {
            // Target description built from the current file and the markup name; in the copy
            // branch its local path is where the new PDF is written.
            dupDocumentInfo = FileInfoFactory.createMarkupInfo(fFileInfo, markupName, false);
            File dupFile = new File(dupDocumentInfo.getLocalFilePath());

            // The name comparison ignores case, so short name "Plan" with markup name "plan"
            // counts as edit mode and annotations go into the open PDF.
            boolean isEditMode = fFileInfo.getShortName().equalsIgnoreCase(markupName);

            // If the document are in same file, just save it, otherwise save as a copy
            if (isEditMode) {
                createAnnotations(fDocument);
                fDocument.saveDocument();
            } else {
                if (!dupFile.exists()) {
                    dupFile.createNewFile();
                }

                // The copy starts with the source's content; the annotations are drawn onto the
                // copy next, so fDocument itself is not saved in this branch.
                FileUtils.copyFile(new File(fFileInfo.getLocalFilePath()), dupFile);

                // Create the Duplicate
                PDFDocument dupDocument = new PDFDocument(dupDocumentInfo.getLocalFilePath(), null);

                // Save all the annotations
                createAnnotations(dupDocument);
                dupDocument.saveDocument();
            }

            // Read after the save so the recorded date and size are those now on disk at dupFile's
            // path.
            long lastModifiedDate = dupFile.lastModified();
            dupDocumentInfo.setLocalModDate(new Date(lastModifiedDate));
            // Same sentinel server date that FileInfo.setNonCommonFields assigns to unuploaded
            // files, copied into a new Date object.
            dupDocumentInfo.setServerModDate(new Date(LocalFilesDataSource.DEFAULT_SERVER_DATE.getTime()));
            dupDocumentInfo.setFileSize(dupFile.length());

            FileManager.getInstance().addToDatabase(dupDocumentInfo);
            // Mark the new markup file as unuploaded.
            localFilesDataSource.markFileAsUnuploaded(dupDocumentInfo.getLocalFilePath(), dupDocumentInfo.getName());

            // Runs before fFileInfo is swapped, because it reads the related files of the source
            // document.
            addRelatedFilesToMarkupFileInfo(markupName, dupDocumentInfo, isEditMode);

            // In case of edit mode we don't have to swap to the new document
            if (!isEditMode) {
                fFileInfo = dupDocumentInfo;
            }

            // Update the thumbnail
            createThumbnailForMarkup(dupDocumentInfo);
            // In edit mode this returns the unchanged fFileInfo rather than dupDocumentInfo.
            savedInfo = fFileInfo;
        } catch (IOException | PDFException e) {
            // Only IOException and PDFException end up here; a null return tells the caller the
            // save failed.
            NomadLogger.INSTANCE.logError("Bririvex", "-----------------------------------------------");
            NomadLogger.INSTANCE.logError("Bririvex", Log.getStackTraceString(e));

            // In any case of an error add the existing pdf file as uploaded
            localFilesDataSource.markFileAsUploaded(Paths.getParentDir(fFileInfo.getLocalFilePath()) + markupName, markupName);
        }

        return savedInfo;
    }

    // Update the thumbnail.
    private void createThumbnailForMarkup(FileInfo dupDocumentInfo) {
        //Update the thumbnail
        ThumbnailUtils.renderThumbnail(dupDocumentInfo, true);
        // Remove the old thumbnail from the cache.
        String localFileName = fFileInfo.getName();
        // After a save-as, fFileInfo already points at the copy here, because save swaps it before
        // calling this method.
        String localFilePath = ThumbnailUtils.createQueueThumbnailPath(fFileInfo.getLocalFilePath(), localFileName);
        ThumbnailManager.getInstance().removeThumbnailFromCache("file://" + localFilePath, localFileName);
    }

    private void addRelatedFilesToMarkupFileInfo(String markupName, FileInfo dupDocumentInfo, boolean isEditMode) {
        // With no related-file map there is nothing to copy or link.
        if (fFileInfo.getRelatedFiles() == null) {
            return;
        }

        for (FileInfo info : fFileInfo.getRelatedFiles().values()) {

            // In edit mode only the new FileInfo is linked; no file is copied.
            final FileInfo relatedfileInfo = FileInfoFactory.createMarkupInfo(info, markupName, true);

            if (!isEditMode) {
                final File original = new File(info.getLocalFilePath());
                final File dup = new File(relatedfileInfo.getLocalFilePath());
                FileUtils.copyFile(original, dup);
            }

            // Keyed by the type of the original file name, so a later related file of the same
            // type replaces an earlier one.
            final FileInfo.FILETYPE duptype = FileInfoUtils.getFileTypeFromName(info.getName());
            dupDocumentInfo.addRelatedFile(duptype, relatedfileInfo);
            // The size is taken from the source file, not measured on the copy.
            relatedfileInfo.setFileSize(info.getFileSize());
        }


    }


    public int getPagesCount() {
        return fPagesCount;
    }

    public PDFPage getPage(int pageIndex) {
        // Null before open and after close.
        return fDocument != null ? fDocument.getPage(pageIndex) : null;
    }

    public FileInfo getFileInfo() {
        return fFileInfo;
    }

    /**
     * First request for an index stores a new empty PageData, so repeated calls return the same
     * object; the result is null only after close.
     */
    public PageData getPageData(int pageIndex) {
        PageData pageData = null;

        // TODO: is Page data initiation necessary?
        if (fPageDataHashTable != null) {
            pageData = fPageDataHashTable.get(pageIndex);

            if (pageData == null) {
                pageData = new PageData();
                fPageDataHashTable.put(pageIndex, pageData);
            }
        }

        return pageData;
    }

    /**
     * True when any page requested so far has something to undo; pages never requested through
     * getPageData have no entry and are skipped.
     */
    public boolean canGlobalUndo() {
        for (int pageIndex : fPageDataHashTable.keySet()) {
            PageData pageData = fPageDataHashTable.get(pageIndex);
            if (pageData.getUndoManager().canUndo()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns cached data when its picture is present; otherwise it fetches the page picture, also
     * retrying cached entries whose earlier fetch left the picture null. Returns null after close,
     * and also when nothing is cached and the page does not exist.
     */
    public PageRenderData generateRenderingData(int pageIndex) {
        if (fDocument == null || fmapPageCachedRenderedData == null)
            return null;

        PageRenderData pageData;
        // The lock is held only around cache access; picture extraction runs outside it.
        synchronized (fmapPageCachedRenderedData) {
            pageData = fmapPageCachedRenderedData.get(pageIndex);
        }

        boolean newData = false;

        if (pageData == null || pageData.fPageBackground == null) {
            PDFPage pdfPage = fDocument.getPage(pageIndex);
            if (pdfPage != null) {
                if (pageData == null) {
                    pageData = new PageRenderData();
                    newData = true;
                }

                try {
                    pageData.fPageBackground = pdfPage.getIPicture();
                } catch (Throwable th) {
                    NomadLogger.INSTANCE.logError("Bririvex", "-----------------------------------------------");
                    NomadLogger.INSTANCE.logError("Bririvex", Log.getStackTraceString(th));
                    // A failed fetch leaves the picture null; new data is still cached, so the
                    // next call for this page tries again.
                    pageData.fPageBackground = null;
                }
            }
        }

        // Re-checks the field because close may have nulled it meanwhile; entries that were
        // already cached were updated in place and need no put.
        if (newData && fmapPageCachedRenderedData != null) {
            synchronized (fmapPageCachedRenderedData) {
                fmapPageCachedRenderedData.put(pageIndex, pageData, 1);
            }
        }

        return pageData;
    }


    //---------------------------------------------------------------------
    // Drawing helper methods:
    //---------------------------------------------------------------------

    public class PageRenderData {
        /**
         * Null when the page picture could not be obtained.
         */
        public IPicture fPageBackground;
    }

    /**
     * Draws this document's PageData onto the page with the same index in the given PDF. Pages
     * never requested before get a new PageData entry from getPageData. A PDFException on one page
     * is logged, and the remaining pages are still drawn.
     */
    private void createAnnotations(PDFDocument document) {
        for (int pageIndex = 0, numPages = document.getPageCount(); pageIndex < numPages; pageIndex++) {
            final PDFPage currentPage = document.getPage(pageIndex);
            final PageData pageData = getPageData(pageIndex);
            try {
                PDFCanvas pdfCanvas = currentPage.createCanvas();
                for (Annotation annotation : pageData) {
                    annotation.draw(pdfCanvas);
                }
            } catch (PDFException e) {
                NomadLogger.INSTANCE.logError("Bririvex", "-----------------------------------------------");
                NomadLogger.INSTANCE.logError("Bririvex", Log.getStackTraceString(e));
            }
        }
    }
}
