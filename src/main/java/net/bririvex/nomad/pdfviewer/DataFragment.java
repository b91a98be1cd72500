package net.bririvex.nomad.pdfviewer;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import net.bririvex.nomad.SaveDocumentCallback;
import net.bririvex.nomad.data.DrawingDocument;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.TASK_TYPE;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.view.DrawingTouchMode;
import net.bririvex.vwdialogmanager.VWDialogBuilder;
import net.bririvex.widget.dialog.DialogInterfaces;

/**
 * Retained holder for viewer state and the background save, so a save started before a
 * configuration change can still hand its result to the recreated activity.
 */
public class DataFragment extends Fragment implements  PdfViewerActivity.SaveDocument{

    private FileInfo fFileInfo = null;
    private boolean fDirty;
    private DrawingTouchMode.SaveData fTouchModeSaveData = null;

    /**
     * Weak so a save in flight does not keep a destroyed activity alive; a cleared reference is
     * what sends results into the parked states below.
     */
    private WeakReference<SaveDocumentCallback> fListenerRef;
    private Disposable fSaveDocumentDisposable;

    //state info
    private STATE fState = STATE.IDLE;
    private String fSaveDocumentResult;
    private Throwable fSaveDocumentError;
    private TASK_TYPE fSaveDocumentTaskType;

    public DataFragment() {
        // Retaining the instance keeps these fields and the running subscription alive across
        // activity recreation; without it the pending result would go with the old fragment.
        setRetainInstance(true);
    }

    public void setFileInfo(FileInfo fileInfo) {
        fFileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fFileInfo;
    }

    public void setTouchModeSaveData(DrawingTouchMode.SaveData data) {
        fTouchModeSaveData = data;
    }

    public DrawingTouchMode.SaveData getTouchModeSaveData() {
        return fTouchModeSaveData;
    }

    public void setDirty(boolean dirty) {fDirty = dirty;}

    public boolean isDirty() {return fDirty;}

    //********** START OF TASK LOGIC ********************

    /**
     * Start the Saving Document Process
     * @param callback : callback which triggers on work completed
     * @param taskType : type of work (save, share, ...)
     * @param workingDirectory : name the document is saved under
     * @param currentDoc : document to save
     * @param context
     * @param localFilesDataSource : data source the saved file is registered in
     * @param fragmentManager : used to show the progress dialog
     */
    public void executeTask(SaveDocumentCallback callback, TASK_TYPE taskType,
                            String workingDirectory,
                            DrawingDocument currentDoc,
                            Context context,
                            LocalFilesDataSource localFilesDataSource,
                            FragmentManager fragmentManager) {

        // metrics log
        handleSaveFileMetric();
        // The dialog cannot be closed by an outside tap or back press, so it stays up for the
        // whole save.
        showSavingDialogSpinner(fragmentManager);


        Flowable<String> saveObs = saveDocument(workingDirectory,currentDoc,context, localFilesDataSource);
        //this callback is kept by weak reference.In case of config change this is null
        fListenerRef = new WeakReference<>(callback);

        // reminder:task success and failure methods are done in the callback
        fState = STATE.IN_PROGRESS;
        // Stored before subscribing because handleSaveFile and pollDocumentSaveState read it to
        // tell the callback which task finished.
        fSaveDocumentTaskType = taskType;
        // Subscribing comes last: the save only starts here, after the listener, state and task
        // type are in place.
        fSaveDocumentDisposable = getSaveFileDisposable(saveObs);

    }

    private void showSavingDialogSpinner(FragmentManager fragmentManager) {
        new VWDialogBuilder()
                .setFragmentManager(fragmentManager)
                .setDialogTag("saveDialog")
                .setListenersInterface(DialogInterfaces.ISaveProgressDialog.class)
                .setCancelableOnOutsideTap(false)
                .setCancelableOnBackPressed(false)
                .show();
    }

    private void handleSaveFileMetric() {
        MetricsEventHandler.trackEvent(
                "USER_ACTION_Android",
                "drawing",
                "document_saved",
                0L);
    }

    private Disposable getSaveFileDisposable(Flowable<String> saveDocumentObs) {
        // The save runs on the IO scheduler and results come back on the main thread, so callbacks
        // may touch the UI.
        return  saveDocumentObs
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSaveFile, this::handleError);
    }

    private void handleSaveFile(String res) {
        // After a configuration change the listener is gone; the result is parked until
        // pollDocumentSaveState hands it to the new listener.
        if(isReferenceActive(fListenerRef)){
            fListenerRef.get().onDocumentSaved(res, fSaveDocumentTaskType);
            fState = STATE.IDLE;
        }else{
            fSaveDocumentResult = res;
            //after config change
            fState = STATE.ACTIVITY_RESTARTING;
        }
    }

    private void handleError(Throwable t) {
        if(isReferenceActive(fListenerRef)){
            fListenerRef.get().onDocumentSaveFailed(t);
            fState = STATE.IDLE;
        }else{
            //after config change
            fState = STATE.ERROR;
            fSaveDocumentError = t;
            // No listener can report it yet, so the error is kept for pollDocumentSaveState.
            t.printStackTrace();
        }
    }

    public void dispose() {
        // no callback is called when errors encountered and activity is recreated
        fListenerRef = null;
        // Once disposed, neither handler runs, so nothing is parked for a later poll.
        if( fSaveDocumentDisposable != null && !fSaveDocumentDisposable.isDisposed() ){
            fSaveDocumentDisposable.dispose();
            fSaveDocumentDisposable = null;
        }
    }

    private boolean isReferenceActive(WeakReference<?> ref) {
        return ref != null && ref.get() != null;
    }

    public void setTaskListener(SaveDocumentCallback callback) {
        fListenerRef = new WeakReference<>(callback);
    }

    //calling this, we know that the listener was recreated and we can dispatch the pending save result or error.
    public void pollDocumentSaveState() {
        // Without a live listener nothing is delivered and the parked state is left for a later
        // call.
        if(isReferenceActive(fListenerRef)){
            SaveDocumentCallback callback = fListenerRef.get();
            if(fState == STATE.ACTIVITY_RESTARTING){
                callback.onDocumentSaved(fSaveDocumentResult, fSaveDocumentTaskType);
            }else if(fState == STATE.ERROR){
                callback.onDocumentSaveFailed(fSaveDocumentError);
            }
            fState = STATE.IDLE;
        }
    }

    /**
     * IDLE goes to IN_PROGRESS in executeTask, then to ACTIVITY_RESTARTING or ERROR if the result
     * arrives with no live listener, and back to IDLE once delivered.
     */
    private enum STATE{
        IDLE, IN_PROGRESS,ACTIVITY_RESTARTING, ERROR
    }

    //********** END OF TASK LOGIC ********************

    @Override
    public Flowable<String> saveDocument(String workingDir, DrawingDocument currentDoc, Context context, LocalFilesDataSource localFilesDataSource) {
        // Wrapping the save in map defers it until subscription, so it runs on the subscribing
        // scheduler and not on the caller's thread.
        return Flowable.just(1).map(x -> {
            if (currentDoc != null) {
                final FileInfo fileInfo = currentDoc.save(workingDir, localFilesDataSource);    //must not be called on main thread !
                if (fileInfo != null) {
                    return fileInfo.getLocalFilePath();
                }
            }
            // RxJava 2 rejects null from map and ends the stream with a NullPointerException, so a
            // missing document or a save without FileInfo reaches handleError.
            return null;
        });
    }
}
