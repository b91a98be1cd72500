/*
 * Shows a 3D model file in an OpenGL surface, with a side drawer of layers, saved views and
 * cameras. onCreate reads the file path from the intent extra "vwg" and checks for OpenGL ES 3.0.
 * Files over 30 MB need the user's confirmation before setupScene extracts the scene on an io
 * thread. When extraction succeeds, onExtractionCompleted adds the GLNativeSurfaceView and the
 * drawer adapter, which later receives the scene's metadata. Drawer clicks and menu actions change
 * the camera, layer visibility and view mode, with slow steps on worker threads covered by a
 * progress dialog driven through a main-looper Handler.
 */
package net.bririvex.vgm;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import net.bririvex.dialog.IFileTooLargeDialog;
import net.bririvex.dialog.No3DModelDialogFragment;
import net.bririvex.dialog.ProgressDialogHandler;
import net.bririvex.vgm.VGMEnums.ProjectionMode;
import net.bririvex.vgm.VGMEnums.ViewMode;
import net.bririvex.vgm.scene.Scene;
import net.bririvex.vgm.slidingdrawer.DesignLayerAdapterHelper;
import net.bririvex.vgm.slidingdrawer.DrawerAdapter;
import net.bririvex.vgm.slidingdrawer.DrawerAdapter.DrawerGroupItemClickListener;
import net.bririvex.vgm.slidingdrawer.DrawerAdapter.OnEmptyGroupClickListener;
import net.bririvex.vwcommon.models.AbsData;
import net.bririvex.vwcommon.models.CameraData;
import net.bririvex.vwcommon.models.CameraData.Projection;
import net.bririvex.vwcommon.models.DesignLayerData;
import net.bririvex.vwcommon.models.RenderworksCameraData;
import net.bririvex.vwcommon.models.SavedViewData;
import net.bririvex.vwcommon.models.VWFileMetadata;
import net.bririvex.vwdialogmanager.DialogUtils;

public class VGMViewerActivity extends AppCompatActivity implements OnNo3dModelListener,IFileTooLargeDialog
{
    private static final String NO_3D_MODEL_DIALOG_TAG = "No3DModelDialogFragment";
    /**
     * Key under which the current view mode's enum name is saved and restored when the activity is
     * recreated.
     */
    public static final String VIEW_MODE = "VIEW_MODE";
    public static final String TEMP = "temp";

    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes; a longer file needs confirmation before extraction.
     */
    private static final long MAX_VWG_SIZE = 30 * 1024 * 1024;//30MB
    
    private String fVwgPath;
    private PreferenceModel fPreferences;
    
    private VGMToolbar fToolbar;
    private GLNativeSurfaceView fSurfaceView;
    private Scene fScene;
    /**
     * Stays null until the first onPause or onResume; showProgressDialog only skips when PAUSED,
     * so null counts as running.
     */
    private STATE fState;
    private ActionBarDrawerToggle fDrawerToggle;
    private DrawerLayout fDrawerLayout;
    private ExpandableListView fListView;
    private ViewMode fViewMode;
    
    private ProgressDialogHandler fHandler;
    /**
     * Subscription for the scene extraction, disposed in onDestroy.
     */
    private Disposable fExtraction;
    
    /**
     * Forwards visibility changes made in the drawer to the surface view; the progress dialog
     * shown here is hidden by layerUpdateCompletedListener once the view reports the update done.
     */
    private DesignLayerAdapterHelper.IVisibilityChangeListener fVisibilityChangeListener = new DesignLayerAdapterHelper.IVisibilityChangeListener()
    {
        @Override
        public void onLayersVisibilityChange(long[] layerIds, int[] state, boolean initialChange)
        {
            // The initial visibility change is applied without showing the progress dialog.
            if (!initialChange)
            {
                showProgressDialog();
            }

            fSurfaceView.setLayerVisibilities(layerIds, state, layerUpdateCompletedListener);
        }
        
        @Override
        public void onLayerVisibilityChange(long designlayerId, int state)
        {
            showProgressDialog();
            fSurfaceView.setLayerVisibility(designlayerId, state, layerUpdateCompletedListener);
        }
    };

