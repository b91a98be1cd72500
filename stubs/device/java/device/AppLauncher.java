/*
 * Stand-in for the phone: runs the app on Robolectric as a device would. It starts the stub server
 * on this machine, installs the device key store and internet (Internet), reports OpenGL ES 3.0, has a back camera
 * (CameraStandIn), creates the manifest's services and hands their binders to bindService, runs the phone's download
 * service (DeviceDownloadService) and the services the app started each time the main looper runs, launches the
 * manifest's LAUNCHER activity (the Application class first), prints what the screen shows and then follows typed commands:
 *   tree                   print the screen again (view class, id, text; a clickable view's centre as (X,Y))
 *   wait [SECONDS]         let the app's background work finish (2 s by default), the main looper's clock
 *                          following real time, then print the screen
 *   click TEXT | click @ID click the view showing TEXT, or with id ID (a row of a list: the list's item click)
 *                          (a disabled view, marked "disabled" on the screen, is not clicked)
 *   tap X Y                a finger's tap at screen pixel X,Y on the topmost window
 *   swipe X1 Y1 X2 Y2      a finger's drag (50 moves, 10 ms apart)
 *   type @ID TEXT          type TEXT into the field with id ID
 *   back                   press back (closes the topmost dialog or popup first; from another app, returns to the app)
 *   allow | deny           answer the permission dialog
 *   qr TEXT                hold TEXT's QR code in front of the camera (one preview frame)
 *   open URI               a link tapped in another app (a VIEW intent, routed by the manifest)
 *                          (a web link the app opens itself goes to the browser: another app)
 *   browse                 the browser loads the page the app last asked another app for and follows its redirects
 *   turn YAW PITCH         turn the device (degrees: yaw to the left +, pitch up +); the AR camera looks that way
 *   shot FILE.png          save a screenshot
 *   quit                   stop
 * Activities the app starts are launched in turn (a single-task or single-top one already shown gets a new intent);
 * back returns to the one below, which gets the result it asked for. The screen is every window the app shows, the
 * activity first, then its dialogs and popups on top; click and type look in the topmost first. New toasts are printed.
 * It is a JUnit class run by scripts/start.sh (its name doesn't end in Test, so `mvn test` skips it).
 */
package device;

import static android.content.Context.ACTIVITY_SERVICE;
import static android.content.Context.DOWNLOAD_SERVICE;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = CameraStandIn.class)
public class AppLauncher {

    /** The port the app's base URL strings name (res/values). */
    private static final int PORT = 8642;

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** How an activity was started, or another app asked: by which activity, the intent and request code (-1: no result). */
    private static final class Start {
        final Activity caller;
        final ShadowActivity.IntentForResult request;

        Start(Activity caller, ShadowActivity.IntentForResult request) {
            this.caller = caller;
            this.request = request;
        }
    }

