// Stand-in for the commercial PDF library's document (com.qoppa.android.pdfProcess.PDFDocument): opens,
// appends pages to and saves real PDF files by handing on to pdfbox-android (com.tom-roush:pdfbox-android).
// The licence key call unlocks nothing.
package com.qoppa.android.pdfProcess;

import android.content.Context;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfViewer.fonts.StandardFontTF;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

public class PDFDocument {
    private final PDDocument fDocument;
    private final String fPath;
    private final Map<PDPage, PDFPage> fPages = new IdentityHashMap<>();

    /** A new, empty document with no file behind it (see saveCopy). */
    public PDFDocument() {
        StandardFontTF.ensureResources();
        fDocument = new PDDocument();
        fPath = null;
    }

    /**
     * Opens the file at path. The file is read into memory, so the document can be saved over it.
     * No password source is supported: an encrypted file that needs one fails with PDFException.
     */
    public PDFDocument(String path, IPassword password) throws PDFException, IOException {
        StandardFontTF.ensureResources();
        byte[] bytes;
        try (InputStream in = new FileInputStream(new File(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        }
        try {
            fDocument = PDDocument.load(bytes);
        } catch (InvalidPasswordException e) {
            throw new PDFException("The document needs a password: " + path, e);
        } catch (IOException e) {
            throw new PDFException("Not a readable PDF file: " + path, e);
        }
        fPath = path;
    }

    /** The commercial library's licence key: the stand-in has no licence to unlock, so the key is ignored. */
    public static void setKey(String key, Context context) {
    }

    public int getPageCount() {
        return fDocument.getNumberOfPages();
    }

    /** The page at index (from 0), or null if there is none. */
    public synchronized PDFPage getPage(int index) {
        if (index < 0 || index >= fDocument.getNumberOfPages()) return null;
        PDPage page = fDocument.getPage(index);
        PDFPage wrapped = fPages.get(page);
        if (wrapped == null) {
            wrapped = new PDFPage(this, page);
            fPages.put(page, wrapped);
        }
        return wrapped;
    }

    /** Appends an empty page of the given size in points. */
    public PDFPage appendNewPage(float width, float height) {
        PDPage page = new PDPage(new PDRectangle(width, height));
        fDocument.addPage(page);
        return getPage(fDocument.getNumberOfPages() - 1);
    }

    /** Writes the document (with everything drawn on its pages) back to the file it was opened from. */
    public void saveDocument() throws IOException, PDFException {
        if (fPath == null) throw new PDFException("The document has no file: use saveCopy");
        save(fPath);
    }

    /** Writes the document to path; this document stays tied to its own file. */
    public void saveCopy(String path) throws IOException, PDFException {
        save(path);
    }

    private synchronized void save(String path) throws IOException {
        for (PDFPage page : fPages.values()) {
            page.flush();
        }
        fDocument.save(new File(path));
    }

    PDDocument getPDDocument() {
        return fDocument;
    }
}
