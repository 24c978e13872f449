/*
 * Stand-in for the ad network's SDK, which can't be had here: a plain banner placeholder that
 * moves between layouts, and an exit "ad" dialog after which the activity finishes.
 */
package ceres.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Myad2 {
	TextView banner;

	public Myad2(Activity activity, String spot) {
		banner = new TextView(activity);
		banner.setText("AD " + spot);
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
	}

	/** Puts the banner at the end of the layout, taking it from where it was. */
	public void setLinear(ViewGroup layout, int width, float weight) {
		ViewGroup parent = (ViewGroup) banner.getParent();
		if (parent != null) {
			parent.removeView(banner);
		}
		layout.addView(banner, new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT, weight));
	}

	/** The SDK's start; the stand-in has nothing to start. */
	public static void imobileInit(Activity activity) {
	}

	/** The exit ad: when it is closed, the activity finishes. */
	public static void imobileShow(final Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("AD")
				.setPositiveButton("Exit", null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				activity.finish();
			}
		});
		dialog.show();
	}
}
