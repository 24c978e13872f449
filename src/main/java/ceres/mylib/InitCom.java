package ceres.mylib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/** Start-up steps shared by the apps: this app's version, and the newest one published. */
public class InitCom {
	public static boolean debug;
	/** This app's versionCode, from its manifest. */
	public static int versionCode;
	/** The newest version published on the game's server; 0 when unknown. */
	public static int appVersion;
	static final String versionUrl = "http://maze.example/android/version.cgi?app=";

	/** Runs first in onCreate. */
	public static void init0(Activity activity) {
		debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		try {
			versionCode = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("init0", e.toString());
		}
	}

	/** Runs on a worker thread: asks the game's server for the newest published version. */
	public static void InitNet(Context context) {
		appVersion = 0;
		try {
			String ret = WebUtil.getStringWeb(versionUrl + context.getPackageName(), "UTF-8");
			appVersion = Integer.parseInt(ret.trim());
		} catch (Exception e) {
			Log.w("InitNet", e.toString());
		}
	}

	/** Runs on the UI thread once InitNet is done. */
	public static void init2(Context context) {
		if (debug) Log.d("init2", "version " + versionCode + ", published " + appVersion);
	}
}
