package net.bririvex.nomad.data.annotation;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import net.bririvex.nomad.AnnotationEditActivity;
import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.pdfviewer.PdfViewerActivity;

/**
 * Manages Annotation objects for a Page. Forms a bridge between the PdfView and  the Annotation
 * objects.PageData holds the data and handles high level logic for operations like add/delete/select which
 * involve multiple objects. Also PageData handles all annotation objects at once for onDraw purposes.
 *
 */
public class PageData implements Iterable<Annotation> {

    private String fName;
    private final ArrayList<Annotation> farrShapes = new ArrayList<Annotation>();
    private UndoManager fUndoManager;
    private String fFilterText;
    private ArrayList<Annotation> farrShapesFiltered;

    public PageData() {
        farrShapesFiltered = new ArrayList<Annotation>();
        fUndoManager = new UndoManager();
    }

    public String getName() {
        return fName;
    }

    public void setName(String aName) {
        fName = aName;
    }

    public String getFilterText() {
        // Never returns null; no filter is reported as "".
        return fFilterText == null ? "" : fFilterText;
    }

    /**
     * Adds new annotation
     * 
     * @param shapeDefinition
     *            Annotation object to add
     * @return New annotation index
     */
    public int add(Annotation shapeDefinition) {
        // Same monitor that draw() holds while painting the unfiltered list, so an add cannot
        // change the list during that loop.
        synchronized (farrShapes) {
            // The index is read inside the lock, so it is the position of the element just
            // appended.
            return farrShapes.add(shapeDefinition) ? farrShapes.size() - 1 : -1;
        }
    }

    /**
     * Returns annotation index
     * 
     * @param shapeDefinition
     *            The AnnotationShape object to get an index for.
     * @return Annotation index
     */
    public int getAnnotationIndex(Annotation shapeDefinition) {
        // The index refers to the full list, not the filtered view. Matches by equals(); -1 if
        // absent.
        return farrShapes.indexOf(shapeDefinition);
    }

    /**
     * Gets annotation count
     * 
     * @return Number of annotations on the page
     */
    public int getAnnotationCount() {
        ArrayList<Annotation> iterable = farrShapes;
        // A non-empty filter switches to the filtered list; an empty string behaves like no
        // filter.
        if (fFilterText != null && fFilterText.length() != 0) {
            iterable = farrShapesFiltered;
        }
        return iterable.size();
    }

    /**
     * Gets annotation by index
     * 
     * @param idx
     *            Annotation index
     * @return Annotation object at the index
     */
    public Annotation getAnnotation(int idx) {
        ArrayList<Annotation> iterable = farrShapes;
        if (fFilterText != null && fFilterText.length() != 0) {
            iterable = farrShapesFiltered;
        }
        // Out-of-range or negative indices return null instead of throwing.
        if (idx >= 0 && idx < iterable.size()) {
            return iterable.get(idx);
        }
        return null;
    }

    /**
     * Deselect all annotations on the page
     */
    public void deselectAll() {
        // Acts on every annotation, including those hidden by the filter.
        for (Annotation shapeDefinition : farrShapes)
            shapeDefinition.setIsSelected(false);
    }

    public void removeAllHighlighting() {
        for (Annotation eachAnnotation : farrShapes)
            eachAnnotation.setIsHighlighted(false);
    }

    /**
     * Searches for selected annotation
     * 
     * @return Selected annotation, or NULL if none is selected.
     */
    public Annotation getSelected() {
        // Returns the first selected annotation in list order; this class does not keep selection
        // exclusive.
        for (Annotation shapeDefinition : farrShapes) {
            if (shapeDefinition.getIsSelected()) {
                return shapeDefinition;
            }
        }
        return null;
    }

