/*
 * Ties a PDF page view together. DrawingRenderer draws pages and markups. DrawingTouchManager
 * turns touches into panning, markups or measuring, depending on the touch mode. PdfViewerPanel
 * lists the pages, and PdfViewerViewModel holds the editing flag and the toolbar, touch and panel
 * modes that render applies. A headless DataFragment is found by its tag, or added on the first
 * start; it keeps the file info, the dirty flag and touch-mode data across recreation. Toolbar
 * clicks go through setMode to both the view model and the touch manager. Markup changes mark the
 * fragment dirty, and back asks before dropping them.
 */
package net.bririvex.nomad.pdfviewer;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.Flowable;

import net.bririvex.nomad.AnnotationEditActivity;
import net.bririvex.nomad.R;
import net.bririvex.nomad.SaveDocumentCallback;
import net.bririvex.nomad.data.DrawingDocument;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.IDrawListener;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.data.TASK_TYPE;
import net.bririvex.nomad.data.annotation.Annotation;
import net.bririvex.nomad.data.annotation.AnnotationWithText;
import net.bririvex.nomad.data.annotation.PageData;
import net.bririvex.nomad.data.annotation.UndoManager;
import net.bririvex.nomad.data.component.DataComponentInjectionKt;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.view.DrawingBase;
import net.bririvex.nomad.view.DrawingRenderer;
import net.bririvex.nomad.view.DrawingTouchManager;
import net.bririvex.nomad.view.IOnGlassEventListener;
import net.bririvex.nomad.view.IStatusListener;
import net.bririvex.utils.Paths;
import net.bririvex.vwdialogmanager.VWDialogBuilder;
import net.bririvex.widget.Toolbar;
import net.bririvex.widget.dialog.DialogInterfaces;
import net.bririvex.widgets.dialogs.NameChoosingDialogViewModel;

/**
 * The PDF viewer: shows the pages of one PDF file (extra "fileInfo"), lets the user pan and zoom,
 * draw markups, measure, undo, and save the markups into the file or into a copy under a new name
 * (only when the extra "pdfEditingAllowed" allows editing). Saving runs in the retained
 * DataFragment, which registers the written file for upload.
 */
