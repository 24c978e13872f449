/*
 * Runs the maze game, switching the screen between a menu page and a play page. onCreate loads the
 * shared state through Com and starts the activity itself as a background Runnable for network
 * setup behind a progress dialog; dismissing that dialog calls onDismiss, which creates the ads
 * and opens the menu or the saved game. Creating a maze takes the same path, and runcode tells
 * both run and onDismiss which job is in progress. MainView reports direction changes and reaching
 * the goal through a Handler that updates the label or ends the level.
 */
package ceres.maze;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ceres.mylib.DataUtil;
import ceres.mylib.DialogUtil;
import ceres.mylib.InitCom;
import ceres.mylib.Myad2;
import ceres.mylib.ScrollDialog;
import ceres.mylib.WebUtil;

import java.net.URLEncoder;

public class MainActivity extends Activity implements OnClickListener,
		Runnable, OnDismissListener {

	MainView mainView;
	static Myad2 myad;
	static Myad2 myadL;
	TextView text1;
		ScrollDialog helpDialog;
	/**
	 * Decides what the back key does: PAGE_MENU leaves the app and PAGE_MAIN returns to the menu.
	 */
	int page;
	static final int PAGE_MENU = 1;
	static final int PAGE_MAIN = 2;
	static final int RUN_MAKEMAZE = 1;
	static final int RUN_SERVER = 2;
	ProgressDialog progressDialog;
	SettingDialog settingDialog;
	/**
	 * True from the start of maze creation until run finishes; if the progress dialog closes while
	 * it is still true, onDismiss discards the result.
	 */
	boolean making;
	int runcode;
	static final int minInterval = 3600;

	Spinner selectLevel;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		helpDialog = new ScrollDialog(this,"HELP","");
		helpDialog.setTextSize(8);
		helpDialog.text.setTextColor(Color.BLACK);
		helpDialog.setBackgroundColor(Color.CYAN);

		InitCom.init0(this);
		Com.init(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(this);
		settingDialog = new SettingDialog(this);
		settingDialog.setOnDismissListener(this);
		{
			Thread th=new Thread(this);
			runcode = RUN_SERVER;
			th.start();
			progressDialog.setMessage(Com.strings[4]);
			progressDialog.show();
		}

		if(Com.outLog) Log.d("file path=",getFilesDir().getAbsolutePath());
	}

	/**
	 * Reached by the back key on the menu page; clears the WebView cache before calling
	 * Myad2.imobileShow.
	 */
	void stopApp(){
		if(InitCom.debug) Log.d("StopApp","Start");
		WebView wv=new WebView(this);
		wv.clearCache(true);
		Myad2.imobileShow(this);
	}

	@Override
	public void onBackPressed() {
		switch (page) {
		case PAGE_MENU:
			stopApp();
			break;
		case PAGE_MAIN:
			startMenu();
			break;
		default:
			super.onBackPressed();
			break;
		}
	}

	/**
	 * The spinner lists level 1 plus one entry per cleared level, capped at MAXLEVEL, so
	 * clearLevel 3 offers levels 1 to 4. currentLevel is clamped to clearLevel + 1 before it picks
	 * the selection; with clearLevel 2 and currentLevel 5 it becomes 3 and selects index 2, Level
	 * 3.
	 */
	void startMenu() {
		setContentView(R.layout.menu);
		// Without a saved maze there is nothing to continue, so the continue button is disabled.
		if (Com.maze == null) {
			findViewById(R.id.contBtn).setEnabled(false);
		}
		Button btn = (Button) findViewById(R.id.contBtn);
		btn.setText(Com.strings[1]);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.createBtn);
		btn.setText(Com.strings[3]);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.settingBtn);
		btn.setText(Com.strings[11]);
		btn.setOnClickListener(this);
		findViewById(R.id.help0Btn).setOnClickListener(this);
		findViewById(R.id.webBtn).setOnClickListener(this);
		((TextView)findViewById(R.id.textView1)).setText(Com.strings[0]);

		selectLevel = (Spinner) findViewById(R.id.selectLevel);
		selectLevel.setPrompt(Com.strings[2]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.add("Level 1" + " Size " + Com.getSize(1));
		if (Com.outLog)
			Log.d("level", "clear level:" + Com.clearLevel);
		for (int i = 0; i < Com.clearLevel; i++) {
			if (i + 2 <= Com.MAXLEVEL) {
				if (Com.outLog)
					Log.d("level", "Add level:" + (i + 2));
				adapter.add("Level " + (i + 2) + " Size " + Com.getSize(i + 2));
			}
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectLevel.setAdapter(adapter);
		if (Com.currentLevel > Com.clearLevel + 1) {
			Com.currentLevel = Com.clearLevel + 1;
		}
		selectLevel.setSelection(Com.currentLevel - 1);
		myadL.setLinear((ViewGroup) findViewById(R.id.layoutMenu),
				LinearLayout.LayoutParams.FILL_PARENT, 2);
		page = PAGE_MENU;
	}

	void startMain() {
		setContentView(R.layout.main);
		findViewById(R.id.mapBtn).setOnClickListener(this);
		findViewById(R.id.menuBtn).setOnClickListener(this);
		findViewById(R.id.helpBtn).setOnClickListener(this);
		mainView = ((MainView) findViewById(R.id.mainView));
		text1 = (TextView) findViewById(R.id.text1);
		// MainView sends arg1 1 when the facing direction changes and 2 when the goal is reached;
		// other values are ignored.
		mainView.handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 1:
					// direction label changed
					dispLabel();
					break;
				case 2:
					// goal reached
					finishMessage();
					break;
				}
			}
		};
		dispLabel();
		// The start cell is the middle by integer division, so a width of 5 gives column 2.
		Com.startX = Com.maze.width / 2;
		Com.startY = Com.maze.height / 2;
		myad.setLinear((ViewGroup) findViewById(R.id.layoutMain),
				LinearLayout.LayoutParams.FILL_PARENT, 2);
		page = PAGE_MAIN;
	}

	/**
	 * Builds the clear message from the level, the maze width and that level's clear text, then
	 * drops the finished maze so the menu's continue button is disabled.
	 */
	public void finishMessage() {
		String msg=String.format(Com.strings[8], Com.currentLevel,Com.maze.width)+"\n";
		msg+=Com.clearMessages[Com.currentLevel-1]+"\n";
		// Only a new best level is saved, announced with the next level's size, and reported to
		// the server off the UI thread.
		if (Com.currentLevel > Com.clearLevel) {
			Com.clearLevel = Com.currentLevel;
			DataUtil.saveData("clear", Com.clearLevel,this);
			msg+=String.format(Com.strings[9],Com.currentLevel + 1,Com.getSize(Com.currentLevel+1)); 
			new Thread() {
				public void run() {
					Com.sendClear(MainActivity.this);
				}
			}.start();
		}
		DialogUtil.simpleDialog(Com.strings[7], msg,"OK", this);
		Com.maze = null;
		startMenu();
	}

	public void dispLabel() {
		// heroDirec is 1-based, hence the - 1 when indexing direcStr.
		String txt = "↑" + Com.direcStr[Com.heroDirec - 1];
		text1.setText(txt);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mapBtn:
			if (!mainView.running && !mainView.finish) {
				// toggle between the two view modes
				switch (mainView.viewMode) {
				case MainView.VIEW_3D:
					mainView.viewMode = MainView.VIEW_2D;
					break;
				case MainView.VIEW_2D:
					mainView.viewMode = MainView.VIEW_3D;
					break;
				}
				mainView.draw();
			}
			break;
		case R.id.menuBtn:
			// Leaving a finished maze records a new best level and discards the maze, but unlike
			// finishMessage it sends no report to the server.
			if (mainView.finish) {
				if (Com.clearLevel < Com.currentLevel) {
					Com.clearLevel = Com.currentLevel;
					DataUtil.saveData("clear", Com.clearLevel,this);
					if (Com.outLog)
						Log.d("clear", "save clear level:" + Com.clearLevel);
				}
				Com.maze = null;
			}
			startMenu();
			break;
		case R.id.helpBtn:
			{
			String msg="";
			switch(mainView.viewMode){
			case MainView.VIEW_3D:
				msg=Com.help1;
				break;
			case MainView.VIEW_2D:
				msg=Com.help2;
				break;
			}
			helpDialog.text.setText(msg);
			helpDialog.show();
		}
			break;
		case R.id.contBtn:
			startMain();
			break;
		case R.id.createBtn:
			// run reads runcode to choose the job and onDismiss reads it again afterwards, so it
			// has to hold RUN_MAKEMAZE before the thread starts.
			runcode = RUN_MAKEMAZE;
			Thread th = new Thread(this);
			making = true;
			th.start();
			progressDialog.setMessage(Com.strings[6]);
			progressDialog.show();
			break;
		case R.id.settingBtn:
			settingDialog.show();
			break;
		case R.id.help0Btn:
			helpDialog.text.setText(Com.help0);
			helpDialog.show();
			break;
		case R.id.webBtn:
			if(Com.jpMode){
				WebUtil.link(Com.baseUrl,this);
			}else{
				// Outside Japanese mode the site opens through a translation page, with the base
				// URL encoded as a parameter.
				WebUtil.link("http://translate.google.com/translate?u=" +URLEncoder.encode(Com.baseUrl) + "&langpair=ja%7Cen&hl=ja&ie=UTF8",this);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		WebView wv=new WebView(this);
		wv.clearCache(true);
		super.onDestroy();
	}

	@Override
	public void run() {
		switch (runcode) {
		case RUN_MAKEMAZE:
			// Spinner positions are 0-based, so position 0 is level 1; the trace is width by width
			// because createNewMaze builds a square maze.
			Com.currentLevel = selectLevel.getSelectedItemPosition() + 1;
			Com.createNewMaze(Com.getSize(Com.currentLevel),this);
			Com.trace = new byte[Com.maze.width][Com.maze.width];
			DataUtil.saveData("level", Com.currentLevel,this);
			making = false;
			break;
		case RUN_SERVER:
			InitCom.InitNet(this);
			break;
		}
		// Dismissing the dialog here is what hands control to onDismiss for either job.
		progressDialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the settings dialog reattaches the banner ad to the menu layout.
		if (dialog == settingDialog) {
			myad.setLinear((ViewGroup) findViewById(R.id.layoutMenu),
					LinearLayout.LayoutParams.FILL_PARENT, 2);
		} else {
			switch (runcode) {
			case RUN_MAKEMAZE:
				// Still making means the dialog closed before run finished, so the half-built maze
				// and trace are dropped.
				if (making) {
					making = false;
					Com.maze = null;
					Com.trace = null;
					return;
				}
				String msg = String.format(Com.strings[10], Com.maze.width);
				DialogUtil.simpleDialog(Com.strings[5],msg, "OK", this);
				// The starting position and empty trace are saved before play so that a restart
				// can resume this maze.
				Com.saveCurrent(this);
				startMain();
				break;
			case RUN_SERVER:
				InitCom.init2(this);
	        	// The ad objects are created here, before startMenu or startMain attach them.
	        	myad = new Myad2(this,"");
	        	myadL = new Myad2(this,"L");
		        Myad2.imobileInit(this);
		        
				if (Com.maze == null) {
					startMenu();
				} else {
					startMain();
				}
		        // When InitCom.appVersion exceeds InitCom.versionCode, strings[14] is shown in the
		        // help dialog.
		        if(InitCom.appVersion>InitCom.versionCode){
					helpDialog.text.setText(Com.strings[14]);
					helpDialog.show();
		        }
				break;
			}
		}
	}

	public void didReceiveAd() {}

	public void didFailToReceiveAdWithError() {	}

	public void didReceiveEmptyAd() { }

}
