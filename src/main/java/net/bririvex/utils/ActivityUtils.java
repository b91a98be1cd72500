package net.bririvex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.disposables.Disposable;
import net.bririvex.nomad.login.SSOLoginActivity;
import rx.Subscription;

/**
 * Starting activities and ending subscriptions, shared by screens and controllers.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Opens the login screen as the only activity of a new task, so back does not return to the
     * signed-out screens.
     */
    public static void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, SSOLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Brings the activity to the top, reusing a running instance (which gets the extras through
     * onNewIntent) and closing the activities above it.
     */
    public static void startSingleTopActivityWithExtras(Activity activity, Class<? extends Activity> activityClass, Bundle extras) {
        Intent intent = new Intent(activity, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
