/*
 * Holds the game's shared state in static fields and keeps it in step with stored preferences and
 * private files. init runs once at startup: it reads the locale, restores the levels and nickname
 * (or writes defaults when the stored stamp differs from Stamp), reloads an unfinished maze with
 * its position and trace, retries a pending clear report, and loads the localized texts.
 * createNewMaze and saveCurrent write the running game back, while sendClear reports the best
 * cleared level to the server.
 */
package ceres.maze;

import android.content.Context;
import android.util.Log;

import ceres.mylib.DataUtil;
import ceres.mylib.MyTool;
import ceres.mylib.ResUtil;
import ceres.mylib.WebUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class Com {
	final static String superuserfile = "/mnt/sdcard/31415.owner.example";
	static final int MAXLEVEL = 15;
	static int currentLevel;
	static int clearLevel;
	static int startX;
	static int startY;
	static int posX;
	static int posY;
	static final String mazeFile = "maze.dat";
	static final String traceFile = "trace.dat";
	/**
	 * Null whenever no game is in progress; loadTrace, saveTrace and saveCurrent dereference it,
	 * so it must be set before they run.
	 */
	static MazeData maze;
	/**
	 * One byte per maze cell, indexed [row][column], written and read row by row in traceFile.
	 */
	static byte[][] trace;
	static int heroDirec;
	static String nickname;
	static int steps;
	final static int Stamp = 12345678;
	static final String marketUrl = "market://details?id=ceres.maze";
	static boolean jpMode;
	static float wallWidthRatio = 0.4f;
	static long userid;
	static boolean notSend;
	static String[] strings;
	static String[] direcStr;
	static String help0;
	static String help1;
	static String help2;
	static String[] clearMessages;
	final static String baseUrl = "http://maze.example/android/maze/";
	static boolean adOut=true;
	static boolean outLog=false;
	static boolean ferror=false;

	/**
	 * Builds a square maze, saves it and flags it as existing, then resets the step count and puts
	 * the hero on the middle cell; a width of 5 gives (5 - 1) / 2 = 2.
	 */
	static void createNewMaze(int size,Context context){
		maze = new MazeData(size,size);
		maze.makeMazexB();
		maze.saveToFile(mazeFile,context);
		DataUtil.saveData("exmaze", true,context);
		steps = 0;
		posX=(maze.width-1)/2;
		posY=(maze.height-1)/2;
		// initial facing direction
		heroDirec=1;
	}


	static void init(Context context){
			//Common meaningful data
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			jpMode = true;
		} else {
			jpMode = false;
		}

		userid = MyTool.getUserid(context);
		// A stored stamp other than Stamp means nothing was ever saved, so defaults are written
		// instead of read.
		if (DataUtil.loadInt("stamp", context) != Stamp) {
				//First Run
			maze = null;
			currentLevel = 1;
			clearLevel = 0;
			nickname = "";
			DataUtil.saveData("exmaze", false,context);
			DataUtil.saveData("stamp", Stamp,context);
			DataUtil.saveData("clear", clearLevel,context);
			DataUtil.saveData("level", currentLevel,context);
			DataUtil.saveData("nickname", nickname,context);
		} else {
			if(outLog) Log.d("init","Not first run");
			clearLevel = DataUtil.loadInt("clear",context);
			currentLevel = DataUtil.loadInt("level", context);
			// If a file exists at superuserfile, both levels are set to MAXLEVEL / 2, which is 7
			// by integer division.
			if (new File(superuserfile).exists()) {
				clearLevel = currentLevel = MAXLEVEL/2;
			}
			notSend = DataUtil.loadBoolean("notsend", context);
			nickname = DataUtil.loadString("nickname",context);
			if (nickname == null) {
				nickname = "";
			}
			// Clamped so that currentLevel - 1 is never negative when used as an index.
			if (currentLevel < 1) {
				currentLevel = 1;
			}

			if (DataUtil.loadBoolean("exmaze", context)) {
				if(outLog) Log.d("init","Maze data exists.");
				maze = MazeData.createFromFile(mazeFile,context);
				// If the saved maze cannot be read back, the flag is cleared so later starts do
				// not try again.
				if (maze != null) {
					posX = DataUtil.loadInt("posx", context);
					posY = DataUtil.loadInt("posy", context);
					heroDirec = DataUtil.loadInt("direc",context);
					steps = DataUtil.loadInt("steps", context);
					// The trace array has to be sized to the loaded maze before loadTrace fills
					// it.
					trace = new byte[maze.height][maze.width];
					loadTrace(traceFile,context);
					if(outLog) Log.d("init","Set pos & direc:"+posX+","+posY+",direc="+heroDirec);
				} else {
					DataUtil.saveData("exmaze", false,context);
				}
			} else {
				maze = null;
			}
		}
		if(outLog) Log.d("","userid="+userid);
		// A clear report left pending by a failed sendClear is retried here on every start, off
		// the UI thread.
		if (notSend) {
			new Thread() {
				public void run() {
					sendClear(context);
				}
			}.start();
		}

		try {
			if (jpMode) {
				direcStr = ResUtil.getStringListFromRaw(R.raw.direc,context);
				strings = ResUtil.getStringListFromRaw(R.raw.strings,context);
				help0 = ResUtil.getStringFromRaw(R.raw.help0,context);
				help1 = ResUtil.getStringFromRaw(R.raw.help1,context);
				help2 = ResUtil.getStringFromRaw(R.raw.help2,context);
				clearMessages = ResUtil.getStringListFromRaw(R.raw.clearmessages,context);
			} else {
				direcStr = ResUtil.getStringListFromRaw(R.raw.direc_en,context);
				strings = ResUtil.getStringListFromRaw(R.raw.strings_en,context);
				help0 = ResUtil.getStringFromRaw(R.raw.help0_en,context);
				help1 = ResUtil.getStringFromRaw(R.raw.help1_en,context);
				help2 = ResUtil.getStringFromRaw(R.raw.help2_en,context);
				clearMessages = ResUtil.getStringListFromRaw(R.raw.clearmessages_en,context);
			}
		} catch (IOException e) {
			ferror=true;
		}
	}

	static void saveCurrent(Context context){
		DataUtil.saveData("posx", posX, context);
		DataUtil.saveData("posy", posY,context);
		DataUtil.saveData("direc", heroDirec,context);
		DataUtil.saveData("steps", steps,context);
		saveTrace(context);
	}

	/**
	 * Levels 1 to 3 use fixed sizes; beyond that the size starts at 10 and grows by a factor of
	 * 1.4143 per level, and the cast truncates s before doubling, so the result is always odd.
	 * Level 4 gives 14.143, truncated to 14, so 29; level 5 gives about 20.002, so 41.
	 */
	static int getSize(int level) {
		int size;
		switch (level) {
		case 1:
			size = 5;
			break;
		case 2:
			size = 11;
			break;
		case 3:
			size = 21;
			break;
		default:
			float s = 10.0f;
			for (int i = 3; i < level; i++) {
				s *= 1.4143f;
			}
			size = (int) s * 2 + 1;
			break;
		}
		return size;
	}

	/**
	 * Reads into each trace row in order, one row per maze row; a read error is only logged, and
	 * the rows not yet filled keep their old bytes.
	 */
	static void loadTrace(String filename, Context context){
		try (FileInputStream in = context.openFileInput(traceFile)) {
			for(int i=0;i<maze.height;i++){
				in.read(trace[i]);
			}
		} catch (IOException e) {
			Log.w("loadData",e.toString());
		}
	}

	static void saveTrace(Context context){
		try (OutputStream out = context.openFileOutput(traceFile, Context.MODE_PRIVATE)) {
			for(int i=0;i<maze.height;i++){
				out.write(trace[i]);
			}
		} catch (IOException e) {
			Log.w("saveData",e.toString());
		}
	}

	/**
	 * The notsend flag is set before the request and cleared only when the reply starts with OK,
	 * so a failed request, an exception or any other reply leaves it set and init retries the
	 * report at the next start.
	 */
	static void sendClear(Context context){
		try {
			DataUtil.saveData("notsend", true, context);
			String url = baseUrl + "mazeclear.cgi?userid=" + userid + "&lv="
					+ clearLevel + "&p=PLACEHOLDER_PASS";
			String ret = WebUtil.getStringWeb(url, "UTF-8");
			if (ret.startsWith("OK")) {
				DataUtil.saveData("notsend", false,context);
			} else {
				Log.w("Entry eror", "Wrong server response:" + ret + ":");
			}
		} catch (Exception e) {
			Log.w("Entry eror", e.toString());
		}
	}

}
