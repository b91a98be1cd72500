// Stand-in for the commercial PDF library's link annotation (com.qoppa.android.pdf.annotations.Link):
// reads the link's URI or go-to-page action (or destination) from the pdfbox-android annotation.
package com.qoppa.android.pdf.annotations;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.actions.Action;
import com.qoppa.android.pdfViewer.actions.GotoPageAction;
import com.qoppa.android.pdfViewer.actions.URLAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;
import java.util.Vector;

/**
 * Turns a link annotation into actions: a URI action gives a URLAction, and a go-to action or,
 * lacking any action, the link's own destination gives a GotoPageAction when its page number is in
 * range.
 */
public class Link extends Annotation {

    public Link(PDAnnotationLink link, PDFPage page) {
        super(link, page);
    }

    @Override
    public Vector<Action> getActions(PDFPage page) throws PDFException {
        Vector<Action> actions = new Vector<>();
        PDAnnotationLink link = (PDAnnotationLink) fAnnotation;
        try {
            PDAction action = link.getAction();
            PDDestination destination = null;
            if (action instanceof PDActionURI) {
                actions.add(new URLAction(((PDActionURI) action).getURI()));
            } else if (action instanceof PDActionGoTo) {
                destination = ((PDActionGoTo) action).getDestination();
            } else if (action == null) {
                destination = link.getDestination();
            }
            if (destination instanceof PDPageDestination) {
                int index = ((PDPageDestination) destination).retrievePageNumber();
                if (index >= 0 && index < page.getDocument().getPageCount()) {
                    actions.add(new GotoPageAction(page.getDocument().getPage(index)));
                }
            }
        } catch (IOException e) {
            throw new PDFException("Cannot read the link's action", e);
        }
        return actions;
    }
}
