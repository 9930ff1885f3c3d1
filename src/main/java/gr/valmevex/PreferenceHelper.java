package gr.valmevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import gr.valmevex.utils.DebugLog;
import gr.valmevex.utils.JsonParser;

import java.util.Calendar;

/*
 * Gets or sets data to or from the application shared preferences.
 */
public class PreferenceHelper {

	// Fields
	private static final String TAG = PreferenceHelper.class.getSimpleName();

	// Constructor
	private PreferenceHelper() {
	}

	// Methods

	/*
	 * Gets the SharedPreferences instance identified by its name.
	 */
	public static SharedPreferences getPreferences(Context context, String preferenceName) {
		// Invalid arguments are logged and give null instead of throwing, so callers must handle a
		// null result.
		SharedPreferences pref = null;

		// Validate
		if (context == null)
			DebugLog.forceLogError(TAG, "Argument [context] was found to be NULL.");
		else if (TextUtils.isEmpty(preferenceName))
			DebugLog.forceLogError(TAG, "Argument [preferenceName] was found to be NULL or empty.");
		else
			// Obtain preferences
			pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

		// Return
		return pref;
	}

	/*
	 * Returns the string corresponding to the given preference key.
	 */
	public static String getString(Context context, String preferenceName, String key) {
		// Validate
		return isArgumentsValid(context, preferenceName, key) ? getPreferences(context, preferenceName).getString(key, null) : null;
	}

	/*
	 * Obtains the SharedPreference.Editor of the SharedPreferences instance identified by the preferenceName.
	 */
	public static SharedPreferences.Editor getEditor(Context context, String preferenceName) {
		// Returns null on invalid arguments, in which case nothing can be written.
		SharedPreferences.Editor editor = null;

		// Validate
		if (context == null)
			DebugLog.forceLogError(TAG, "Argument [context] was found to be NULL.");
		else if (TextUtils.isEmpty(preferenceName))
			DebugLog.forceLogError(TAG, "Argument [preferenceName] was found to be NULL or empty.");
		else {
			// Get preference instance
			SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

			// Create editor
			editor = pref.edit();
		}

		// Return
		return editor;
	}

	/*
	 * Ensures the validity of the specified arguments.
	 */
	private static boolean isArgumentsValid(Context context, String preferenceName, String key) {
		// Checks only for null, so an empty preference name or key passes here.
		boolean validated = false;

		// Perform validation
		if (context == null)
			DebugLog.forceLogError(TAG, "Argument [context] was found to be NULL.");
		else if (preferenceName == null)
			DebugLog.forceLogError(TAG, "Argument [preferenceName] was found to be NULL.");
		else if (key == null)
			DebugLog.forceLogError(TAG, "Argument [key] was found to be NULL.");
		else
			validated = true;

		// Return
		return validated;
	}

	// Inner classes

	/*
	 * Provides access to account-related data.
	 */
	public static class AccountStorage {
		// Fields
		private static final String PREF_NAME = "gr.valmevex.ACCOUNT_PREFERENCES";
		/**
		 * These strings are the stored keys. Renaming one orphans values already saved under the
		 * old name.
		 */
		private static final String PREF_AUTH0_CREDENTIALS = "AUTH0_CREDENTIALS", PREF_AUTH0_PROFILE = "AUTH0_PROFILE",
			PREF_PIXIE_TOKEN = "PIXIE_TOKEN", PREF_PIXIE_PROFILE = "PIXIE_PROFILE", PREF_FIRST_LOGIN_DATE = "FIRST_LOGIN_DATE";

		// Methods

		/*
		 * Saves the Pixie token.
		 */
		public static boolean saveToken(Context context, String token) {
			// Update and return
			return getAccountEditor(context).putString(PREF_PIXIE_TOKEN, token).commit();
		}

		/*
		 * Stores the current session parameters.
		 */
		public static boolean saveSession(Context context, String auth0Credentials, String auth0Profile, String pixieToken, String pixieProfile) {
			// Update and return
			return getAccountEditor(context).putString(PREF_AUTH0_CREDENTIALS, auth0Credentials).putString(PREF_AUTH0_PROFILE, auth0Profile)
				       .putString(PREF_PIXIE_TOKEN, pixieToken).putString(PREF_PIXIE_PROFILE, pixieProfile).commit();
		}

		/*
		 * Saves the date of first login.
		 */
		public static boolean saveFirstLoginDate(Context context, Calendar date) {
			// To JSON
			String value = (date != null) ? JsonParser.toJson(date) : null;

			// Update
			return getAccountEditor(context).putString(PREF_FIRST_LOGIN_DATE, value).commit();
		}

		/*
		 * Gets the Auth0 credentials received by the currently connected user during the session.
		 */
		public static String getAuth0Credentials(Context context) {
			return getString(context, PREF_NAME, PREF_AUTH0_CREDENTIALS);
		}

		/*
		 * Saves the Pixie user profile.
		 */
		public static boolean savePixieProfile(Context context, String profile) {
			// Update and return
			return getAccountEditor(context).putString(PREF_PIXIE_PROFILE, profile).commit();
		}

		/*
		 * Gets the Auth0 profile of the currently connected user.
		 */
		public static String getAuth0Profile(Context context) {
			return getString(context, PREF_NAME, PREF_AUTH0_PROFILE);
		}

		/*
		 * Gets the Pixie profile associated with the user.
		 */
		public static String getPixieProfile(Context context) {
			return getString(context, PREF_NAME, PREF_PIXIE_PROFILE);
		}

		/*
		 * Gets the Pixie Token granted to this client related to the current user.
		 */
		public static String getPixieToken(Context context) {
			return getString(context, PREF_NAME, PREF_PIXIE_TOKEN);
		}

		/*
		 * Gets the date of first login.
		 */
		public static Calendar getFirstLoginDate(Context context) {
			// Get string
			String value = getString(context, PREF_NAME, PREF_FIRST_LOGIN_DATE);

			// Deserialize
			return JsonParser.fromJson(value, Calendar.class);
		}

		/*
		 * Clears any account data.
		 */
		public static void clearAccount(Context context) {
			// Putting null removes a key, so after this every account getter returns null and
			// getFirstLoginDate parses a null value. The commit result is ignored.
			getAccountEditor(context).putString(PREF_AUTH0_CREDENTIALS, null).putString(PREF_AUTH0_PROFILE, null)
				.putString(PREF_PIXIE_PROFILE, null).putString(PREF_PIXIE_TOKEN, null).putString(PREF_FIRST_LOGIN_DATE, null).commit();
		}

		/*
		 * Obtains the SharedPreference.Editor of the SharedPreferences instance identified by the account preferences name.
		 */
		public static SharedPreferences.Editor getAccountEditor(Context context) {
			// Every writer gets a fresh editor, so each save is its own synchronous commit, and
			// its boolean result tells whether the write reached storage.
			return PreferenceHelper.getEditor(context, PREF_NAME);
		}
	}
}