public class PdfViewerActivity extends AppCompatActivity implements
        DialogInterfaces.IPdfViewerActivity,
        SaveDocumentCallback,
        IDrawListener,
        IStatusListener,
        IOnGlassEventListener,
        PdfViewerPanel.PanelComponentCommunicator,
        UndoManager.CanUndoChangeListener,
        Toolbar.MenuListener,
        DrawingRenderer.OnPageRenderComplete {

    /**
     * These extras are read only on the first start; after recreation the same values come from
     * DataFragment and the view model.
     */
    public static final String EXTRA_FILE_INFO = "fileInfo";
    public static final String EXTRA_EDITING_ALLOWED = "pdfEditingAllowed";

    /** What the touch modes send to resultEventHandler. */
    private static final int MESSAGE_ANNOTATION_SELECTED = 0;
    private static final int MESSAGE_NOTHING_SELECTED = 1;
    private static final int MESSAGE_ANNOTATION_ADDED = 4;

    /**
     * Lets onCreate find the existing DataFragment after recreation; a new one is added only when
     * this lookup fails.
     */
    private static final String DATA_FRAGMENT_TAG = "pdfViewerData";
    private static final String SAVE_DIALOG_TAG = "saveDialog";
    private static final String NAME_DIALOG_TAG = "pdfNameDialog";
    /**
     * Bundle key that carries the chosen name through the file-exists dialog to
     * positiveFileAlreadyExistsButton.
     */
    private static final String ARG_MARKUP_NAME = "markupName";

    /**
     * Expected from injectDependencies in onCreate, and passed along with every save.
     */
    @Inject
    LocalFilesDataSource fLocalFilesDataSource;
    /**
     * showNameDialog checks this for null before asking whether a name is already taken.
     */
    @Inject
    Repository repository;

    /**
     * Saves a document under a markup name and emits the saved file's path. DataFragment does it,
     * so a save outlives a configuration change.
     */
    public interface SaveDocument {
        Flowable<String> saveDocument(String workingDir, DrawingDocument currentDoc, Context context,
                                      LocalFilesDataSource localFilesDataSource);
    }

    private DataFragment fDataFragment;
    private PdfViewerViewModel fViewModel;
    private DrawingRenderer fRenderer;
    private DrawingTouchManager fTouchManager;
    private PdfViewerPanel fPanel;
    private Toolbar fToolbar;
    private TextView fStatusView;
    private Button fUndoButton;
    private Button fDeleteButton;
    /**
     * Set on the first render of the active page, so each activity instance builds the panel's
     * page list only once.
     */
    private boolean fPanelPagesLoaded;

    /**
     * Bound to the main looper, so the touch manager's messages update views on the UI thread.
     */
    private final Handler fResultEventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ANNOTATION_SELECTED:
                    // A selected markup may be deleted only while editing is allowed.
                    fDeleteButton.setVisibility(isEditingEnabled() ? View.VISIBLE : View.GONE);
                    fViewModel.setToolbarMode(Toolbar.MODE.EDIT);
                    break;
                case MESSAGE_NOTHING_SELECTED:
                    fDeleteButton.setVisibility(View.GONE);
                    fViewModel.setToolbarMode(Toolbar.MODE.SELECT);
                    break;
                case MESSAGE_ANNOTATION_ADDED:
                    // Adding a markup is an unsaved change, and back will warn about it.
                    fDataFragment.setDirty(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        // Injection runs before anything in this class reads the injected fields.
        DataComponentInjectionKt.injectDependencies(this);

        fViewModel = new ViewModelProvider(this).get(PdfViewerViewModel.class);
        FragmentManager fm = getSupportFragmentManager();
        fDataFragment = (DataFragment) fm.findFragmentByTag(DATA_FRAGMENT_TAG);
        // A found fragment means recreation: the file info and the editing flag are already set,
        // so the intent is not read again.
        boolean firstStart = fDataFragment == null;
        if (firstStart) {
            fDataFragment = new DataFragment();
            // commitNow adds the fragment at once, so the setters below and later lookups by tag
            // see it.
            fm.beginTransaction().add(fDataFragment, DATA_FRAGMENT_TAG).commitNow();
            fDataFragment.setFileInfo(getIntent().getParcelableExtra(EXTRA_FILE_INFO));
            // Editing is allowed when the extra is absent.
            fViewModel.setEditingEnabled(getIntent().getBooleanExtra(EXTRA_EDITING_ALLOWED, true));
        }
        // Set again on every creation, so save results reach this instance.
        fDataFragment.setTaskListener(this);

        fRenderer = findViewById(R.id.pdf_drawing_view);
        fPanel = findViewById(R.id.pdf_pages_panel);
        fToolbar = findViewById(R.id.pdf_toolbar);
        fStatusView = findViewById(R.id.pdf_status);
        fUndoButton = findViewById(R.id.pdf_undo);
        fDeleteButton = findViewById(R.id.pdf_delete);

        // The measuring modes take touches and place the magnifier only inside the page's area.
        fRenderer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                fRenderer.setVisibleArea(new Rect(0, 0, right - left, bottom - top)));
        fPanel.setPanelCommunicator(this);
        fPanel.setViewModel(fViewModel);
        setupButtons();

        // A new touch manager is made for each activity instance; its mode and saved data are
        // restored below from the view model and DataFragment.
        fTouchManager = new DrawingTouchManager(fRenderer, fResultEventHandler, this, this);
        // A renderer state exists only if onDestroy stored one during a configuration change.
        DrawingRenderer.ViewState rendererState = fViewModel.getViewState().getValue().getRendererState();
        if (rendererState != null) {
            // Recreated after a configuration change: the document and its markups are kept.
            fRenderer.restoreState(rendererState);
            fRenderer.setTouchManager(fTouchManager);
            fRenderer.reinit();
        } else {
            fRenderer.init();
            fRenderer.setTouchManager(fTouchManager);
            // The document is loaded from the file info that DataFragment holds.
            fRenderer.loadContentDocument(fDataFragment.getFileInfo());
        }
        // onRenderComplete then builds the panel pages and loads the measure data.
        fRenderer.setOnRenderCompleteListener(this);
        // The mode comes from the view model, so the mode picked before recreation carries on.
        fTouchManager.setTouchMode(fViewModel.getViewState().getValue().getTouchMode());
        // Per-mode data saved in onDestroy is handed back when present.
        if (fDataFragment.getTouchModeSaveData() != null) {
            fTouchManager.restoreSaveData(fDataFragment.getTouchModeSaveData());
        }

        // LiveData delivers the latest state once the activity is started, so the toolbar and
        // buttons match it from the start.
        fViewModel.getViewState().observe(this, this::render);
        // A save that finished while the activity was being recreated is delivered now.
        fDataFragment.pollDocumentSaveState();
    }

    private void setupButtons() {
        findViewById(R.id.pdf_pages).setOnClickListener(v ->
                fPanel.setOpen(fViewModel.getViewState().getValue().getPanelState() != PanelState.OPENED));
        fUndoButton.setOnClickListener(v -> undo());
        fDeleteButton.setOnClickListener(v -> deleteSelected());
        // A plain save reuses the file's current short name; Save As asks for a new one.
        findViewById(R.id.pdf_save).setOnClickListener(v -> save(fDataFragment.getFileInfo().getShortName(), TASK_TYPE.SAVE_DOCUMENT));
        findViewById(R.id.pdf_save_as).setOnClickListener(v -> showNameDialog());
        fToolbar.setMainMenu(R.layout.pdfviewer_main_menu, this, true);
    }

    private void render(PdfViewerViewState state) {
        boolean editing = state.isEditingEnabled();
        // With editing off, the toolbar and both save buttons are hidden.
        fToolbar.setToolbarEnabled(editing);
        fToolbar.setVisibility(editing ? View.VISIBLE : View.GONE);
        findViewById(R.id.pdf_save).setVisibility(editing ? View.VISIBLE : View.GONE);
        findViewById(R.id.pdf_save_as).setVisibility(editing ? View.VISIBLE : View.GONE);
        // Sub-menus are swapped only when the mode changes, so rendering the same state again does
        // not rebuild them. EDIT matches none of the branches and keeps whatever sub-menu is
        // showing.
        if (fToolbar.getMode() != state.getToolbarMode()) {
            if (state.getToolbarMode() == Toolbar.MODE.ANNOTATE) {
                fToolbar.setSubMenu(R.layout.pdfviewer_annotate_menu, this, true);
            } else if (state.getToolbarMode() == Toolbar.MODE.MEASURE) {
                fToolbar.setSubMenu(R.layout.pdfviewer_measure_menu, this, true);
            } else if (state.getToolbarMode() == Toolbar.MODE.SELECT) {
                fToolbar.hideSubMenu();
            }
            fToolbar.setMode(state.getToolbarMode());
        }
        // The sub-mode is applied on every render, unlike the sub-menu layout.
        fToolbar.setSubMode(state.getSubMenuMode());
        // Compared by reference: only a different measure data object is pushed into the renderer,
        // so rendering the same state again leaves the renderer's data alone.
        if (state.getMeasureSaveData() != null && fRenderer.getMeasureData() != state.getMeasureSaveData()) {
            fRenderer.setMeasureData(state.getMeasureSaveData());
        }
    }

    private boolean isEditingEnabled() {
        // Reads the view model's current value, not the state last passed to render.
        return fViewModel.getViewState().getValue().isEditingEnabled();
    }

    // ---- Toolbar ----

    @Override
    public void onClick(int id) {
        // Annotate mode and the redline item pick the same sub-mode and touch mode, as do measure
        // mode and the distance item.
        if (id == R.id.mode_panzoom) {
            setMode(Toolbar.MODE.SELECT, Toolbar.SUBMENU_MODE.NONE, DrawingTouchManager.PAN_MODE);
        } else if (id == R.id.mode_annotate) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.FREEHAND_TEXT, DrawingTouchManager.REDLINE_MODE);
        } else if (id == R.id.mode_measure) {
            setMode(Toolbar.MODE.MEASURE, Toolbar.SUBMENU_MODE.DISTANCE, DrawingTouchManager.MEASURE_DISTANCE_MODE);
        } else if (id == R.id.menu_redline) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.FREEHAND_TEXT, DrawingTouchManager.REDLINE_MODE);
        } else if (id == R.id.menu_freehand) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.FREEHAND, DrawingTouchManager.FREEHAND_MODE);
        } else if (id == R.id.menu_text) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.TEXT, DrawingTouchManager.TEXT_MODE);
        } else if (id == R.id.menu_line) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.LINE, DrawingTouchManager.LINE_MODE);
        } else if (id == R.id.menu_rect) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.RECTANGLE, DrawingTouchManager.RECT_MODE);
        } else if (id == R.id.menu_oval) {
            setMode(Toolbar.MODE.ANNOTATE, Toolbar.SUBMENU_MODE.OVAL, DrawingTouchManager.OVAL_MODE);
        } else if (id == R.id.menu_measuring_distance) {
            setMode(Toolbar.MODE.MEASURE, Toolbar.SUBMENU_MODE.DISTANCE, DrawingTouchManager.MEASURE_DISTANCE_MODE);
        } else if (id == R.id.menu_measuring_angle) {
            setMode(Toolbar.MODE.MEASURE, Toolbar.SUBMENU_MODE.ANGLE, DrawingTouchManager.MEASURE_ANGLE_MODE);
        } else if (id == R.id.menu_measuring_path) {
            setMode(Toolbar.MODE.MEASURE, Toolbar.SUBMENU_MODE.PATH, DrawingTouchManager.MEASURE_PATH_MODE);
        }
    }

    private void setMode(Toolbar.MODE mode, Toolbar.SUBMENU_MODE subMode, int touchMode) {
        // The view model keeps the modes across recreation, and the touch manager switches at once
        // rather than waiting for render.
        fViewModel.setToolbarMode(mode);
        fViewModel.setSubMenuMode(subMode);
        fViewModel.setTouchMode(touchMode);
        fTouchManager.setTouchMode(touchMode);
        // Leaving measuring clears the status line; within measuring the current measurement text
        // stays.
        if (mode != Toolbar.MODE.MEASURE) {
            onStatus(null);
        }
    }

    // ---- Markups ----

    private PageData currentPageData() {
        // Null while no page is current; undo, delete and the editor result then do nothing.
        PdfPage page = fRenderer.getCurrentPage();
        return page != null ? page.getPageData() : null;
    }

    private void undo() {
        final PageData pageData = currentPageData();
        if (pageData == null) return;
        // Each undo event reverses itself against the renderer and this page's data.
        pageData.getUndoManager().undo(undoEvent -> undoEvent.undo(fRenderer, pageData));
        // Undo counts as a change, so back will warn.
        fDataFragment.setDirty(true);
        fRenderer.invalidate();
    }

    private void deleteSelected() {
        PageData pageData = currentPageData();
        // Needs a current page with a selected markup.
        if (pageData == null || pageData.getSelected() == null) return;
        pageData.deleteSelected();
        fDataFragment.setDirty(true);
        // Nothing is selected after deletion, so the delete button hides.
        fDeleteButton.setVisibility(View.GONE);
        fRenderer.invalidate();
    }

    @Override
    public void canUndoChange(boolean canUndo) {
        // The undo button follows the undo state reported to this listener.
        fUndoButton.setEnabled(canUndo);
    }

    /** The text annotation editor's answer (PageData.editAnnotation starts it with request code 0). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PageData pageData = currentPageData();
        // Only request code 0 with data counts, and only while a page is current. The markup is
        // found through the INDEX extra; a missing index gives -1 and changes nothing, as does a
        // markup without text.
        if (requestCode != 0 || data == null || pageData == null) return;
        int index = data.getIntExtra(AnnotationEditActivity.INDEX, -1);
        Annotation annotation = index >= 0 ? pageData.getAnnotation(index) : null;
        if (!(annotation instanceof AnnotationWithText)) return;

        if (resultCode == AnnotationEditActivity.RESULT_SAVE) {
            UndoManager undoManager = pageData.getUndoManager();
            boolean editing = data.getBooleanExtra(AnnotationEditActivity.EDITING, false);
            // Only an edit of an existing markup is wrapped in an undo event, which records the
            // markup before the new values are applied.
            if (editing) {
                undoManager.startUndoEvent().addAnnotationEdit(annotation);
            }
            AnnotationWithText withText = (AnnotationWithText) annotation;
            // Each value falls back to the markup's current one when the editor did not send it.
            withText.setTextFontSize(data.getIntExtra(AnnotationEditActivity.SIZE, withText.getTextFontSize()));
            withText.setTextFontColor(data.getIntExtra(AnnotationEditActivity.FGCOLOR, withText.getTextFontColor()));
            withText.setTextBgColor(data.getIntExtra(AnnotationEditActivity.BGCOLOR, withText.getTextBgColor()));
            withText.applyComment(data.getStringExtra(AnnotationEditActivity.TEXT));
            if (editing) {
                // Closes the event opened above, after every change has been applied.
                undoManager.endUndoEvent();
            }
            fDataFragment.setDirty(true);
        } else if (resultCode == AnnotationEditActivity.RESULT_CANCELED_DELETE) {
            // A new text annotation whose editing was cancelled goes, with the undo step that added it.
            pageData.delete_NoUndo(index);
            pageData.getUndoManager().undoRemoveLastEndedEvent();
        }
        // Redraws whatever the result code was.
        fRenderer.invalidate();
    }

    // ---- Saving ----

    private void showNameDialog() {
        FileInfo fileInfo = fDataFragment.getFileInfo();
        // The folder of the open local file; the new name is checked for clashes there.
        final String folder = Paths.getParentDir(fileInfo.getLocalFilePath());
        // The callbacks, folder and current name go into the activity-scoped
        // NameChoosingDialogViewModel before the dialog is shown.
        new ViewModelProvider(this).get(NameChoosingDialogViewModel.class).setViewState(name -> {
            dismissDialog(NAME_DIALOG_TAG);
            // A name taken by another file asks for confirmation first. The file's own name, in
            // any letter case, saves at once: with a short name of "Plan", typing "plan" skips the
            // dialog. A null repository also saves at once.
            if (repository != null && repository.doesShortFilenameExists(folder, name)
                    && !name.equalsIgnoreCase(fileInfo.getShortName())) {
                Bundle args = new Bundle();
                // The chosen name travels in the dialog's args to its button callbacks.
                args.putString(ARG_MARKUP_NAME, name);
                new VWDialogBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setDialogTag("fileAlreadyExists")
                        .setListenersInterface(DialogInterfaces.IFileAlreadyExistsDialog.class)
                        .setDialogTitleResId(R.string.save_dlg_text)
                        .setDialogMessageResId(R.string.file_already_exists_error)
                        .setPositiveButtonTextId(R.string.save)
                        .setNegativeButtonTextId(R.string.dialog_cancel)
                        .setArgs(args)
                        .show();
            } else {
                save(name, TASK_TYPE.SAVE_DOCUMENT);
            }
            // Kotlin function types that return Unit are satisfied from Java by returning
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        }, () -> {
            dismissDialog(NAME_DIALOG_TAG);
            return kotlin.Unit.INSTANCE;
        }, folder, false, fileInfo.getShortName());
        new PdfNameChoosingDialog().show(getSupportFragmentManager(), NAME_DIALOG_TAG);
    }

    /** Saves the markups: into the open file when name is its own short name, else into a copy named name. */
    private void save(String name, TASK_TYPE taskType) {
        // DataFragment gets the renderer's document, with this activity as the callback; the
        // outcome arrives in onDocumentSaved or onDocumentSaveFailed.
        fDataFragment.executeTask(this, taskType, name, fRenderer.getDrawingDocument(), this,
                fLocalFilesDataSource, getSupportFragmentManager());
    }

    @Override
    public void onDocumentSaved(String documentPath, TASK_TYPE taskType) {
        dismissDialog(SAVE_DIALOG_TAG);
        // The dirty flag is cleared and the document's file info is adopted, so after a Save As
        // copy, plain saves write to the copy.
        fDataFragment.setDirty(false);
        fDataFragment.setFileInfo(fRenderer.getDrawingDocument().getFileInfo());
        Toast.makeText(this, getString(R.string.pdf_viewer_saved, new File(documentPath).getName()),
                Toast.LENGTH_SHORT).show();
        // Only this task type closes the viewer; a plain save leaves it open.
        if (taskType == TASK_TYPE.SAVE_DOCUMENT_AND_FINISH_ACTIVITY) {
            finish();
        }
    }

    @Override
    public void onDocumentSaveFailed(Throwable error) {
        Log.e("PdfViewerActivity", "The markups could not be saved", error);
        // The progress dialog is dismissed on failure as well, and the dirty flag stays set, so
        // back still warns.
        dismissDialog(SAVE_DIALOG_TAG);
        Toast.makeText(this, R.string.pdf_viewer_save_failed, Toast.LENGTH_LONG).show();
    }

    private void dismissDialog(String tag) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
        // dismissAllowingStateLoss lets this run even after the activity's state has been saved.
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, back shows a dialog whose positive button discards them; otherwise
        // the default back handling runs.
        if (fDataFragment.isDirty()) {
            new VWDialogBuilder()
                    .setFragmentManager(getSupportFragmentManager())
                    .setDialogTag("unsavedChanges")
                    .setListenersInterface(DialogInterfaces.IUnsavedChangesDialog.class)
                    .setDialogTitleResId(R.string.pdf_viewer_unsaved_changes_title)
                    .setDialogMessageResId(R.string.pdf_viewer_unsaved_changes_message)
                    .setPositiveButtonTextId(R.string.dont_save)
                    .setNegativeButtonTextId(R.string.dialog_cancel)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    // ---- Dialog callbacks ----

    @Override
    public void positiveUnsavedChangesButton(DialogInterface dialog, Bundle args) {
        // Dirty is cleared before finishing, which discards the changes.
        fDataFragment.setDirty(false);
        finish();
    }

    @Override
    public void positiveFileAlreadyExistsButton(DialogInterface dialog, Bundle args) {
        // The user accepted the clash, so the markups are saved under the name kept in args.
        save(args.getString(ARG_MARKUP_NAME), TASK_TYPE.SAVE_DOCUMENT);
    }

    @Override
    public void negativeFileAlreadyExistsButton(DialogInterface dialog, Bundle args) {
        // Cancel reopens the name dialog so another name can be chosen.
        showNameDialog();
    }

    @Override
    public void positiveOutOfMemoryButton(DialogInterface dialog, Bundle args) {
        // Both the out-of-memory and load-error dialogs close the viewer.
        finish();
    }

    @Override
    public void positiveErrorLoadingButton(DialogInterface dialog, Bundle args) {
        finish();
    }

    @Override
    public View getViewToBeAddedSpinner(Bundle args) {
        // The spinner and save-progress dialogs each show a bare ProgressBar.
        return new ProgressBar(this);
    }

    @Override
    public DialogInterface.OnKeyListener KeyListenerSpinnerProgress() {
        // Back does not close the spinner while work is running.
        return (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public View getViewToBeAddedSaveProgress(Bundle args) {
        return new ProgressBar(this);
    }

    // ---- Renderer, panel and measuring callbacks ----

    @Override
    public void onRenderComplete(int pageNum, PdfPage page) {
        // Only the active page's render counts here.
        if (pageNum != fRenderer.getActivePage()) return;
        if (!fPanelPagesLoaded) {
            fPanelPagesLoaded = true;
            DrawingDocument document = fRenderer.getDrawingDocument();
            List<PdfPanelPage> pages = new ArrayList<>();
            // A null document leaves the panel with an empty list; page names count from 1.
            for (int i = 0; document != null && i < document.getPagesCount(); i++) {
                pages.add(new PdfPanelPage(getString(R.string.pdf_viewer_page_name, i + 1), document.getPage(i)));
            }
            fPanel.setPageData(pages);
        }
        // Set here as well as in onStart, once the active page has rendered.
        fRenderer.setOnUndoStateChangeListener(this);
        fViewModel.loadMeasureData(page);
        onDrawFinish();
    }

    @Override
    public void onDrawFinish() {
        // postInvalidate, unlike invalidate, may be called from any thread.
        fRenderer.postInvalidate();
    }

    @Override
    public void onStatus(String statusMessage) {
        fStatusView.setText(statusMessage);
        // A null or empty message hides the status line.
        fStatusView.setVisibility(statusMessage == null || statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onGlassMove() {
        // The magnifier covers the page: the status line makes room for it.
        fStatusView.setAlpha(0.3f);
    }

    @Override
    public void onGlassHide() {
        fStatusView.setAlpha(1f);
    }

    @Override
    public void moveGuideline(float percent) {
        View guideline = findViewById(R.id.pdf_panel_guideline);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        // percent becomes the guideline's fraction of the layout, which moves the panel's edge.
        params.guidePercent = percent;
        guideline.setLayoutParams(params);
    }

    @Override
    public void goToPage(int position) {
        fRenderer.goToPage(position);
    }

    @Override
    public void loadThumbnail(Matrix matrix, int thumbSize, int position, DrawingBase.ThumbnailRenderListener listener) {
        // Thumbnails are square: thumbSize gives both the width and the height.
        fRenderer.loadThumbnail(matrix, thumbSize, thumbSize, position, listener);
    }

    // ---- Lifecycle ----

    @Override
    protected void onStart() {
        super.onStart();
        fRenderer.onStart();
        // Listener is set again each time the activity becomes visible.
        fRenderer.setOnUndoStateChangeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, the renderer is reinitialised after its onStop.
        fRenderer.reinit();
    }

    @Override
    protected void onStop() {
        fRenderer.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Touch-mode data is stored in every case; onCreate hands it back if the DataFragment is
        // found again.
        fDataFragment.setTouchModeSaveData(fTouchManager.getSaveData());
        // On a configuration change the renderer's state goes to the view model and destroy gets
        // false. Otherwise the DataFragment is disposed, destroy gets true, and the document is
        // closed.
        if (isChangingConfigurations()) {
            // The document stays open for the recreated activity.
            fViewModel.setRendererState(fRenderer.getViewState());
            fRenderer.destroy(false);
        } else {
            fDataFragment.dispose();
            fRenderer.destroy(true);
            fRenderer.closeDocument();
        }
        super.onDestroy();
    }
}