    /**
     * Searches for selected annotation
     * 
     * @return Index of the selected annotation, or -1 if none is selected.
     */
    public int getSelectedIndex() {
        // Index in the full list, counted in list order.
        int idx = 0;
        for (Annotation shapeDefinition : farrShapes) {
            if (shapeDefinition.getIsSelected()) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    public UndoManager getUndoManager() {
        return fUndoManager;
    }

    /**
     * Draws all annotations on the page
     */
    public void draw(Canvas canvas, Matrix pdfToScreenMatrix, GraphicAttributes graphicAttributes) {
        // List order is paint order: later annotations are drawn on top of earlier ones.
        ArrayList<Annotation> iterable = farrShapes;
        if (fFilterText != null && fFilterText.length() != 0) {
            iterable = farrShapesFiltered;
        }
        // For the unfiltered list this is the same lock taken by add() and add_NoUndo().
        synchronized (iterable) {
            for (Annotation shapeDef : iterable) {
                shapeDef.draw(canvas, pdfToScreenMatrix, graphicAttributes);
            }
        }
    }

    /**
     * Delete annotation from PDF
     * 
     * @param idx
     *            Index of the annotation to delete
     * @return True if delete succeeded, and false otherwise.
     */
    public boolean delete(int idx) {
        if (idx >= 0 && idx < farrShapes.size()) {
            Annotation shapeDef = farrShapes.get(idx);
            // The removal is recorded as one undo event before the list changes.
            fUndoManager.startUndoEvent();
            fUndoManager.deleteAnnotation(shapeDef);
            fUndoManager.endUndoEvent();

            shapeDef.setIsSelected(false);
            farrShapes.remove(idx);

            return true;
        }
        return false;
    }

    /**
     * Deletes the first selected annotation
     */
    public void deleteSelected() {
        int idx = 0, size = farrShapes.size();
        while (idx < size) {
            Annotation shapeDef = farrShapes.get(idx);
            if (shapeDef.getIsSelected()) {
                fUndoManager.startUndoEvent();
                fUndoManager.deleteAnnotation(shapeDef);
                fUndoManager.endUndoEvent();

                shapeDef.setIsSelected(false);
                farrShapes.remove(idx);
                --size;
                // Stops after the first match, so at most one annotation is removed per call.
                break;
            } else
                idx++;
        }

    }

    /**
     * Adds a new annotation without adding it to the undo stack
     * 
     * @param eachSD
     *            Annotation object to add
     */
    public void add_NoUndo(Annotation eachSD) {
        synchronized (farrShapes) {
            farrShapes.add(eachSD);
        }
    }

    /**
     * Delete specified annotation
     * 
     * @param eachSD
     *            Annotation object to delete
     */
    public void delete_NoUndo(Annotation eachSD) {
        // Removes only the first element equal to eachSD; does nothing if none matches. Unlike the
        // index variant, the selection flag is left unchanged.
        int size = farrShapes.size();
        for (int i = 0; i < size; ++i) {
            if (farrShapes.get(i).equals(eachSD)) {
                farrShapes.remove(i);
                break;
            }
        }
    }

    /**
     * Deletes annotation by specified index
     * 
     * @param idx
     *            Annotation index
     * @return True if delete succeeded, and false otherwise.
     */
    public boolean delete_NoUndo(int idx) {
        // Same as delete(int) but leaves nothing on the undo stack.
        if (idx >= 0 && idx < farrShapes.size()) {
            Annotation shapeDef = farrShapes.get(idx);
            shapeDef.setIsSelected(false);
            farrShapes.remove(idx);
            return true;
        }
        return false;
    }

    @Override
    public Iterator<Annotation> iterator() {
        // Returns the live list's iterator; changing the list while iterating makes ArrayList's
        // iterator throw ConcurrentModificationException.
        ArrayList<Annotation> iterable = farrShapes;
        if (fFilterText != null && fFilterText.length() != 0) {
            iterable = farrShapesFiltered;
        }
        return iterable.iterator();
    }

    /**
     * Edit owner-drawn annotation (text)
     * 
     * @param aView
     *            View objects, containing the annotation
     * @param aIndex
     *            Index of the annotation to edit
     * @param isEditing
     *            true if and existing annotation is edited, and false if a new
     *            one should be created
     */
    public void editAnnotation(final View aView, int aIndex, boolean isEditing) {

        // The annotation at this index must implement AnnotationWithText, or the cast throws
        // ClassCastException; the index is resolved through the filtered view when a filter is
        // set.
        AnnotationWithText selectedAnnotation = (AnnotationWithText) getAnnotation(aIndex);
        if (selectedAnnotation != null) {
            String text = selectedAnnotation.getComment();
            // The view must belong to a PdfViewerActivity, or this cast throws.
            PdfViewerActivity pdfViewerActivity = (PdfViewerActivity) aView.getContext();
            Intent annotateIntent = new Intent(pdfViewerActivity, AnnotationEditActivity.class);
            Bundle bundle = new Bundle();
            // These bundle keys are what AnnotationEditActivity receives; the result returns to
            // PdfViewerActivity with request code 0.
            bundle.putString("text", text);
            // The index travels with the request so the edited text can be applied back to the
            // same annotation.
            bundle.putInt("index", aIndex);
            bundle.putBoolean("isEditing", isEditing);
            bundle.putInt("size", selectedAnnotation.getTextFontSize());
            bundle.putInt("fgcolor", selectedAnnotation.getTextFontColor());
            bundle.putInt("bgcolor", selectedAnnotation.getTextBgColor());
            annotateIntent.putExtras(bundle);
            pdfViewerActivity.startActivityForResult(annotateIntent, 0);
        }
    }

    public void setCanUndoChangeListener(UndoManager.CanUndoChangeListener listener) {
        fUndoManager.setOnCanUndoChangeListener(listener);
    }

    /**
     * Finds annotation corresponding to the specified point
     * 
     * @return Annotation that is hit by the point and is the closest to it.
     */
    public Annotation getTouchedAnnotation(float x, float y, float threshold) {
        // Two passes: every annotation hit within the threshold becomes a candidate, then the one
        // with the smallest closest-point distance wins. Returns null when nothing is hit.
        ArrayList<Annotation> iterable = farrShapes;
        if (fFilterText != null && fFilterText.length() != 0) {
            iterable = farrShapesFiltered;
        }
        ArrayList<Annotation> possibilities = new ArrayList<Annotation>();

        for (Annotation shapeDef : iterable) {
            boolean isHit = shapeDef.isOnPoint(x, y, threshold);
            if (isHit) {
                possibilities.add(shapeDef);
            }
        }

        Annotation shapeDef = null;
        double min = Double.MAX_VALUE;

        for (Annotation possibleCandidate : possibilities) {
            double dist = possibleCandidate.getClosestPointDistance(x, y);
            // Strict comparison keeps the earlier annotation in list order when two distances tie.
            if (dist < min) {
                shapeDef = possibleCandidate;
                min = dist;
            }
        }
        return shapeDef;
    }

}
