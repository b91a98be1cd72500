package net.bririvex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.bririvex.nomad.R;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.PreferencesConstants;
import net.bririvex.nomad.session.Session.Environment;

public class MiscUtils {

	/**
	 * Gets current Env used for communication with server and set in settings
	 *
	 * @return the saved environment, or {@code PRODUCTION} if none is saved
	 */
	public static Environment getCurrentEnvironment() {
		String currentEnvironmentString = PreferencesConstants.getSavedEnvironment();

		if (currentEnvironmentString != null) {
			// An unrecognised saved name makes valueOf throw IllegalArgumentException instead of
			// falling back to PRODUCTION; only a null saved value falls back.
			return Environment.valueOf(currentEnvironmentString.toUpperCase());
		}

		return Environment.PRODUCTION;
	}

	/**
	 * Gets current Base URL used for communication with server and set in settings
	 *
	 * @return the base URL for the current environment
	 */
	public static String getDefaultBaseUrl() {
		Environment currentEnvironment = getCurrentEnvironment();
		Context context = BririvexApp.getAppContext();

		String baseUrl;
		switch (currentEnvironment) {
			case POLARIS:
				baseUrl = context.getString(R.string.polaris_url);
				break;
			case TEST:
				baseUrl = context.getString(R.string.test_url);
				break;
			case STAGING:
				// STAGING reads the beta URL resource.
				baseUrl = context.getString(R.string.beta_url);
				break;

			case PRODUCTION:
			default:
				baseUrl = context.getString(R.string.prod_url);
		}
		return baseUrl;
	}

	/**
	 * Gets current VCS server for metrics
	 *
	 * @return the server name for the current environment
	 */
	public static String getVCSServerForMetrics() {
		Environment currentEnvironment = getCurrentEnvironment();
		String vcsServer;
		// TEST and POLARIS both report as the test server.
		switch (currentEnvironment) {		
			case STAGING:
				vcsServer = "BETA-ENVIRONMENT";
				break;
			case TEST:
			case POLARIS:
				vcsServer = "TEST-ENVIRONMENT";
				break;

			case PRODUCTION:
			default:
				vcsServer = "PRODUCTION-ENVIRONMENT";
		}
		return vcsServer;
	}
	
	/**
	 * Gets current language cookie specific to the Environment used for
	 * communication with server and set in settings
	 *
	 * @return the language cookie key for the current environment
	 */
	public static String getLanguageCookieKey() {
		Environment currentEnvironment = getCurrentEnvironment();
		Context context = BririvexApp.getAppContext();

		String languageCookieKey;
		// TEST and POLARIS share the polaris cookie key, even though their base URLs differ.
		switch (currentEnvironment) {

			case STAGING:
				languageCookieKey = context.getString(R.string.beta_language_cookie_key);
				break;
			case TEST:
			case POLARIS:
				languageCookieKey = context.getString(R.string.polaris_language_cookie_key);
				break;

			case PRODUCTION:
				languageCookieKey = context.getString(R.string.prod_language_cookie_key);
				break;
			default:
				languageCookieKey = context.getString(R.string.prod_language_cookie_key);
		}
		return languageCookieKey;
	}

	/**
	 * Main method to check if network is available
	 * @return {@code true} if an active network is connected
	 */
	public static boolean isNetworkAvailable() {

		Context context = BririvexApp.getAppContext();
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this returns null, and isConnected() is false while a network is
		// still connecting.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Extracts web client id based on the environment
	 * @return String 
	 */
	public static String getGoogleWebClientId() {
		Environment currentEnvironment = getCurrentEnvironment();
		Context context = BririvexApp.getAppContext();
		String webClientId;
		switch (currentEnvironment) {
			case STAGING:
				webClientId = context.getString(R.string.google_beta_server_app_id);
				break;
			case POLARIS:
			case TEST:	
				webClientId = context.getString(R.string.google_dev_server_app_id);
				break;

			case PRODUCTION:
			default:
				webClientId = context.getString(R.string.google_prod_server_app_id);
		}
		return webClientId;
	}

	/**
	 * Method to get the language code for the cookies to be sent
	 * as a part of the http request
	 * @param currLocale the locale to convert
	 * @return the language code for the cookie
	 */
	public static String getLanguageCodeForCookie(Locale currLocale) {
		String languageCode = currLocale.getLanguage();

		// Special case for Norwegian Bokmal
		// Lang code - no
		if(currLocale.getLanguage().equals(new Locale("nb").getLanguage())) {
			languageCode = "no";
		}
		// Special case for Brazilian Portuguese
		// Lang code : pt-br
		if(currLocale.getLanguage().equals(new Locale("pt").getLanguage()) && currLocale.getCountry().
             equals("BR")) {
			languageCode = "pt-br";
		}

		return languageCode;
	}

	/**
	 * Utility for checking if reference to given weak type is active
	 *
	 * @param referenceToCheck
	 * @return {@code true} if reference is active, else returns {@code false}
	 */
	public static boolean isReferenceActive(WeakReference<?> referenceToCheck) {
		// Reports only whether the referent is still there at this moment; the collector may clear
		// it straight after, so callers still need a null check on the result of get().
		return referenceToCheck != null && referenceToCheck.get() != null;
	}

	/**
	 * Utility for converting Long data types to primitive
	 * @param values
	 * @return the unboxed values
	 */
	public static long[] toPrimitive(Long[] values) {
		long[] toReturn=new long[values.length];

		for (int i=0;i<values.length;i++) {
			// Auto-unboxing throws NullPointerException on any null element, and a null array
			// fails earlier on values.length.
			toReturn[i]=values[i];
		}

		return toReturn;
	}

}
