// Stand-in for the commercial PDF library's annotation action (com.qoppa.android.pdfViewer.actions.Action).
package com.qoppa.android.pdfViewer.actions;

public abstract class Action {
}
