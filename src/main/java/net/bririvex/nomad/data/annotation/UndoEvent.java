package net.bririvex.nomad.data.annotation;

import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;

import net.bririvex.nomad.R;

/**
 * The class containing the collection of primitives that are required to perform an undo operation.
 * Instances of <code>UndoEvent</code> are typically created by a containing object such as the class
 * <code>UndoManager</code>.
 */
public class UndoEvent
{
    private interface IUndoPrimitive
    {
        public int getNameResID();
        public void undo(View theView, PageData thePageData);
    }
    
    /**
     * Provides all of the data required to undo the change made to an existing <code>Annotation</code>
     * object.
     */
    private class AnnotationEditPrimitive implements IUndoPrimitive
    {
        public static final int typeOffset = 2;
        public static final int typeEdit = 1;
        public static final int typeEditPointOffset = 3;
        
        Annotation fActualAnnotation;
        Annotation fClonedAnnotation;
        int fType;
        
        public AnnotationEditPrimitive(Annotation theAnnotation, int theType)
        {
            fActualAnnotation = theAnnotation;
            fClonedAnnotation = theAnnotation.clone();
            fType = theType;
        }
        
        public int getType()
        {
            return fType;
        }
                      
        @Override
        public void undo(View theView, PageData thePageData)
        {
            // Restore the annotation
            fActualAnnotation.restore(fClonedAnnotation);
            
            // Invalidate the View
            theView.invalidate();
        }
        
        @Override
        public int getNameResID()
        {
            return R.string.shape_edit_undo_annot_edit;
        }
    }
    
    /**
     * Provides all of the data required to undo a newly added <code>Annotation</code> object.
     */
    private class AddAnnotationPrimitive implements IUndoPrimitive
    {
        public Annotation fAnnotation;
        
        public AddAnnotationPrimitive(Annotation theAnnotation)
        {
            super();
            
            fAnnotation = theAnnotation;
        }
        
        @Override
        public void undo(View theView, PageData thePageData)
        {
            // Remove the added annotation
            thePageData.delete_NoUndo(fAnnotation);
            
            // Invalidate the View
            theView.invalidate();
        }
        
        @Override
        public int getNameResID()
        {
            return R.string.shape_edit_undo_annot_add;
        }
    }
    
    /**
     * Provides all of the data required to undo the deletion of an <code>Annotation</code> object.
     */
    private class DeleteAnnotationPrimitive implements IUndoPrimitive
    {
        public Annotation fOldAnnotation;
        
        public DeleteAnnotationPrimitive(Annotation theAnn)
        {
            super();
            
            fOldAnnotation = theAnn;
        }
        
        @Override
        public void undo(View theView, PageData thePageData)
        {
            // Add the deleted annotation back to the data set          
            thePageData.add_NoUndo(fOldAnnotation);
            
            // Invalidate the View
            theView.invalidate();
        }
        
        @Override
        public int getNameResID()
        {
            return R.string.shape_edit_undo_annot_delete;
        }
    }
    
    /**
     * Kept in recording order.
     */
    private LinkedList<IUndoPrimitive> fPrimitiveList;
    
    protected UndoEvent()
    {
        super();
        
        fPrimitiveList = new LinkedList<IUndoPrimitive>();
    }
    
    public boolean isEmpty()
    {
        return fPrimitiveList.size() == 0;
    }
    
    public int getNameResID()
    {
        // Named after the first recorded primitive. Returns 0 when the event is empty.
        return fPrimitiveList.isEmpty() ? 0 : fPrimitiveList.getFirst().getNameResID();
    }
    
    public void undo(View theView, PageData thePageData)
    {
        // Runs in reverse order so later changes are undone before earlier ones.
        for (Iterator<IUndoPrimitive> i = fPrimitiveList.descendingIterator(); i.hasNext();)
            i.next().undo(theView, thePageData);
    }
    
    public void addAnnotationOffset(Annotation theAnn)
    {
        // At most one offset snapshot is kept per annotation per event. The first one wins, so
        // undo goes back to the state before the first move. Matching uses equals().
        for (Iterator<IUndoPrimitive> iter = fPrimitiveList.descendingIterator(); iter.hasNext();)
        {
            IUndoPrimitive primitive = iter.next();
            if (primitive instanceof AnnotationEditPrimitive) {
	            AnnotationEditPrimitive aUnfEditPrimitive = ((AnnotationEditPrimitive)primitive);
	            if (aUnfEditPrimitive.fActualAnnotation.equals(theAnn) && aUnfEditPrimitive.getType() == AnnotationEditPrimitive.typeOffset)
	            	return;
            }
        }
        AnnotationEditPrimitive aPrim = new AnnotationEditPrimitive(theAnn, AnnotationEditPrimitive.typeOffset);
        fPrimitiveList.add(aPrim);
    }

	public void addAnnotationOffsetEditPt(Annotation theAnn)
	{
	    for (Iterator<IUndoPrimitive> iter = fPrimitiveList.descendingIterator(); iter.hasNext();)
	    {
	    	IUndoPrimitive primitive = iter.next();
	    	if (primitive instanceof AnnotationEditPrimitive) {
		    	AnnotationEditPrimitive aUnfEditPrimitive = ((AnnotationEditPrimitive)primitive);
		    	if (aUnfEditPrimitive.fActualAnnotation.equals(theAnn) && aUnfEditPrimitive.getType() == AnnotationEditPrimitive.typeEditPointOffset)
		            return;
	    	}
	    }
	    AnnotationEditPrimitive aPrim = new AnnotationEditPrimitive(theAnn, AnnotationEditPrimitive.typeEditPointOffset);
	    fPrimitiveList.add(aPrim);
	}

	public void addAnnotationEdit(Annotation theUnmodifiedAnn)
    {
        // Look for an existing primitive
        AnnotationEditPrimitive aShapeEditPrimitive = null;
        for (Iterator<IUndoPrimitive> iter = fPrimitiveList.descendingIterator(); iter.hasNext();)
        {
            IUndoPrimitive primitive = iter.next();
            if (primitive instanceof AnnotationEditPrimitive) {
	            AnnotationEditPrimitive p = (AnnotationEditPrimitive)primitive;
	            if (p.fActualAnnotation.equals(theUnmodifiedAnn) && p.getType() == AnnotationEditPrimitive.typeEdit)
	            {
	            	aShapeEditPrimitive = p;
	            	break;
	            }
            }
        }
                
        // A new or existing primitive must be chosen
        if (aShapeEditPrimitive != null)
        {
            // Unlike the offset variants, a repeat call replaces the snapshot with a clone of
            // the passed object, so the latest call wins.
            aShapeEditPrimitive.fClonedAnnotation = theUnmodifiedAnn.clone();
        }
        else
        {
            // Create a new primitive
            AnnotationEditPrimitive aPrim = new AnnotationEditPrimitive(theUnmodifiedAnn, AnnotationEditPrimitive.typeEdit);
            
            // Add new primitive to the collection
            fPrimitiveList.add(aPrim);
        } 
    }
    
    public void addAnnotation(Annotation theAnn)
    {
    	// Add and delete primitives are appended even for the same annotation.
    	AddAnnotationPrimitive aPrim = new AddAnnotationPrimitive(theAnn);
    	fPrimitiveList.add(aPrim);
    }
        
    public void deleteAnnotation(Annotation theAnn)
    {
        DeleteAnnotationPrimitive aPrim = new DeleteAnnotationPrimitive(theAnn);
        fPrimitiveList.add(aPrim);
    }
}
