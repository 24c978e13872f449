/*
 * Keeps booleans, ints and strings under string keys in one private shared-preferences file named
 * "data", and reads each back with a fixed default for a key that was never saved.
 */
package ceres.mylib;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept across starts, in the app's shared preferences. */
public class DataUtil {
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	public static void saveData(String key, boolean value, Context context) {
		// commit() writes synchronously, so the value is stored by the time the call returns; the
		// other two saves work the same way.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void saveData(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void saveData(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).commit();
	}

	/** 0 when never saved. */
	public static int loadInt(String key, Context context) {
		return prefs(context).getInt(key, 0);
	}

	/** false when never saved. */
	public static boolean loadBoolean(String key, Context context) {
		return prefs(context).getBoolean(key, false);
	}

	/** null when never saved. */
	public static String loadString(String key, Context context) {
		return prefs(context).getString(key, null);
	}
}
