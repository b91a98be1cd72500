package net.bririvex.nomad.data.annotation;

import java.util.LinkedList;

/**
 * Manages pending undo activity within the application.
 */
public final class UndoManager
{
    /*
     * The list of undo events.
     */
    private LinkedList<UndoEvent> fUndoEventList = new LinkedList<UndoEvent>();

    /*
     * The current undo event.
     */
    private UndoEvent fUndoCurrentEvent = null;

    /*
     * Performs an undo operation.
     */
    public interface IPerformUndo {
        public void perform(UndoEvent undoEvent);
    }

    /**
     * An interface which listens for any changes in the ability to undo an event.
     */
    public interface CanUndoChangeListener {
        
        /**
         * Notifies the object implementing this interface that the undo state has changed.
         * @param canUndo 
         */
        public void canUndoChange(boolean canUndo);
        
    }
    
    // A listener for changes in the ability to undo an event.
    private CanUndoChangeListener fCanUndoChangeListener;
            
    /**
     * Creates a new <code>UndoManager</code> instance.
     */
    public UndoManager()
    {
        super();
    }

    /**
     * Starts the recording of a new undo event. If an event is already in progress, then this
     * method has no effect.
     * <p>
     * An event must be started before any undo primitives can be added.
     *
     * @return  The undo event being recorded. If an event was already in progress, then the
     *          event in progress is returned.
     */
    public UndoEvent startUndoEvent()
    {
        // Nested calls share one event. The first endUndoEvent closes it for all of them.
        if (fUndoCurrentEvent == null)
        {
            // Create a new class instance and declare it the current undo event.
            fUndoCurrentEvent = new UndoEvent();
        }

        return fUndoCurrentEvent;
    }

    /**
     * Ends the recording of the current undo event.
     * <p>
     * If no primitives were written to the current undo event, then nothing is recorded.
     */
    public void endUndoEvent()
    {
        // Anything to add to the list?
        if (fUndoCurrentEvent != null && !fUndoCurrentEvent.isEmpty()) {
            // Runs before the add so the listener sees the list still empty. It reports
            // canUndo=true only when the count goes from 0 to 1.
            handleUndoChangeListener(false);
            fUndoEventList.add(fUndoCurrentEvent);
        }

        // Prepare to accept a new undo event.
        fUndoCurrentEvent = null;
    }

    /**
     * Records the addition of an annotation in the current undo event.
     *
     * @param   theAnn  The added annotation.
     */
    public void addAnnotation(Annotation theAnn)
    {
        // An event must be in progress. Otherwise this throws NullPointerException.
        fUndoCurrentEvent.addAnnotation(theAnn);
    }

    /**
     * Records the deletion of an annotation in the current undo event.
     *
     * @param   theAnn  The deleted annotation.
     */
    public void deleteAnnotation(Annotation theAnn)
    {
        fUndoCurrentEvent.deleteAnnotation(theAnn);
    }

    /*
     * Handle the ui undo action to monitor when it should be available
     */
    private void handleUndoChangeListener(boolean callAfterPop)
    {
        // Called before the list changes, so the sizes checked are the pre-change counts.
        if(fCanUndoChangeListener == null)
            return;

        // Can not undo when after undo the list will be empty
        if(callAfterPop && fUndoEventList.size() == 1)
            fCanUndoChangeListener.canUndoChange(false);
        // Can undo when the list was previously empty
        else if(fUndoEventList.isEmpty())
            fCanUndoChangeListener.canUndoChange(true);
    }

    /**
     * Returns the current undo event.
     * @return - The current undo event being recorded.
     */
    public UndoEvent getCurrentUndoEvent()
    {
        return fUndoCurrentEvent;
    }

    /**
     * Determines whether or not there is an event recorded that can be undone.
     *
     * @return  <code>true</code> if there is a recorded event to undo.
     */
    public boolean canUndo()
    {
        return fUndoEventList.size() > 0;
    }

    /**
     * Attempts to get the last ended event to be undone. If there is an event available to
     * be undone. that event will be removed from the list.
     *
     * @return  The last ended event to be undone.
     */
    public UndoEvent undoRemoveLastEndedEvent()
    {
        // Is there an undo event available?
        UndoEvent undoEvent = null;
        if (fUndoEventList.size() > 0)
        {
            // Runs before removeLast, so a size of 1 means the list is about to become empty.
            handleUndoChangeListener(true);
            // Get the last event from the collection.
            undoEvent = fUndoEventList.removeLast();
        }

        return undoEvent;
    }

    /**
     * Attempts to undo the last ended undo event.
     */
    public void undo(IPerformUndo performer)
    {
        // Attempt to undo the last ended event.
        UndoEvent undoEvent = undoRemoveLastEndedEvent();
        // The event is removed from the list even when no performer is given.
        if (undoEvent != null && performer != null) {
            performer.perform(undoEvent);
        }
    }

    /**
     * Sets a listener for the undo ui button state
     * @param buttonListener
     */
    public void setOnCanUndoChangeListener(CanUndoChangeListener buttonListener)
    {
        fCanUndoChangeListener = buttonListener;
        // Set the initial state of the undo in ui
        if(buttonListener != null)
            fCanUndoChangeListener.canUndoChange(canUndo());
    }
}