    private final Map<Activity, Start> starts = new HashMap<>();
    /** Results kept for the activity that asked, until it is back in front. */
    private final Map<Activity, Runnable> results = new HashMap<>();
    /** What the app last asked another app for, while that app is in front. */
    private Start outside;
    private int toasts;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(PORT, new File(System.getProperty("stubserver.data", "target/stub-data")));
        AndroidKeyStoreStandIn.install();
        Internet.install(PORT);
        startProviders();
        // A current phone's GPU runs OpenGL ES 3.0, which the 3D viewer asks for.
        ConfigurationInfo gpu = new ConfigurationInfo();
        gpu.reqGlEsVersion = 0x30000;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gpu);
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        camera.orientation = 90;
        ShadowCamera.addCameraInfo(0, camera);
        // The system's part: the app's bindService reaches each service of the manifest, created once.
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
            ComponentName name = new ComponentName(info.packageName, info.name);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service.get().onBind(new Intent().setComponent(name)));
            services.put(info.name, service);
        }
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
            start(launch, null);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            System.out.print("> ");
            System.out.flush();
            while ((line = in.readLine()) != null && !activities.isEmpty()) {
                line = line.trim();
                if (line.equals("quit")) {
                    break;
                }
                try {
                    command(line);
                } catch (RuntimeException | LinkageError e) {
                    System.out.println("! " + e);
                    e.printStackTrace();
                }
                System.out.print("> ");
                System.out.flush();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A phone creates the app's content providers (e.g. Picasso's, which Picasso.get() needs) when
     * the app's process starts; Robolectric creates them on first use. Tests call this too.
     */
    public static void startProviders() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "tree":
                break;
            case "wait":
                // Runs the main looper for a while, its clock following real time, so results the app's background
                // work posts and work it posts with a delay get shown.
                long clock = System.currentTimeMillis();
                long end = clock + (long) (1000 * (words.length > 1 ? Double.parseDouble(words[1]) : 2));
                while (clock < end) {
                    runLooper();
                    Thread.sleep(50);
                    long now = System.currentTimeMillis();
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
                    clock = now;
                }
                break;
            case "click":
                click(find(line.substring("click ".length())));
                break;
            case "tap":
            case "swipe":
                // A finger on the topmost window; a drag moves in 50 steps, 10 ms apart, as a finger's touch events come.
                String[] xy = line.split(" +");
                float x1 = Float.parseFloat(xy[1]);
                float y1 = Float.parseFloat(xy[2]);
                float x2 = xy.length > 3 ? Float.parseFloat(xy[3]) : x1;
                float y2 = xy.length > 3 ? Float.parseFloat(xy[4]) : y1;
                int moves = xy.length > 3 ? 50 : 0;
                View window = windows().get(windows().size() - 1);
                long down = SystemClock.uptimeMillis();
                touch(window, down, MotionEvent.ACTION_DOWN, x1, y1);
                for (int i = 1; i <= moves; i++) {
                    touch(window, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
                }
                touch(window, down, MotionEvent.ACTION_UP, x2, y2);
                break;
            case "type":
                ((EditText) find(words[1])).setText(words[2]);
                break;
            case "back":
                if (outside != null) {
                    backFromOutside(Activity.RESULT_CANCELED, null);
                    break;
                }
                List<View> windows = windows();
                View top = windows.get(windows.size() - 1);
                if (windows.size() > 1) {
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    activities.peek().get().onBackPressed();
                }
                break;
            case "allow":
            case "deny":
                // The permission dialog's answer, as the system hands it to the activity that asked.
                String[] names = outside.request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] granted = new int[names.length];
                Arrays.fill(granted, words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) {
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                } else {
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
                }
                backFromOutside(Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
                break;
            case "qr":
                CameraStandIn.showCode(line.substring("qr ".length()));
                break;
            case "open":
                // A link tapped in another app: the app comes to the front with it.
                if (outside == null) {
                    activities.peek().pause();
                }
                outside = null;
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).addCategory(Intent.CATEGORY_BROWSABLE), null);
                return;
            case "browse":
                // The browser loads the page and follows its redirects; https on the stub server's port is loaded
                // over http, which is what that port speaks; a redirect to a link of another scheme is opened.
                Uri page = outside.request.intent.getData();
                while (true) {
                    if (page.getScheme().equals("https") && page.getPort() == PORT) {
                        page = page.buildUpon().scheme("http").build();
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    System.out.println("(the browser loads " + page + ": " + connection.getResponseCode() + ")");
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        return;
                    }
                    page = Uri.parse(java.net.URI.create(page.toString()).resolve(location).toString());
                    if (!page.getScheme().startsWith("http")) {
                        command("open " + page);
                        return;
                    }
                }
            case "turn":
                com.google.ar.core.Session.setOrientation(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "shot":
                View root = activities.peek().get().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + new File(words[1]).getAbsolutePath());
                return;
            default:
                System.out.println("commands: tree, wait [SECONDS], click TEXT|@ID, tap X Y, swipe X1 Y1 X2 Y2, type @ID TEXT, back, "
                        + "allow, deny, qr TEXT, open URI, browse, turn YAW PITCH, shot FILE.png, quit");
                return;
        }
        settle();
    }

    /** Launches the app's activity the manifest routes the intent to; a single-task one shown, or a single-top one on top, gets it as a new intent. */
    private void start(Intent intent, Start from) {
        ActivityInfo info = app(intent);
        if (info == null) {
            throw new IllegalArgumentException("no activity of the app takes " + intent);
        }
        ActivityController<? extends Activity> shown = activities.stream().filter(a -> a.get().getClass().getName().equals(info.name)).findFirst().orElse(null);
        if (shown != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && shown == activities.peek())) {
            while (activities.peek() != shown) {
                activities.pop().stop().destroy();
            }
            resume(shown.newIntent(intent));
        } else {
            try {
                activities.push(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                        new Intent(intent).setClassName(info.packageName, info.name)).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            starts.put(activities.peek().get(), from);
        }
        settle();
    }

    /** The app's activity that the manifest routes the intent to, or null (another app's). */
    private static ActivityInfo app(Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return found == null || !found.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName()) ? null : found.activityInfo;
    }

    /** Back from another app to the app: the answer goes to the activity that asked, and the top activity resumes. */
    private void backFromOutside(int resultCode, Intent data) {
        Start from = outside;
        outside = null;
        if (from.request.requestCode >= 0) {
            results.put(from.caller, () -> Shadows.shadowOf(from.caller).receiveResult(from.request.intent, resultCode, data));
        }
        resume(activities.peek());
    }

    /** An activity back in front gets the result it asked for first, as on a phone. */
    private void resume(ActivityController<? extends Activity> controller) {
        Runnable result = results.remove(controller.get());
        if (result != null) {
            result.run();
        }
        controller.resume();
    }

    /** Runs what the app posted, follows started and finished activities, then prints the screen. */
    private void settle() {
        runLooper();
        Activity top = activities.peek().get();
        ShadowActivity.IntentForResult next = Shadows.shadowOf(top).getNextStartedActivityForResult();
        if (top.isFinishing()) {
            Start start = starts.remove(top);
            if (start != null && start.request.requestCode >= 0) {
                int resultCode = Shadows.shadowOf(top).getResultCode();
                Intent data = Shadows.shadowOf(top).getResultIntent();
                results.put(start.caller, () -> Shadows.shadowOf(start.caller).receiveResult(start.request.intent, resultCode, data));
            }
            activities.pop().pause().stop().destroy();
            if (next == null && !activities.isEmpty()) {
                resume(activities.peek());
            }
        } else if (next != null) {
            activities.peek().pause();
        }
        // A web link the app opens itself goes to the browser, as the app isn't verified for any domain.
        boolean web = next != null && next.intent.getComponent() == null && Intent.ACTION_VIEW.equals(next.intent.getAction())
                && String.valueOf(next.intent.getScheme()).startsWith("http");
        if (next != null && !web && app(next.intent) != null) {
            start(next.intent, new Start(top, next));
            return;
        }
        if (next != null) {
            outside = new Start(top, next);
            String[] asked = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println(asked != null ? "(the permission dialog asks for " + String.join(", ", asked) + ": allow or deny)"
                    : "(the app asked another app for: " + next.intent.toInsecureString() + ")");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            View custom = ShadowToast.getLatestToast().getView();
            System.out.println("(toast" + (custom == null ? ": " + ShadowToast.getTextOfLatestToast() + ")" : ")"));
            if (custom != null) {
                print(custom, "  ");
            }
        }
        if (!activities.isEmpty()) {
            System.out.println("== " + activities.peek().get().getClass().getName());
            for (View window : windows()) {
                if (window != activities.peek().get().getWindow().getDecorView()) {
                    System.out.println("== on top: " + window.getClass().getSimpleName());
                }
                print(window, "");
            }
        }
    }

    /** The windows the app shows, bottom first: the top activity's, then the dialogs and popups it opened. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(activities.peek().get().getWindow().getDecorView());
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && activities.stream().noneMatch(a -> a.get().getWindow().peekDecorView() == root)) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** Runs what the app posted, then fetches the downloads it enqueued, as a phone's download service does, and runs the services it started. */
    private static void runLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DeviceDownloadService.runAll((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(DOWNLOAD_SERVICE));
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.get(started.getComponent().getClassName()).get().onStartCommand(started, 0, ++startId);
        }
    }

    /** One touch event of a finger at screen pixel x,y on the window, then 10 ms pass. */
    private static void touch(View window, long down, int action, float x, float y) {
        int[] origin = new int[2];
        window.getLocationOnScreen(origin);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - origin[0], y - origin[1], 0);
        window.dispatchTouchEvent(event);
        event.recycle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private View find(String what) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = what.startsWith("@") ? findById(windows.get(i), what.substring(1)) : findByText(windows.get(i), what);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing on the screen matches " + what);
    }

    private View findById(View view, String name) {
        if (name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findById(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findByText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A label inside a clickable row is clicked through the row; in a row of a list (AdapterView), as a
     * finger does, the tap is the list's item click.
     */
    private static void click(View view) {
        View current = view;
        while (!current.isClickable() && current.getParent() instanceof View) {
            if (current.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) current.getParent();
                int position = list.getPositionForView(current);
                list.performItemClick(current, position, list.getItemIdAtPosition(position));
                return;
            }
            current = (View) current.getParent();
        }
        View target = current.isClickable() ? current : view;
        if (!target.isEnabled()) {
            System.out.println("(" + (target instanceof TextView ? ((TextView) target).getText() : "@" + idName(target)) + " is disabled)");
            return;
        }
        target.performClick();
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) {
            line.append(" @").append(id);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.isClickable()) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            line.append(" (").append(at[0] + view.getWidth() / 2).append(',').append(at[1] + view.getHeight() / 2).append(')');
            if (!view.isEnabled()) {
                line.append(" disabled");
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
