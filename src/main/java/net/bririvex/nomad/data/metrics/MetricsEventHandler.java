package net.bririvex.nomad.data.metrics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.utils.NomadLogger;

public class MetricsEventHandler {
	
	/**
	 * Sets the User ID.
	 *
	 * @param userID the new user id
	 */
	public static void setUserID(String userID) {
		Tracker t = BririvexApp.getDefaultTracker();

		// A null or empty ID leaves any previously set user ID on the tracker in place; this
		// method cannot clear it.
		if(userID != null && !userID.equals("")) {

			// "&uid" is the Measurement Protocol user ID field. Set on the tracker, it goes with
			// every later hit.
			t.set("&uid", userID);
		}

	}
	
	/**
	 * Sets the Custom Dimension.
	 *
	 * @param dimensionIndex the custom dimension index
	 * @param value the value
	 */
	public static void setCustomDimension(int dimensionIndex, String value) {
		// Get tracker.
		Tracker t = BririvexApp.getDefaultTracker();

		// Set custom dimension.
		t.set(String.format("&cd%d", dimensionIndex), value);

	}

	/**
	 * Sends a file list event
	 *
	 * @param openType the open type
	 */
	public static void trackUserActionFileList(String openType) {
		
		// All user action wrappers use the category "USER_ACTION_Android" and an engagement level
		// of 0.
		trackEvent("USER_ACTION_Android", "file_list", openType, 0);
	}

	/**
	 * Sends a tool photos to 3d event
	 *
	 */
	public static void trackUserActionPhotosTo3D(String action) {

		trackEvent("USER_ACTION_Android", "photos_to_3d", action, 0);
	}

	/**
	 * Sends a tool camera event
	 *
	 */
	public static void trackUserActionCamera(String action) {

		trackEvent("USER_ACTION_Android", "camera", action, 0);
	}

	/**
	 * Sends a tool ar event
	 *
	 */
	public static void trackUserActionAr(String action) {

		trackEvent("USER_ACTION_Android", "ar", action, 0);
	}

	/**
	 * Sends a tool measure event
	 *
	 */
	public static void trackUserActionMeasure(String action) {

		trackEvent("USER_ACTION_Android", "measure", action, 0);
	}

	/**
	 * Track event.
	 *
	 * @param category the category
	 * @param action the action
	 * @param extra the extra
	 * @param engagementLevel the engagement level
	 */
	public static void trackEvent(String category, String action, String extra, long engagementLevel) {
 
	    // Get tracker.
	    Tracker t = BririvexApp.getDefaultTracker();
	 
	    // Build and send an Event.

	    if(extra.length() > 0) {

		    t.send(new HitBuilders.EventBuilder()
			    .setCategory(category)
			    .setAction(action)
			    .setLabel(extra)
			    .setValue(engagementLevel)
			    .build());
	    }

	    else {

		    // With an empty extra the event is sent with no label and no value, so engagementLevel
		    // is dropped. extra must not be null, since length() is called on it first.
		    t.send(new HitBuilders.EventBuilder()
			    .setCategory(category)
			    .setAction(action)
			    .setLabel(null)
			    .build());
	    }

	    NomadLogger.INSTANCE.logVerbose(MetricsEventHandler.class.getSimpleName(), category + " " + action + " " + extra + " " + engagementLevel);
	}

	/**
	 * Sends the screen view GA analytics.
	 *
	 * @param tracker the tracker
	 * @param name the name
	 */
	public static void sendScreenView(Tracker tracker, String name) {
		
		tracker.setScreenName(name);
		// The screen name is set first so this view hit carries it. It stays on the tracker, so
		// later hits from this tracker carry it too.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * GA session reporting Start.
	 *
	 * @param act the act
	 */
	public static void activityStart(Activity act) {
		// Activity Report
		GoogleAnalytics.getInstance(act).reportActivityStart(act);
	}

	/**
	 * GA session reporting Stop.
	 *
	 * @param act the act
	 */
	public static void activityStop(Activity act) {
		// Activity Report
		GoogleAnalytics.getInstance(act).reportActivityStop(act);
	}


}
