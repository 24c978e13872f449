package ceres.mylib;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/** A dialog whose text scrolls, for the long help texts. */
public class ScrollDialog extends Dialog {
	public TextView text;
	ScrollView scroll;

	public ScrollDialog(Context context, String title, String text) {
		super(context);
		setTitle(title);
		this.text = new TextView(context);
		this.text.setText(text);
		scroll = new ScrollView(context);
		scroll.addView(this.text);
		setContentView(scroll);
	}

	/** The size in points, so the text stays readable whatever the screen's density. */
	public void setTextSize(int size) {
		text.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
	}

	public void setBackgroundColor(int color) {
		scroll.setBackgroundColor(color);
	}
}
