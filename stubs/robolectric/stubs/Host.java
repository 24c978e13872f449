/*
 * Stand-in for the device that hosts the app: launches MainActivity under Robolectric as the
 * launcher does, waits for the start-up check against the game's server, and prints the screen
 * as text. Run by the README's start command (mvn test -Dtest=Host ...), not by the test suite.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ceres.maze.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Host {
	@Test
	public void launch() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 3000 && starting(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("MainActivity:");
		print(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog " + shadowOf(dialog).getTitle() + ":");
				print(dialog.getWindow().getDecorView());
			}
		}
	}

	static boolean starting() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			System.out.println("  Spinner " + id + ": " + spinner.getSelectedItem() + " (of "
					+ spinner.getCount() + ")");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": "
					+ ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
