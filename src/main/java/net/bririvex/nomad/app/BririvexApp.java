/*
 * Application entry point that builds the two dependency graphs and starts the monitoring,
 * analytics and diagnostic tools. onCreate first starts network monitoring, the Dagger components
 * and App Center, then stops early inside LeakCanary's analyzer process. Only the app's own
 * process goes on to set the PDF key, the preferences context, the static context, the crash
 * reporter, the ARCore check and Stetho. getDefaultTracker and getAppVersion read the static
 * context, so they work only after onCreate has stored it.
 */
package net.bririvex.nomad.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.ar.core.ArCoreApk;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.squareup.leakcanary.LeakCanary;

import net.bririvex.genericutils.connectivity.NetworkState;
import net.bririvex.nomad.R;
import net.bririvex.nomad.data.FileManager;
import net.bririvex.nomad.data.PreferencesConstants;
import net.bririvex.nomad.data.component.DaggerDataComponent;
import net.bririvex.nomad.data.component.DataComponent;
import net.bririvex.nomad.data.component.DataSourceModule;
import net.bririvex.nomad.data.component.FileListRepositoryModule;
import net.bririvex.nomad.data.component.RepositoryModule;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.filelist.FileListRepository;
import net.bririvex.utils.NomadLogger;

public class BririvexApp extends Application {

  /**
   * Built once by getDefaultTracker and then kept for the whole process.
   */
  private static Tracker sTracker;
  private AppComponent fAppComponent;

  private DataComponent dataComponent;
  /**
   * A plain flag written by setStoragesDirty and read by getStoragesDirty; nothing in this class
   * acts on it.
   */
  private boolean fStoragesDirty;

  static Context context;

  static {
    // Allows vector drawables to be loaded from resources on legacy platforms.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  //region LIFE-CYCLE
  public static BririvexApp get(Context pContext) {
    // The cast throws ClassCastException if the process's application object is not a BririvexApp.
    return ((BririvexApp) pContext
        .getApplicationContext());
  }

  @Override
  public void onCreate() {
    super.onCreate();

    NetworkState.INSTANCE.startMonitoring();
    setupGraph();
    setupAppCenter();

    if (LeakCanary.isInAnalyzerProcess(this)) {
      //
      // This process is dedicated to LeakCanary for heap analysis.
      // You should not init your app in this process.
      //
      return;
    }

    LeakCanary.install(this);

    //Initializes the PDF Document key.
    PDFDocument.setKey("YOUR_PDF_LICENSE_KEY", getApplicationContext());

    //Initializes the preference constant class with the application context.
    PreferencesConstants.setAppContext(this);

    // This must be set before setExceptionReporter runs, because that method calls
    // getDefaultTracker, which builds the tracker from this static context.
    BririvexApp.context = getApplicationContext();

    //Setting up the exceptionReporter
    setExceptionReporter();

    //This will call to check if this device supports google play services for AR
    checkIsArSupported();

    Stetho.initializeWithDefaults(this);
  }
  //endregion

  //region EXCEPTION HANDLING

  private void setExceptionReporter() {
    // The reporter wraps the handler installed before it, so uncaught exceptions are reported to
    // the tracker and still reach the earlier handler.
    Thread.setDefaultUncaughtExceptionHandler(
        new ExceptionReporter(getDefaultTracker(),
            Thread.getDefaultUncaughtExceptionHandler(),
            this));
  }
  //endregion

  //region GOOGLE ANALYTICS

  private static final int GA_DISPATCH_PERIOD = 1;
  private static final boolean GA_IS_DRY_RUN = false;

  public static synchronized Tracker getDefaultTracker() {
    // The method is synchronized and checks for null, so concurrent first callers end up sharing
    // one tracker.
    if (sTracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      analytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
      analytics.setDryRun(GA_IS_DRY_RUN); // Set false to go live
      sTracker = analytics.newTracker(R.xml.global_tracker);
    }
    return sTracker;
  }
  //endregion

  //region Utils

  public static Context getAppContext() {
    return BririvexApp.context;
  }

  public static String getAppVersion() {
    PackageManager vManager = getAppContext().getPackageManager();
    String vVersionName;
    try {
      vVersionName = vManager.getPackageInfo(getAppContext().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      NomadLogger.INSTANCE.logError("Bririvex", e.getLocalizedMessage());
      NomadLogger.INSTANCE.logError("Bririvex", Log.getStackTraceString(e));


      // Fallback version string returned when the package lookup fails; the message and the stack
      // trace are logged first.
      vVersionName = "4.0";
    }
    return vVersionName;
  }

  //endregion

  public void setStoragesDirty(boolean pDirty) {
    fStoragesDirty = pDirty;
  }

  public boolean getStoragesDirty() {
    return fStoragesDirty;
  }

  private void setupGraph() {
    // Both components are built before LeakCanary's check, so after onCreate component() and
    // dataComponent() are non-null in every process.
    this.fAppComponent = DaggerAppComponent.create();
    fAppComponent.inject(this);

    // One LocalFilesDataSource instance is handed to the repository, the FileManager and
    // DataSourceModule, so all three share it.
    LocalFilesDataSource dataSource = new LocalFilesDataSource(getApplicationContext());
    FileListRepository repository = new FileListRepository(dataSource);
    FileManager fileManager = new FileManager(dataSource, repository);

    dataComponent = DaggerDataComponent.builder()
        .dataSourceModule(new DataSourceModule(dataSource))
        .repositoryModule(new RepositoryModule(fileManager))
        .fileListRepositoryModule(new FileListRepositoryModule(repository))
        .build();
  }

  private void setupAppCenter() {
    AppCenter.start(this, getResources().getString(R.string.appcenter_app_value),
        Analytics.class, Crashes.class, Distribute.class);
    // Only Analytics stays active; crash reporting and distribution are started and then switched
    // off straight away.
    Crashes.setEnabled(false);
    Distribute.setEnabled(false);
  }

  void checkIsArSupported() {
    ArCoreApk.getInstance().checkAvailability(this);
  }

  public AppComponent component() {
    // Null until setupGraph has run in onCreate.
    return this.fAppComponent;
  }

  public DataComponent dataComponent() {
    return this.dataComponent;
  }
}