    /**
     * Single completion callback shared by every layer visibility update in this class; it only
     * sends the hide message for the progress dialog.
     */
    private GLNativeSurfaceView.LayerUpdateCompletedListener layerUpdateCompletedListener = () -> hideProgressDialog();

    private DrawerAdapter fAdapter;
    
    /**
     * Shows an informational dialog titled with the group's name when the drawer reports a click
     * on a group that has no items.
     */
    private OnEmptyGroupClickListener fOnEmptyGroupClickListener = group ->
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(group.name)
            .setMessage(R.string.slideout_drawer_no_items_message)
            .setPositiveButton(android.R.string.ok, null);

        dialog.show();
    };
    
    private DrawerGroupItemClickListener fDrawerGroupItemClickListener = new DrawerGroupItemClickListener()
    {
        @Override
        public void onDrawerListItemClicked(AbsData item)
        {
            // Items that are neither saved views nor Renderworks cameras do nothing except trigger
            // the render request below.
            if (item instanceof SavedViewData)
            {
                activateSavedViewAsync((SavedViewData)item);
            }
            else if (item instanceof RenderworksCameraData)
            {
                activateRenderworksCameraAsync((RenderworksCameraData)item);
            }
    
            // Runs on the UI thread right after the worker thread starts; the workers request
            // their own render once the camera change is done.
            fSurfaceView.requestRender();
        }
    };


    private enum STATE
    {
        RUNNING,
        PAUSED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        fVwgPath = intent.getStringExtra("vwg");
        // With no path the activity stays on the bare layout: no drawer, toolbar, preferences or
        // scene are set up.
        if (TextUtils.isEmpty(fVwgPath))return;
        // Must run before setupScene so fViewMode is set when the surface view is created.
        handleSavedInstanceState(savedInstanceState);

        setupDrawer();
        setupActionBar();
        // The drawer and action bar already exist when GL is unsupported, but fPreferences and the
        // scene stay null and the error dialog finishes the activity.
        if (!hasOpenGLES30())
        {
            showUnsupportedOpenGlVersionDialog();
            return;
        }

        fPreferences = PreferenceModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this),this);
        setupJoystick();
        // File.length() returns 0 for a file that does not exist, so a missing path goes straight
        // to setupScene.
        if (new File(fVwgPath).length() > MAX_VWG_SIZE)
            DialogUtils.showConfirmationDialog(getSupportFragmentManager(), getString(R.string.vgm_file_too_large_message), IFileTooLargeDialog.class);
        else
            setupScene(fVwgPath);
    }

    /**
     * Answers from the too-large dialog: the positive button extracts the file anyway, the
     * negative one closes the activity.
     */
    @Override
    public void positiveFileTooLargeButton(DialogInterface dialog, Bundle bundle)
    {
        setupScene(fVwgPath);
    }

    @Override
    public void negativeFileTooLargeButton(DialogInterface dialog, Bundle bundle)
    {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // fViewMode is null only when onCreate returned early for a missing path, so nothing is
        // saved then.
        if (fViewMode != null)
            outState.putString(VIEW_MODE, fViewMode.name());
        super.onSaveInstanceState(outState);
    }

    private void setupScene(String file)
    {
        // The scene extracts into the app's external files directory under the "temp" folder.
        fScene = Scene.createScene(file, getExternalFilesDir(TEMP).getAbsolutePath());
        setTitle(fScene.getName());
        // Must come before the Single below, because showProgressDialog inside the callable uses
        // fHandler.
        setupProgressDialog();
        
        fExtraction = Single.fromCallable(() ->
        {
            // Runs on the io thread; the show request goes through the Handler bound to the main
            // looper.
            showProgressDialog();
            return  fScene.extract();
        } )
                                  .subscribeOn(Schedulers.io())
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(extracted -> {
                                      // true means a model was extracted; false hides the dialog
                                      // and shows the no-model dialog; an error only hides the
                                      // dialog.
                                      if (extracted) onExtractionCompleted();
                                      else { hideProgressDialog(); showNo3DModelDialog(); }
                                  }, error -> hideProgressDialog());
    }

    private void setupProgressDialog()
    {
        ProgressDialog progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while loading is in progress.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(fScene.getName());
        
        // Binding to the main looper lets worker threads send show and hide messages that are
        // handled on the UI thread.
        fHandler = new ProgressDialogHandler(this.getMainLooper(), progressDialog);
    }

    private void onExtractionCompleted()
    {
        hideProgressDialog();

        // The surface view exists only from here on, so fSurfaceView is null until extraction
        // succeeds. initDrawerAdapter runs next, so drawer callbacks that use fSurfaceView cannot
        // fire before it is created.
        fSurfaceView = new GLNativeSurfaceView(this, fScene, this);
        ((ViewGroup)findViewById(R.id.surfaceCont)).addView(fSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initDrawerAdapter();

        // The listener wraps the adapter update in runOnUiThread, so metadata delivered from
        // another thread is applied on the UI thread.
        fScene.setOnMetadataLoadedListener(metadata -> runOnUiThread(() ->
        {
            fAdapter.updateMetadata(metadata);
            fAdapter.notifyDataSetChanged();
        }));

        // Applies the mode restored from saved state or defaulted to flyover in
        // handleSavedInstanceState.
        fSurfaceView.setViewMode(fViewMode);
        fSurfaceView.setZOrderMediaOverlay(true);

        // Needed because onResume skipped the surface view while it was still null during
        // extraction.
        onResumeSurfaceView();
    }

    private void initDrawerAdapter()
    {
        fAdapter = new DrawerAdapter(
                this,
                fListView,
                VWFileMetadata.newInstance(),
                fVisibilityChangeListener,
                fOnEmptyGroupClickListener,
                fDrawerGroupItemClickListener
        );

        fListView.setAdapter(fAdapter);
    }

    private void onResumeSurfaceView()
    {
        // Preferences are pushed before onResume each time, so a changed invert-Y setting reaches
        // the view.
        fSurfaceView.setPreferences(fPreferences);
        fSurfaceView.onResume();
    }

    private void setupDrawer()
    {
        fDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        fDrawerToggle = getActionBarDrawerToggle();
        fDrawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);
        fDrawerLayout.addDrawerListener(fDrawerToggle);
        fDrawerToggle.setDrawerIndicatorEnabled(true);
        fListView = (ExpandableListView)findViewById(R.id.right_drawer);

        // Brought to front so the drawer list draws above the GL surface; the transparent scrim
        // keeps the model unshaded while the drawer is open.
        fDrawerLayout.bringChildToFront(fListView);

        fDrawerLayout.setScrimColor(Color.TRANSPARENT);
        fDrawerLayout.requestLayout();
    }

    private ActionBarDrawerToggle getActionBarDrawerToggle()
    {
        return new ActionBarDrawerToggle(this, fDrawerLayout, R.string.app_label, R.string.app_label)
        {
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                // Re-enables the drawer indicator while sliding, undoing the disabling done in
                // manageDrawerIndicatorOnRotation.
                fDrawerToggle.setDrawerIndicatorEnabled(true);
            }

            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
                // Rebuilding the options menu calls onCreateOptionsMenu again, which reapplies the
                // view mode to the menu items.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
    }
    
    private void setupActionBar()
    {
        fToolbar = (VGMToolbar)findViewById(R.id.toolbar_cont);
        setSupportActionBar(fToolbar.getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // A transparent drawable takes the icon slot, so no app icon appears beside the title.
        getSupportActionBar().setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
    }

    private void setupJoystick()
    {
        JoystickView joystick = findViewById(R.id.joystick);
        joystick.setOnJoystickMovedListener(new JoystickView.JoystickMovedListener() {
            @Override
            public void OnMoved(double pan, double tilt) { fSurfaceView.joystickMoved(pan, tilt); }

            @Override
            public void OnReleased() {}
        });
    }

    private void handleSavedInstanceState(Bundle bundle)
    {
        if (bundle != null)
        {
            // Expects VIEW_MODE in any non-null bundle; valueOf throws if the name is missing or
            // unknown. onSaveInstanceState writes it whenever fViewMode was set.
            fViewMode = ViewMode.valueOf(bundle.getString(VIEW_MODE));
        }
        else
        {
            fViewMode = ViewMode.VIEW_MODE_FLYOVER;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // fDrawerToggle is null when onCreate returned early for a missing path.
        if (fDrawerToggle != null)
            fDrawerToggle.syncState();
    }

    private void showProgressDialog()
    {
        // Show requests are dropped while paused; hide requests are always sent.
        if (fState == STATE.PAUSED)return;

        Message msg = fHandler.obtainMessage(ProgressDialogHandler.PROGRESS_DIALOG_SHOW);
        msg.obj = getResources().getString(R.string.loading);
        fHandler.sendMessage(msg);
        fHandler.clearMessageSet();
    }

    private void hideProgressDialog()
    {
        Message msg = fHandler.obtainMessage(ProgressDialogHandler.PROGRESS_DIALOG_HIDE);
        fHandler.sendMessage(msg);
    }

    private void showNo3DModelDialog()
    {
        No3DModelDialogFragment no3DModelDialog = new No3DModelDialogFragment();
        FragmentManager fm          = getSupportFragmentManager();
        FragmentTransaction ft      = fm.beginTransaction();

        ft.add(no3DModelDialog, NO_3D_MODEL_DIALOG_TAG);
        // Allowing state loss lets the dialog be added even after the activity has saved its
        // state, such as when extraction ends while it is paused.
        ft.commitAllowingStateLoss();
    }

    private void showUnsupportedOpenGlVersionDialog()
    {
        new AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.unsupported_opengl_version_msg)
            .setPositiveButton(android.R.string.ok,(dialog,which)->finish())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    private void activateRenderworksCameraAsync(final RenderworksCameraData renderworksCamera)
    {
        // Runs on a separate thread while the progress dialog is shown.

        final CameraData camera = renderworksCamera.getCamera();

        showProgressDialog();

        // Camera activation, the dialog hide and the render request all run on the worker thread;
        // the hide still reaches the UI through the main-looper Handler.
        Thread thread = new Thread( () ->
        {
            activateCamera(camera);

            hideProgressDialog();
            fSurfaceView.requestRender();
        });

        thread.start();
    }

    private void activateSavedViewAsync(final SavedViewData savedView)
    {
        final CameraData camera = savedView.getCamera();
        showProgressDialog();
        
        // Builds parallel arrays where index i holds one layer's id and the numeric value of its
        // visibility. With layers A (id 7) and B (id 12), layerIds is {7, 12} and visibilities
        // holds A's value, then B's.
        final List<DesignLayerData> designLayers = savedView.getDesignLayers();
        final long[] layerIds = new long[designLayers.size()];
        final int[] visibilities = new int[designLayers.size()];
    
        for (int i = 0; i < designLayers.size(); ++i)
        {
            layerIds[i] = designLayers.get(i).getId();
            visibilities[i] = designLayers.get(i).getVisibility().getNumVal();
        }
        
        ((DrawerAdapter)fListView.getExpandableListAdapter()).updateDesignLayerVisibilities(layerIds, visibilities);

        // Runs on a separate thread while the progress dialog is shown.
        Thread thread = new Thread(() -> {
            activateCamera(camera);
            // The progress dialog is not hidden here; layerUpdateCompletedListener hides it when
            // the layer update completes.
            fSurfaceView.setLayerVisibilities(layerIds, visibilities, layerUpdateCompletedListener);
            fSurfaceView.requestRender();
        });
    
        thread.start();
    }

    private void activateCamera(final CameraData camera)
    {
        // A saved view without a camera still applies its layer visibilities; the projection and
        // camera stay as they were.
        if (camera == null)return;

        // Any projection other than perspective is treated as orthographic.
        ProjectionMode projectionMode = camera.getProjection() == Projection.projectionPerspective ? ProjectionMode.PROJECTION_MODE_PERSPECTIVE : ProjectionMode.PROJECTION_MODE_ORTHO;

        fSurfaceView.setCurrentProjection(projectionMode);

        // Passes camera location, up vector and center vector one component at a time, then field
        // of view and the projection's numeric value, to the native library.
        JNILibrary.activateCamera
        (
            camera.getCameraLocation().x, camera.getCameraLocation().y, camera.getCameraLocation().z,
            camera.getUpVector().x, camera.getUpVector().y, camera.getUpVector().z,
            camera.getCenterVector().x, camera.getCenterVector().y, camera.getCenterVector().z,
            camera.getFieldOfView(),
            camera.getProjection().getNumVal()
        );
    }

    private boolean hasOpenGLES30()
    {
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x30000 is 3.0; 3.1 (0x30001) and 3.2 also pass.
        return info.reqGlEsVersion >= 0x30000;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each resource is null-checked because onCreate can return early and extraction can fail
        // or still be running.
        if (fSurfaceView != null)
            fSurfaceView.teardown();
        if (fScene != null)
            fScene.cleanUp();

        if (fHandler!=null)
            fHandler.clear();
        // Disposing the subscription keeps onExtractionCompleted from running on a destroyed
        // activity.
        if (fExtraction != null)
            fExtraction.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        fToolbar.setOptionsMenu(menu);
        menu.setGroupVisible(R.id.group_hidden, false);

        // Runs on every menu inflation, including after invalidateOptionsMenu, so the checkboxes,
        // icon and joystick match fViewMode.
        updateViewMode();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        // The home button toggles the right-side drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home)
        {
            if (fDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                fDrawerLayout.closeDrawer(Gravity.RIGHT);
            else
                fDrawerLayout.openDrawer(Gravity.RIGHT);

            return true;
        }

        if (itemId == R.id.action_reset_view)
        {
            fScene.getVWMetadata();
            resetAsync();

            Toast.makeText(getBaseContext(), R.string.action_reset_view_message, Toast.LENGTH_SHORT).show();
        }
        else if (itemId == R.id.invert_y)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Stores the item's current checked state in shared preferences and, when preferences
            // are loaded, in the live PreferenceModel as well.
            editor.putBoolean(getString(R.string.pref_invert_y), item.isChecked());
            if (fPreferences != null)
                fPreferences.setInvertY(item.isChecked());
            editor.apply();
        }
        else if (itemId == R.id.overflow)
        {
            fToolbar.showOptionsMenu();
        }
        else if (itemId == R.id.action_check_flyover)
        {
            // Tapping flyover flips its check: checked selects flyover, unchecked selects
            // walkthrough. For example, flyover checked, then tapped, ends unchecked with
            // walkthrough active. The walkthrough branch mirrors this.
            item.setChecked(!item.isChecked()); //toggle view mode
            if (item.isChecked())
            {
                fViewMode = ViewMode.VIEW_MODE_FLYOVER;
            }
            else
            {
                fViewMode = ViewMode.VIEW_MODE_WALKTHROUGH;
            }
            updateViewMode();
        }
        else if (itemId == R.id.action_check_walkthrough)
        {
            item.setChecked(!item.isChecked());
            if (item.isChecked())
            {
                fViewMode = ViewMode.VIEW_MODE_WALKTHROUGH;
            }
            else
            {
                fViewMode = ViewMode.VIEW_MODE_FLYOVER;
            }
            updateViewMode();
        }
        // Every branch except home falls through here, so those items return the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }

    private void updateViewMode()
    {
        // Needs the Menu stored by onCreateOptionsMenu, so this must only run after the menu
        // exists.
        MenuItem action_view_mode = fToolbar.getMenuItem(R.id.action_view_mode);
        if(fSurfaceView != null)fSurfaceView.setViewMode(fViewMode);
        JoystickView joystick = findViewById(R.id.joystick);
        MenuItem action_check_flyover = fToolbar.getMenuItem(R.id.action_check_flyover);
        MenuItem action_check_walkthrough = fToolbar.getMenuItem(R.id.action_check_walkthrough);
        
        // Flyover hides the joystick and walkthrough shows it; both checkboxes are set each time
        // so exactly one is checked.
        switch (fViewMode)
        {
            case VIEW_MODE_FLYOVER:
                joystick.setVisibility(View.GONE);
                action_view_mode.setIcon(R.drawable.flyover_light);
                action_check_flyover.setChecked(true);
                action_check_walkthrough.setChecked(false);
                break;
            case VIEW_MODE_WALKTHROUGH:
                joystick.setVisibility(View.VISIBLE);
                action_view_mode.setIcon(R.drawable.walkthrough_light);
                action_check_walkthrough.setChecked(true);
                action_check_flyover.setChecked(false);
                break;
        }
    }

    private void resetAsync()
    {
        // The drawer's visibilities are reset on the UI thread first; the worker then resets the
        // camera.
        DrawerAdapter adapter = (DrawerAdapter)fListView.getExpandableListAdapter();
        if (adapter != null)
            adapter.resetDesignLayerVisibilities();

        Thread thread = new Thread( () ->
        {
            final List<DesignLayerData> designLayers = null;

            if (null != null)
            {
                long[] layerIds = new long[designLayers.size()];
                int[] visibilities = new int[designLayers.size()];
                for (int i = 0; i < designLayers.size(); ++i)
                {
                    layerIds[i] = designLayers.get(i).getId();
                    visibilities[i] = designLayers.get(i).getVisibility().getNumVal();
                }

                fSurfaceView.setLayerVisibilities(layerIds, visibilities, layerUpdateCompletedListener);
            }

            // The camera reset and render request run on the worker thread, and no progress dialog
            // covers them.
            fSurfaceView.resetCamera();
            fSurfaceView.requestRender();
        });

        thread.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Marks the activity paused so showProgressDialog ignores requests until onResume.
        fState = STATE.PAUSED;

        if (fSurfaceView != null)
            fSurfaceView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (fToolbar != null)
        {
            // Refreshes the toolbar's preferences on each resume; fPreferences is still null when
            // OpenGL ES 3.0 is missing.
            fToolbar.setPreferenceModel(fPreferences);
        }
        fState = STATE.RUNNING;
        if (fSurfaceView != null)
        {
            onResumeSurfaceView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;

        if (fDrawerToggle != null)
            fDrawerToggle.onConfigurationChanged(newConfig);

        // Closes the options drop-down on a configuration change such as rotation.
        if (fToolbar != null)
            fToolbar.hideOptionsMenu();
        if (fDrawerLayout != null)
            manageDrawerIndicatorOnRotation();
    }

    private void manageDrawerIndicatorOnRotation()
    {
        // The drawer indicator is disabled only when the right drawer is open during the change;
        // onDrawerSlide enables it again.
        if (!fDrawerLayout.isDrawerOpen(Gravity.RIGHT)) return;

        fDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onNo3dModel()
    {
        // Called through OnNo3dModelListener, which this activity passes to the
        // GLNativeSurfaceView constructor.
        showNo3DModelDialog();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open options drop-down and only otherwise performs the normal back
        // action.
        if (fToolbar != null && fToolbar.isOptionsMenuShown())
            fToolbar.hideOptionsMenu();
        else
            super.onBackPressed();
    }
}
