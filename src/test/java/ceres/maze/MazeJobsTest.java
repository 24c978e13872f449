/*
 * Drives the maze app end to end under Robolectric: each test builds MainActivity, clicks its
 * buttons or touches its MainView, then checks dialogs, static Com state, saved preferences and
 * files, and what a local GameServer received. All HTTP goes through the proxy set in system
 * properties, aimed at that server or at a closed port so requests fail. Because the activity
 * works on worker threads, helpers pump the main looper and poll with sleeps until a dialog
 * closes, a step ends or the server holds a value. explore and wayOut search the maze's wall bits
 * breadth first.
 */
package ceres.maze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ceres.mylib.DataUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import stubs.DeviceSurfaceShadow;
import stubs.GameServer;

/** One test a job of shared/jobs.md, each started the way a player starts it. */
@RunWith(RobolectricTestRunner.class)
public class MazeJobsTest {
	/**
	 * One server serves every test in the class; tests set its version and read what it received.
	 */
	static GameServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new GameServer(0, 0, null);
	}

	@Before
	public void pointAtServer() {
		// Each test starts aimed at the server again, because some tests move the proxy to a
		// closed port.
		proxy(server.port());
		server.version = 0;
		// Com.notSend is static, so it is cleared here rather than carried over from an earlier
		// test.
		Com.notSend = false;
	}

	/**
	 * HttpURLConnection sends plain http requests to this proxy whatever host the URL names, so
	 * the app's requests reach the given local port.
	 */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Binds any free port and closes it again, so a connection to that port is then refused and
	 * requests through it fail at once.
	 */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void idle() {
		// Runs the tasks waiting on the main looper, such as work that worker threads posted back
		// to the UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the progress dialog's worker thread is done and its dismissal has run. */
	static void waitWorker(MainActivity activity) throws InterruptedException {
		// Polls for up to 1000 rounds of 10 ms, about ten seconds, pumping the looper each round
		// so the dismissal posted by the worker can run.
		for (int i = 0; i < 1000 && activity.progressDialog.isShowing(); i++) {
			idle();
			Thread.sleep(10);
		}
		// One more pump runs whatever the dismissal posted; the assertion fails the test if the
		// worker took longer than the limit.
		idle();
		assertFalse(activity.progressDialog.isShowing());
	}

	static MainActivity start() throws InterruptedException {
		// setup() takes the activity through create, start and resume; its start-up worker may
		// still be running when this returns.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitWorker(activity);
		return activity;
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Starts, creates a level-1 maze and waits for the 3D view. */
	static MainActivity startGame() throws InterruptedException {
		MainActivity activity = start();
		click(activity, R.id.createBtn);
		waitWorker(activity);
		return activity;
	}

	/** A touch at (dx, dy) times the view's scale from its middle. */
	static void touch(MainView view, float dx, float dy) {
		// Only an ACTION_DOWN is sent, at the view's middle (draw3.ofsx, draw3.ofsy) plus dx and
		// dy scaled by draw3.scale; as the tests use it, (1, 0) turns right, (-1, 0) turns left
		// and (0, 0) steps ahead.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				view.draw3.ofsx + dx * view.draw3.scale, view.draw3.ofsy + dy * view.draw3.scale, 0));
	}

	/** A touch that waits for a move it starts. */
	static void tap(MainView view, float dx, float dy) throws InterruptedException {
		touch(view, dx, dy);
		// A touch that starts a step runs it on view.thread; joining waits for it, and a thread
		// left from an earlier step returns at once. The pump then runs the UI updates the step
		// posted.
		if (view.thread != null) view.thread.join();
		idle();
	}

	/**
	 * Each right tap turns one heading clockwise, from 1 north to 2 east and on, so in the 3D view
	 * at most three taps reach any heading.
	 */
	static void turnTo(MainView view, int direc) throws InterruptedException {
		while (Com.heroDirec != direc) tap(view, 1, 0);
	}

	/** The wall on the given side (1 north, 2 east, 3 south, 4 west) of a cell. */
	static boolean wall(int x, int y, int direc) {
		// data is indexed [y][x]; bit 1 of a cell is its north wall and bit 2 its west wall, so
		// the east wall is the next cell's west bit and the south wall the next row's north bit.
		// explore reads these for border cells too, so data has one column and one row past the
		// last cell.
		byte[][] data = Com.maze.data;
		switch (direc) {
		case 1: return (data[y][x] & 1) != 0;
		case 2: return (data[y][x + 1] & 2) != 0;
		case 3: return (data[y + 1][x] & 1) != 0;
		default: return (data[y][x] & 2) != 0;
		}
	}

	/**
	 * Steps for headings 1 to 4, index 0 unused; north lowers y, so y grows southward.
	 */
	static final int[] DX = {0, 0, 1, 0, -1}, DY = {0, -1, 0, 1, 0};

	/**
	 * Follows every open edge from the player's cell: the heading each cell was entered by (-1 at
	 * the start, 0 where never reached). Each way out through the border is added to exits as
	 * {x, y, heading}.
	 */
	static int[][] explore(List<int[]> exits) {
		int w = Com.maze.width, h = Com.maze.height;
		// from doubles as the visited mark: 0 means the cell has not been reached yet.
		int[][] from = new int[h][w];
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[] {Com.posX, Com.posY});
		// -1 marks the start, so the walk back in wayOut stops there and the start is never queued
		// again.
		from[Com.posY][Com.posX] = -1;
		while (!queue.isEmpty()) {
			int[] cell = queue.poll();
			for (int d = 1; d <= 4; d++) {
				if (wall(cell[0], cell[1], d)) continue;
				int x = cell[0] + DX[d], y = cell[1] + DY[d];
				// A step past the border is recorded as an exit, not queued; each cell leaves the
				// queue once, so each open outer side gives exactly one entry.
				if (x < 0 || y < 0 || x >= w || y >= h) {
					exits.add(new int[] {cell[0], cell[1], d});
				} else if (from[y][x] == 0) {
					from[y][x] = d;
					queue.add(new int[] {x, y});
				}
			}
		}
		return from;
	}

	/** The headings of the shortest walk from the player's cell out through the exit. */
	static int[] wayOut() {
		List<int[]> exits = new ArrayList<>();
		int[][] from = explore(exits);
		// Uses the first exit found; MazeRulesTest checks that a built maze has exactly one.
		int[] exit = exits.get(0);
		ArrayDeque<Integer> way = new ArrayDeque<>();
		// The heading that leaves through the border is the final step, so it is pushed first.
		way.push(exit[2]);
		// Walks back from the exit cell, undoing each recorded heading, until the start's -1 ends
		// the loop. Example: from (2, 2) out north of (2, 0), from[0][2] and from[1][2] are both
		// 1, so three pushes of 1 give {1, 1, 1}.
		for (int x = exit[0], y = exit[1]; from[y][x] > 0; ) {
			int back = from[y][x];
			way.push(back);
			x -= DX[back];
			y -= DY[back];
		}
		// push adds at the front and the stream reads from the front, so the headings come out in
		// walking order from the start.
		return way.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Waits for what the app sends in the background to reach the server, and for its answer. */
	static String sent(String key) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// Polls up to about ten seconds until the server holds the key and the saved notsend flag
		// is false, so the caller sees the flag as the app left it after the answer; on time-out
		// the result may be null.
		for (int i = 0; i < 1000 && (server.received.getProperty(key) == null
				|| DataUtil.loadBoolean("notsend", context)); i++) {
			Thread.sleep(10);
		}
		return server.received.getProperty(key);
	}

	static int openSide() {
		for (int d = 1; d <= 4; d++) if (!wall(Com.posX, Com.posY, d)) return d;
		throw new AssertionError("the start cell is closed");
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static View banner(ViewGroup layout) {
		// Myad2.setLinear appends the banner to a layout, so it is that layout's last child.
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void startShowsProgressThenTheMenu() throws Exception {
		// Built without start() so the progress dialog can be checked before the worker dismisses
		// it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));
		assertEquals(Com.strings[4], shadowOf(activity.progressDialog).getMessage());
		waitWorker(activity);
		assertEquals(Com.Stamp, DataUtil.loadInt("stamp", activity));
		assertEquals("3D Maze", text(activity.findViewById(R.id.textView1)));
		assertEquals("AD L", text(banner((ViewGroup) activity.findViewById(R.id.layoutMenu))));
		assertFalse(activity.helpDialog.isShowing());
	}

	@Test
	public void newVersionNoticeShowsOnlyForANewerPublishedVersion() throws Exception {
		// Each start asks the server again, so a newer published version shows the notice and
		// version 1 does not.
		server.version = 2;
		MainActivity activity = start();
		assertTrue(activity.helpDialog.isShowing());
		assertEquals(Com.strings[14], activity.helpDialog.text.getText().toString());
		server.version = 1;
		assertFalse(start().helpDialog.isShowing());
	}

	@Test
	public void menuListsLevelOnePlusEachClearedLevel() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Saving the current stamp first lets the start keep the values below; with 2 levels
		// cleared the menu offers levels 1 to 3 and selects the saved level 3 at position 2.
		DataUtil.saveData("stamp", Com.Stamp, context);
		DataUtil.saveData("clear", 2, context);
		DataUtil.saveData("level", 3, context);
		MainActivity activity = start();
		Spinner levels = (Spinner) activity.findViewById(R.id.selectLevel);
		assertEquals(3, levels.getCount());
		assertEquals("Level 3 Size 21", levels.getItemAtPosition(2));
		assertEquals(2, levels.getSelectedItemPosition());
		assertFalse(activity.findViewById(R.id.contBtn).isEnabled());
	}

	@Test
	public void createBuildsAndSavesAMazeAndOpensThe3DView() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.createBtn);
		assertEquals(Com.strings[6], shadowOf(activity.progressDialog).getMessage());
		waitWorker(activity);
		AlertDialog created = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Com.strings[5], shadowOf(created).getTitle());
		// 5 is the size of level 1, as getSize(1) gives.
		assertEquals(String.format(Com.strings[10], 5), shadowOf(created).getMessage());
		assertTrue(new File(activity.getFilesDir(), Com.mazeFile).exists());
		assertTrue(new File(activity.getFilesDir(), Com.traceFile).exists());
		assertTrue(DataUtil.loadBoolean("exmaze", activity));
		// The player starts at (2, 2), the middle of the 5-by-5 maze, facing 1, north.
		assertEquals(2, DataUtil.loadInt("posx", activity));
		assertEquals(2, DataUtil.loadInt("posy", activity));
		assertEquals(1, DataUtil.loadInt("direc", activity));
		assertEquals(MainActivity.PAGE_MAIN, activity.page);
		assertEquals("↑North", text(activity.text1));
	}

	@Test
	public void tapsTurnAndMoveAndAWallStops() throws Exception {
		MainActivity activity = startGame();
		MainView view = activity.mainView;
		tap(view, 1, 0);
		assertEquals(2, Com.heroDirec);
		assertEquals("↑East", text(activity.text1));
		assertEquals(2, DataUtil.loadInt("direc", activity));
		tap(view, -1, 0);
		assertEquals(1, Com.heroDirec);

		int open = openSide();
		turnTo(view, open % 4 + 1);
		tap(view, 0, 0);
		assertEquals(2, Com.posX);
		assertEquals(2, Com.posY);
		assertEquals(0, Com.steps);

		turnTo(view, open);
		// The shadow counts every frame posted to the surface, so the difference shows the step
		// was drawn over many frames.
		DeviceSurfaceShadow surface = Shadow.extract(view);
		int frames = surface.frames;
		tap(view, 0, 0);
		assertTrue(surface.frames - frames >= 20);
		assertEquals(2 + DX[open], Com.posX);
		assertEquals(2 + DY[open], Com.posY);
		assertEquals(1, Com.steps);
		assertEquals(1, DataUtil.loadInt("steps", activity));
		assertEquals(Com.posX, DataUtil.loadInt("posx", activity));
		assertEquals(Com.posY, DataUtil.loadInt("posy", activity));
		assertNotEquals(0, Com.trace[2][2]);
		assertNotEquals(0, Com.trace[Com.posY][Com.posX]);
	}

	@Test
	public void mapButtonSwitchesViewsButNotWhileMoving() throws Exception {
		MainActivity activity = startGame();
		MainView view = activity.mainView;
		click(activity, R.id.mapBtn);
		// In the 2D map a right tap does not turn the player.
		assertEquals(MainView.VIEW_2D, view.viewMode);
		tap(view, 1, 0);
		assertEquals(1, Com.heroDirec);
		click(activity, R.id.mapBtn);
		assertEquals(MainView.VIEW_3D, view.viewMode);

		turnTo(view, openSide());
		// The touch is not joined, so the map click lands during the step and is ignored.
		touch(view, 0, 0);
		click(activity, R.id.mapBtn);
		view.thread.join();
		assertEquals(MainView.VIEW_3D, view.viewMode);
	}

	@Test
	public void helpButtonsShowTheHelpForEachPage() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.help0Btn);
		assertTrue(activity.helpDialog.isShowing());
		assertEquals(Com.help0, activity.helpDialog.text.getText().toString());
		activity.helpDialog.dismiss();
		click(activity, R.id.createBtn);
		waitWorker(activity);
		click(activity, R.id.helpBtn);
		assertEquals(Com.help1, activity.helpDialog.text.getText().toString());
		click(activity, R.id.mapBtn);
		click(activity, R.id.helpBtn);
		assertEquals(Com.help2, activity.helpDialog.text.getText().toString());
	}

	@Test
	public void walkingOutClearsTheLevelAndReportsIt() throws Exception {
		MainActivity activity = startGame();
		activity.mainView.delay = 0;
		// Each heading of the shortest walk out is reached with right taps and then stepped.
		for (int direc : wayOut()) {
			turnTo(activity.mainView, direc);
			tap(activity.mainView, 0, 0);
		}
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Com.strings[7], shadowOf(clear).getTitle());
		// strings[8] gets level 1 and size 5, and strings[9] the next level 2 with its size 11.
		assertEquals(String.format(Com.strings[8], 1, 5) + "\n" + Com.clearMessages[0] + "\n"
				+ String.format(Com.strings[9], 2, 11), shadowOf(clear).getMessage());
		assertEquals(1, DataUtil.loadInt("clear", activity));
		assertFalse(DataUtil.loadBoolean("exmaze", activity));
		assertEquals(MainActivity.PAGE_MENU, activity.page);
		assertEquals(2, ((Spinner) activity.findViewById(R.id.selectLevel)).getCount());
		assertFalse(activity.findViewById(R.id.contBtn).isEnabled());
		assertEquals("1", sent(Com.userid + ".lv"));
		assertFalse(DataUtil.loadBoolean("notsend", activity));
	}

	@Test
	public void aFailedClearReportIsSentAgainAtTheNextStart() throws Exception {
		MainActivity activity = start();
		Com.clearLevel = 3;
		DataUtil.saveData("clear", 3, activity);
		// With the proxy on a closed port the clear report fails, so notsend is saved true.
		proxy(closedPort());
		Com.sendClear(activity);
		assertTrue(DataUtil.loadBoolean("notsend", activity));
		proxy(server.port());
		long userid = Com.userid;
		// The next start finds notsend set and sends the saved clear level 3 again under the same
		// user id.
		start();
		assertEquals(userid, Com.userid);
		assertEquals("3", sent(userid + ".lv"));
		assertFalse(DataUtil.loadBoolean("notsend", activity));
	}

	@Test
	public void menuButtonAndContinueKeepTheMaze() throws Exception {
		MainActivity activity = startGame();
		MazeData maze = Com.maze;
		tap(activity.mainView, 1, 0);
		click(activity, R.id.menuBtn);
		assertEquals(MainActivity.PAGE_MENU, activity.page);
		assertTrue(activity.findViewById(R.id.contBtn).isEnabled());
		click(activity, R.id.contBtn);
		assertEquals(MainActivity.PAGE_MAIN, activity.page);
		assertSame(maze, Com.maze);
		assertEquals("↑East", text(activity.text1));

		MainView view = activity.mainView;
		turnTo(view, openSide());
		// A step started just before Menu still finishes: its thread ends with running false, and
		// the step is counted and saved.
		touch(view, 0, 0);
		click(activity, R.id.menuBtn);
		view.thread.join();
		assertFalse(view.running);
		assertEquals(1, DataUtil.loadInt("steps", activity));
	}

	@Test
	public void aNewStartResumesTheSavedMaze() throws Exception {
		MainActivity activity = startGame();
		turnTo(activity.mainView, openSide());
		tap(activity.mainView, 0, 0);
		tap(activity.mainView, 1, 0);
		byte[][] data = Com.maze.data, trace = Com.trace;
		int x = Com.posX, y = Com.posY, direc = Com.heroDirec;
		// Clearing the static state makes the next start read the maze, trace, position and
		// heading back from the files and preferences.
		Com.maze = null;
		Com.trace = null;
		Com.posX = Com.posY = Com.steps = 0;
		activity = start();
		assertEquals(MainActivity.PAGE_MAIN, activity.page);
		assertArrayEquals(data, Com.maze.data);
		assertArrayEquals(trace, Com.trace);
		assertEquals(x, Com.posX);
		assertEquals(y, Com.posY);
		assertEquals(direc, Com.heroDirec);
		assertEquals(1, Com.steps);
	}

	@Test
	public void settingsSaveAndSendTheNickname() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DataUtil.saveData("stamp", Com.Stamp, context);
		DataUtil.saveData("nickname", "Hanako", context);
		MainActivity activity = start();
		click(activity, R.id.settingBtn);
		SettingDialog dialog = activity.settingDialog;
		assertTrue(dialog.isShowing());
		EditText nickname = (EditText) dialog.findViewById(R.id.nickname);
		assertEquals("Hanako", nickname.getText().toString());
		View ad = banner((ViewGroup) dialog.findViewById(R.id.layoutSetting));
		// A non-ASCII name checks that the text survives saving and sending unchanged.
		nickname.setText("太郎");
		dialog.findViewById(R.id.sendBtn).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("太郎", DataUtil.loadString("nickname", activity));
		assertEquals("太郎", sent(Com.userid + ".name"));
		// While the settings dialog shows, the banner sits in its layout; once the dialog closes,
		// the banner is back in the menu's layout.
		assertSame(activity.findViewById(R.id.layoutMenu), ad.getParent());
	}

	@Test
	public void webButtonOpensTheGamesPage() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.webBtn);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Outside Japanese mode the page opens through a translation link with the game's address
		// URL-encoded; in Japanese mode it opens baseUrl directly.
		assertTrue(intent.getDataString().startsWith(
				"http://translate.google.com/translate?u=http%3A%2F%2Fmaze.example%2F"));
		Com.jpMode = true;
		click(activity, R.id.webBtn);
		assertEquals(Com.baseUrl, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backKeyLeavesTheGameThenTheApp() throws Exception {
		MainActivity activity = startGame();
		// The first back press leaves the game for the menu; the second shows the exit dialog, and
		// the activity finishes only when that dialog's button dismisses it.
		activity.onBackPressed();
		assertEquals(MainActivity.PAGE_MENU, activity.page);
		activity.onBackPressed();
		idle();
		AlertDialog exitAd = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exitAd.isShowing());
		assertFalse(activity.isFinishing());
		exitAd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
