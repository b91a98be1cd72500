// Stand-in for the commercial PDF library's "go to page" action (com.qoppa.android.pdfViewer.actions.GotoPageAction).
package com.qoppa.android.pdfViewer.actions;

import com.qoppa.android.pdfProcess.PDFPage;

public class GotoPageAction extends Action {
    private final PDFPage fPage;

    public GotoPageAction(PDFPage page) {
        fPage = page;
    }

    public PDFPage getPage() {
        return fPage;
    }
}
