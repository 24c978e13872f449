/*
 * Dialog for changing the player's nickname. Its labels come from Com.strings, and show fills the
 * field with the current Com.nickname. The send button stores the new name locally, posts it on a
 * background thread to a web server along with the user id and clear level, and closes the dialog
 * at once.
 */
package ceres.maze;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ceres.mylib.DataUtil;
import ceres.mylib.WebUtil;

import java.net.URLEncoder;

public class SettingDialog extends Dialog implements android.view.View.OnClickListener {
	EditText nickname;
	public SettingDialog(Context context) {
		super(context);
		
		setTitle(Com.strings[11]);
		setContentView(R.layout.setting);
				
		Button btn =(Button )findViewById(R.id.sendBtn);
		btn.setText(Com.strings[12]);
		btn.setOnClickListener(this);
		
		TextView text = (TextView)findViewById(R.id.namemsg);
		text.setText(Com.strings[13]);
		
		nickname = (EditText)findViewById(R.id.nickname);
	}
	
	@Override
    public void show() {
		nickname.setText(Com.nickname);
		super.show();

		MainActivity.myad.setLinear((ViewGroup)findViewById(R.id.layoutSetting),
				LinearLayout.LayoutParams.FILL_PARENT, 2.0F);	    
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendBtn:
			Com.nickname = nickname.getText().toString();
			DataUtil.saveData("nickname", Com.nickname, getContext());
			// sent off the UI thread
			new Thread() {
				public void run() {
					try {
						// The name is URL-encoded as UTF-8 so that spaces and other characters
						// survive the query string; any reply that does not start with OK is only
						// logged.
						String result = WebUtil.getStringWeb("http://maze.example/android/maze/setname.cgi?userid="
									+ Com.userid + "&lv=" + Com.clearLevel + "&name=" + URLEncoder.encode(Com.nickname, "UTF-8")
									+ "&p=YOUR_SERVER_PASSWORD", "UTF-8");
						if (!result.startsWith("OK"))
							Log.w("Entry name eror", "Wrong server response:" + result + ":");
					} catch (Exception e) {
						Log.w("Entry name eror", e.toString());
					}
				}
			}.start();
			// Dismisses the dialog without waiting for the request, so the user sees neither the
			// result nor any error.
			this.dismiss();
		}
	}
}
