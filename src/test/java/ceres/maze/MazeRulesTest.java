/*
 * Checks the rules the app's jobs rest on: the maze builders, level sizes, the level menu, the
 * maze file, first-run defaults, a replayed clear, work that a silent server must not hold up, and
 * MainView's move check and its mapping of walls and trace into the player's frame. Before each
 * test the HTTP proxy points at a closed port, so any request fails at once.
 */
package ceres.maze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Spinner;

import ceres.mylib.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MazeRulesTest {
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void noServer() throws Exception {
		MazeJobsTest.proxy(MazeJobsTest.closedPort());
	}

	@Test
	public void everyMazeReachesAllCellsFromTheCentreWithOneWayOut() {
		// width, height, and 1 for the builder the game uses, 0 for the one-cell builder
		int[][] kinds = {{5, 5, 1}, {21, 21, 1}, {9, 3, 1}, {9, 3, 0}, {3, 9, 0}};
		// 200 random mazes of each kind; the search from the middle cell must reach every one of
		// the width times height cells and find exactly one way out.
		for (int[] kind : kinds) {
			for (int n = 0; n < 200; n++) {
				Com.maze = new MazeData(kind[0], kind[1]);
				if (kind[2] == 1) Com.maze.makeMazexB(); else Com.maze.makeMazex();
				// Integer halves give the middle, (4, 1) for a 9-by-3 maze.
				Com.posX = kind[0] / 2;
				Com.posY = kind[1] / 2;
				List<int[]> exits = new ArrayList<>();
				int cells = 0;
				for (int[] row : MazeJobsTest.explore(exits)) {
					// from is nonzero for each reached cell, the start's -1 included.
					for (int from : row) if (from != 0) cells++;
				}
				assertEquals(kind[0] * kind[1], cells);
				assertEquals(1, exits.size());
			}
		}
	}

	@Test
	public void sizesAreOddAndGrowByAboutRootTwo() {
		int[] sizes = {5, 11, 21, 29, 41};
		for (int level = 1; level <= sizes.length; level++) {
			assertEquals(sizes[level - 1], Com.getSize(level));
		}
		assertEquals(1281, Com.getSize(Com.MAXLEVEL));
	}

	@Test
	public void menuOffersUpToTheLastLevelAndKeepsTheSelectionAmongThem() throws Exception {
		DataUtil.saveData("stamp", Com.Stamp, context);
		// With 15 levels cleared the menu offers every level up to MAXLEVEL and selects the saved
		// level 15 at position 14.
		DataUtil.saveData("clear", 15, context);
		DataUtil.saveData("level", 15, context);
		Spinner levels = (Spinner) MazeJobsTest.start().findViewById(R.id.selectLevel);
		assertEquals(Com.MAXLEVEL, levels.getCount());
		assertEquals(14, levels.getSelectedItemPosition());
		DataUtil.saveData("clear", 2, context);
		// Saved level 9 is out of reach with 2 cleared, so the selection falls to the last offered
		// level, 3, which becomes Com.currentLevel.
		DataUtil.saveData("level", 9, context);
		levels = (Spinner) MazeJobsTest.start().findViewById(R.id.selectLevel);
		assertEquals(2, levels.getSelectedItemPosition());
		assertEquals(3, Com.currentLevel);
	}

	@Test
	public void mazeFileReadsBackAndAShortOrEmptyOneReadsAsNoMaze() throws Exception {
		MazeData maze = new MazeData(11, 11);
		maze.makeMazexB();
		assertTrue(maze.saveToFile("m.dat", context));
		MazeData read = MazeData.createFromFile("m.dat", context);
		assertEquals(11, read.width);
		assertEquals(11, read.height);
		assertArrayEquals(maze.data, read.data);
		// A file cut short of its data reads back as null, as does one saved from a maze of width
		// 0.
		try (OutputStream out = context.openFileOutput("m.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[] {0, 0, 0, 11, 0, 0, 11});
		}
		assertNull(MazeData.createFromFile("m.dat", context));
		assertTrue(new MazeData(0, 5).saveToFile("m.dat", context));
		assertNull(MazeData.createFromFile("m.dat", context));
	}

	@Test
	public void initWritesDefaultsOnTheFirstRunAndLoadsThemLater() {
		Locale locale = Locale.getDefault();
		try {
			// The default locale picks Japanese mode and direction names; it is restored in
			// finally so later tests keep the machine's locale.
			Locale.setDefault(Locale.JAPAN);
			Com.init(context);
			assertTrue(Com.jpMode);
			assertEquals("北", Com.direcStr[0]);
		} finally {
			Locale.setDefault(locale);
		}
		// On a first run init saves the current stamp and the defaults: level 1, an empty nickname
		// and no saved maze.
		assertEquals(Com.Stamp, DataUtil.loadInt("stamp", context));
		assertEquals(1, DataUtil.loadInt("level", context));
		assertEquals("", DataUtil.loadString("nickname", context));
		assertFalse(DataUtil.loadBoolean("exmaze", context));
		assertNull(Com.maze);

		// With a kept stamp init loads clear 4, a missing level gives currentLevel 1, and exmaze
		// saved true still ends with no maze and the flag saved false.
		context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().clear()
				.putInt("stamp", Com.Stamp).putInt("clear", 4).putBoolean("exmaze", true).commit();
		Com.init(context);
		assertFalse(Com.jpMode);
		assertEquals("North", Com.direcStr[0]);
		assertEquals(4, Com.clearLevel);
		assertEquals(1, Com.currentLevel);
		assertEquals("", Com.nickname);
		assertNull(Com.maze);
		assertFalse(DataUtil.loadBoolean("exmaze", context));
	}

	@Test
	public void aReplayedLevelIsNeitherSavedNorReportedAgain() throws Exception {
		MainActivity activity = MazeJobsTest.startGame();
		// clearLevel 2 already covers level 1, so the message ends without the next-level line and
		// nothing is saved, reported or flagged; the maze is dropped anyway.
		Com.clearLevel = 2;
		activity.finishMessage();
		assertEquals(String.format(Com.strings[8], 1, 5) + "\n" + Com.clearMessages[0] + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, DataUtil.loadInt("clear", activity));
		assertFalse(DataUtil.loadBoolean("notsend", activity));
		assertNull(Com.maze);
	}

	@Test
	public void aServerThatNeverAnswersHoldsUpNeitherTheGoalNorSettingsNorTheStart() throws Exception {
		MainActivity activity = MazeJobsTest.startGame();
		// The silent socket accepts connections but never answers. The goal, a settings send and a
		// start with notsend set must together take under five seconds, less than WebUtil's
		// 10-second timeouts, so none of them waits on its request.
		try (ServerSocket silent = new ServerSocket(0)) {
			MazeJobsTest.proxy(silent.getLocalPort());
			long time = System.nanoTime();
			activity.finishMessage();
			activity.settingDialog.findViewById(R.id.sendBtn).performClick();
			DataUtil.saveData("notsend", true, context);
			Com.init(context);
			assertTrue(System.nanoTime() - time < 5_000_000_000L);
		}
	}

	@Test
	public void checkMoveStopsOnlyAtTheWallAhead() {
		MainView view = new MainView(context, null);
		// Each {row, column, bit} sets one wall of the centre cell (1, 1): north, east via cell
		// (2, 1)'s west bit, south via cell (1, 2)'s north bit, and west; checkMove is then false
		// only when facing that side.
		int[][] walls = {{1, 1, 1}, {1, 2, 2}, {2, 1, 1}, {1, 1, 2}};
		for (int side = 1; side <= 4; side++) {
			Com.maze = new MazeData(3, 3);
			int[] w = walls[side - 1];
			Com.maze.data[w[0]][w[1]] |= w[2];
			Com.posX = Com.posY = 1;
			for (Com.heroDirec = 1; Com.heroDirec <= 4; Com.heroDirec++) {
				assertEquals(Com.heroDirec != side, view.checkMove());
			}
		}
	}

	@Test
	public void mappingTurnsWallsAndTraceIntoTheViewersFrame() {
		MainView view = new MainView(context, null);
		// m is MAXRANGE, the player's place in the view arrays, which span 2m each way.
		int m = MainView.MAXRANGE;
		// For each heading: the far wall of the cell ahead, the wall on the player's left, and the
		// trace bit pointing the way the player faces.
		int[][][] cases = {
				{{1, 2, 1}, {2, 2, 2}, {MainView.TRACE_UP}},
				{{2, 4, 2}, {2, 2, 1}, {MainView.TRACE_RIGHT}},
				{{4, 2, 1}, {2, 3, 2}, {MainView.TRACE_DOWN}},
				{{2, 1, 2}, {3, 2, 1}, {MainView.TRACE_LEFT}}};
		// For every heading, mapping must rotate both walls and the trace so the far wall lands in
		// xWall[m + 1][m], the left wall in yWall[m][m] and the trace as TRACE_UP at [m][m], with
		// nothing else set and fLimit 2.
		for (int direc = 1; direc <= 4; direc++) {
			int[][] c = cases[direc - 1];
			Com.maze = new MazeData(5, 5);
			Com.maze.data[c[0][0]][c[0][1]] |= c[0][2];
			Com.maze.data[c[1][0]][c[1][1]] |= c[1][2];
			Com.trace = new byte[5][5];
			Com.trace[2][2] = (byte) c[2][0];
			Com.posX = Com.posY = 2;
			Com.heroDirec = direc;
			view.mapping();
			assertEquals(2, view.fLimit);
			for (int j = 0; j < 2 * m; j++) {
				for (int i = 0; i < 2 * m; i++) {
					assertEquals(j == m + 1 && i == m, view.xWall[j][i]);
					assertEquals(j == m && i == m, view.yWall[j][i]);
					assertEquals(j == m && i == m ? MainView.TRACE_UP : 0, view.trace[j][i]);
				}
			}
		}
	}
}
