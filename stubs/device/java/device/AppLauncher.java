/*
 * Stand-in for the phone: runs the app on Robolectric as a device would. It starts the stub server
 * on this machine, installs the device key store and internet (Internet), reports OpenGL ES 3.0, runs the phone's download
 * service (DeviceDownloadService) each time the main looper runs, launches the manifest's LAUNCHER activity (the
 * Application class first), prints what the screen shows and then follows typed commands:
 *   tree                   print the screen again (view class, id, text)
 *   wait [SECONDS]         let the app's background work finish (2 s by default), then print the screen
 *   click TEXT | click @ID click the view showing TEXT, or with id ID (a row of a list: the list's item click)
 *   type @ID TEXT          type TEXT into the field with id ID
 *   back                   press back (closes the topmost dialog or popup first)
 *   turn YAW PITCH         turn the device (degrees: yaw to the left +, pitch up +); the AR camera looks that way
 *   shot FILE.png          save a screenshot
 *   quit                   stop
 * Activities the app starts are launched in turn; back returns to the one below. The screen is every window
 * the app shows, the activity first, then its dialogs and popups on top; click and type look in the topmost first.
 * It is a JUnit class run by scripts/start.sh (its name doesn't end in Test, so `mvn test` skips it).
 */
package device;

import static android.content.Context.ACTIVITY_SERVICE;
import static android.content.Context.DOWNLOAD_SERVICE;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /** The port the app's base URL strings name (res/values). */
    private static final int PORT = 8642;

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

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
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
            start(launch);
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
                } catch (RuntimeException e) {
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
                // Runs the main looper for a while, so results the app's background work posts get shown.
                long end = System.currentTimeMillis() + (long) (1000 * (words.length > 1 ? Double.parseDouble(words[1]) : 2));
                while (System.currentTimeMillis() < end) {
                    runLooper();
                    Thread.sleep(50);
                }
                break;
            case "click":
                click(find(line.substring("click ".length())));
                break;
            case "type":
                ((EditText) find(words[1])).setText(words[2]);
                break;
            case "back":
                List<View> windows = windows();
                View top = windows.get(windows.size() - 1);
                if (windows.size() > 1) {
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    activities.peek().get().onBackPressed();
                }
                break;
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
                System.out.println("commands: tree, wait [SECONDS], click TEXT|@ID, type @ID TEXT, back, shot FILE.png, quit");
                return;
        }
        settle();
    }

    private void start(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activities.push(Robolectric.buildActivity(activityClass, intent).setup());
        settle();
    }

    /** Runs what the app posted, follows started and finished activities, then prints the screen. */
    private void settle() {
        runLooper();
        Activity top = activities.peek().get();
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(top.getApplication()).getNextStartedActivity();
        }
        if (top.isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (next == null && !activities.isEmpty()) {
                activities.peek().resume();
            }
        } else if (next != null) {
            activities.peek().pause();
        }
        if (next != null && next.getComponent() != null) {
            start(next);
            return;
        }
        if (next != null) {
            System.out.println("(the app asked another app for: " + next + ")");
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

    /** Runs what the app posted, then fetches the downloads it enqueued, as a phone's download service does. */
    private static void runLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DeviceDownloadService.runAll((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(DOWNLOAD_SERVICE));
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
        (current.isClickable() ? current : view).performClick();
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
