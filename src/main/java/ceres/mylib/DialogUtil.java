package ceres.mylib;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
	/** A message dialog with one button that closes it. */
	public static void simpleDialog(String title, String message, String button, Context context) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(button, null).show();
	}
}
