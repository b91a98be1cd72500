// Stand-in for the commercial PDF library's "open a URL" action (com.qoppa.android.pdfViewer.actions.URLAction).
package com.qoppa.android.pdfViewer.actions;

public class URLAction extends Action {
    private final String fURL;

    public URLAction(String url) {
        fURL = url;
    }

    public String getURL() {
        return fURL;
    }
}
