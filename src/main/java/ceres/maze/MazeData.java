/*
 * Generates rectangular mazes in a byte grid where data[y][x] flags the top and left walls of cell
 * (x,y) and whether it is reached, with an extra row and column holding the bottom and right
 * borders. makeMazex carves passages through a fully walled grid, while makeMazexB grows walls
 * across an open grid from a central box and from the border. Each one clears the grid, runs its
 * init to fill the active list and remainCount, and then loops its step method. Grids can be saved
 * to a file and loaded back.
 */
package ceres.maze;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import ceres.mylib.FileUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MazeData {
	public int width, height;
	public byte[][] data;
	int[] activePoints;
	int activeCount;
	/**
	 * Counts the cells, or the interior lattice points for the B generator, that are not yet
	 * REACH; the loops end when it reaches zero.
	 */
	int remainCount;
	static final int LIMIT_SIZE = 10000000;
	
	// Wall on the top edge of a cell
	static final byte WALLX = 1;
	// Wall on the left edge of a cell
	static final byte WALLY = 2;
	static final byte REACH = 4;
	static final byte ACTIVE = 8;
	static final byte DONE = 16;
	static final int DIREC_UP = 1;
	static final int DIREC_RIGHT = 2;
	static final int DIREC_DOWN = 3;
	static final int DIREC_LEFT = 4;
	int doneCount;
	Paint paint = new Paint();
	
	public MazeData(int width, int height) {
		this.width = width;
		this.height = height;
		data = new byte[height + 1][width + 1];
	}

	public void clear() {
		for (int y = 0; y <= height; y++) {
			for (int x = 0; x <= width; x++) {
				data[y][x] = 0;
			}
		}
		
	}
	
	/**
	 * Walls every cell, but the extra column keeps only its left wall and the extra row only its
	 * top wall, so together they close the right and bottom border. One random cell starts as the
	 * only reached, active cell.
	 */
	public void makeInit() {
		for (int y = 0; y <= height; y++) {
			for (int x = 0; x <= width; x++) {
				data[y][x] = (byte) (WALLX | WALLY);
				if (x == width)
					data[y][x] -= WALLX;
				if (y == height)
					data[y][x] -= WALLY;
			}
		}
		activePoints = new int[width * height];
		activeCount = 0;
		int x = (int) (Math.random() * width);
		int y = (int) (Math.random() * height);
		addActive(x, y);
		data[y][x] |= REACH;
		remainCount = width * height - 1;
	}
	
	/**
	 * Carves one passage into a random unreached neighbour. Positions decode as x = pos % width
	 * and y = pos / width, so with width 10, pos 23 gives cell (3,2).
	 */
	public void makeStep() {
		if (activeCount == 0) {
			Log.w("makeStep", "No active points!");
		} else {
			int direcCount = 0;
			int direcs[] = new int[4];
			// Always extend from the most recently added active point
			int idx = activeCount - 1;
			int pos = activePoints[idx];
			int x = pos % width;
			int y = pos / width;
			if (x > 0 && (data[y][x - 1] & REACH) == 0) {
				direcs[direcCount++] = DIREC_LEFT;
			}
			if (x < width - 1 && (data[y][x + 1] & REACH) == 0) {
				direcs[direcCount++] = DIREC_RIGHT;
			}
			if (y > 0 && (data[y - 1][x] & REACH) == 0) {
				direcs[direcCount++] = DIREC_UP;
			}
			if (y < height - 1 && (data[y + 1][x] & REACH) == 0) {
				direcs[direcCount++] = DIREC_DOWN;
			}
			// At a dead end the point is dropped without carving, so the next step continues from
			// the point added before it.
			if (direcCount == 0) {
				removeActiveIdx(idx);
			} else {
				int dir;
				// With only one way left, the point will have none after this move, so it is
				// dropped now.
				if (direcCount == 1) {
					dir = direcs[0];
					removeActiveIdx(idx);
				} else
					dir = direcs[(int)(Math.random() * direcCount)];
						
				switch (dir) {
				case DIREC_UP:
					data[y][x] &= ~WALLX;
					y--;
					break;
				case DIREC_DOWN:
					data[y + 1][x] &= ~WALLX;
					y++;
					break;
				case DIREC_LEFT:
					data[y][x] &= ~WALLY;
					x--;
					break;
				case DIREC_RIGHT:
					data[y][x + 1] &= ~WALLY;
					x++;
					break;
				}
				if (checkActive(x, y))
					addActive(x, y);
				data[y][x] |= REACH;
				remainCount--;
			}
		}
	}

	public void makeMaze() {
		if (Com.outLog) {
			Log.d("Making", "Start");
		}

		while (remainCount > 0) {
			if (activeCount == 0) {
				Log.w("Making", "No active points?");
				break;
			} else
				makeStep();
		}
	
		if (Com.outLog) {
			Log.d("Making", "Finish");
		}
	}
	
	public void makeMazex() {
		clear();
		makeInit();
		makeMaze();
		// Opens one random exit: cases 0 and 1 clear a top wall in the first row or the extra
		// bottom row, and cases 2 and 3 clear a left wall in column 0 or the extra column.
		int exitX = (int) (Math.random() * width);
		switch ((int) (Math.random() * 4)) {
		case 0:
			data[0][exitX] &= ~WALLX;
			break;
		case 1:
			data[height][exitX] &= ~WALLX;
			break;
		case 2:
			data[(int) (Math.random() * height)][0] &= ~WALLY;
			break;
		case 3:
			data[(int) (Math.random() * height)][width] &= ~WALLY;
			break;
		}
	}
	void addActive(int pos) {
		activePoints[activeCount++] = pos;
	}

	void addActive(int x, int y) {
		addActive(y * width + x);
	}

	/**
	 * Removes in constant time by moving the last live entry into the gap, so the order of the
	 * list is not kept.
	 */
	void removeActiveIdx(int idx) {
		if (idx < activeCount - 1) {
			activePoints[idx] = activePoints[activeCount - 1];
		}
		activeCount--;
	}
	
	boolean checkActive(int x, int y) {
		if (x > 0 && (data[y][x - 1] & REACH) == 0)
			return true;
		if (x < width - 1 && (data[y][x + 1] & REACH) == 0)
			return true;
		if (y > 0 && (data[y - 1][x] & REACH) == 0)
			return true;
		if (y < height - 1 && (data[y + 1][x] & REACH) == 0)
			return true;
		return false;
	}
	
	/**
	 * Sets up wall growing on the (width+1) by (height+1) lattice of cell corners. The border is
	 * walled and marked REACH, which leaves (width-1)*(height-1) interior points. The four corners
	 * of cell (width/2, height/2) become active, and that cell is walled on all sides; with width
	 * 20 and height 10, the box surrounds cell (10,5).
	 */
	public void makeInitB() {
		for (int y = 0; y < height; y++) {
			data[y][0] |=  WALLY;
			data[y][width] |=  WALLY;
		}
		for (int x = 0; x < width; x++) {
			data[0][x] |= WALLX;
			data[height][x] |= WALLX;
		}
		activePoints = new int[(width + 1) * (height + 1)];
		activeCount = 0;
		for (int x = 0; x <= width; x++) {
			data[0][x] |= REACH;
			data[height][x] |= REACH;
		}
		for (int y = 0; y <= height; y++) {
			data[y][0] |= REACH;
			data[y][width] |= REACH;
		}
		remainCount = (width - 1) * (height - 1);

		int x = width / 2;
		int y = height / 2;
		addActiveB(x, y);
		data[y][x] |= REACH;
		addActiveB(x + 1, y);
		data[y + 1][x] |= REACH;
		addActiveB(x, y + 1);
		data[y][x + 1] |= REACH;
		addActiveB(x + 1, y + 1);
		data[y + 1][x + 1] |= REACH;
		data[y][x] |= WALLX | WALLY;
		data[y][x + 1] |= WALLY;
		data[y + 1][x] |= WALLX;
	}

	void addActiveB(int x, int y) {
		addActive(y * (width + 1) + x);
	}
	
	/**
	 * Extends a wall one segment from a random active point, which spreads growth over many walls
	 * at once. The vertical segment below point (x,y) is the WALLY of data[y][x], and the
	 * horizontal segment to its right is the WALLX, so moving up or left writes the neighbour's
	 * entry.
	 */
	public void makeStepB() {
		if (activeCount == 0) {
			Log.w("makeStep", "No active points!");
		} else {
			int direcCount = 0;
			int direcs[] = new int[4];
			int idx = (int) (Math.random() * activeCount);
			int pos = activePoints[idx];
			int x = pos % (width + 1);
			int y = pos / (width + 1);
			if (x > 0 && (data[y][x - 1] & REACH) == 0) {
				direcs[direcCount++] = DIREC_LEFT;
			}
			if (x < width  && (data[y][x + 1] & REACH) == 0) {
				direcs[direcCount++] = DIREC_RIGHT;
			}
			if (y > 0 && (data[y - 1][x] & REACH) == 0) {
				direcs[direcCount++] = DIREC_UP;
			}
			if (y < height  && (data[y + 1][x] & REACH) == 0) {
				direcs[direcCount++] = DIREC_DOWN;
			}
			if (direcCount == 0) {
				removeActiveIdx(idx);
			} else {
				int dir;
				if (direcCount == 1) {
					dir = direcs[0];
					removeActiveIdx(idx);
				} else {
					dir = direcs[(int)(Math.random() * direcCount)];
				}
				switch (dir) {
				case DIREC_UP:
					data[y - 1][x] |= WALLY;
					y--;
					break;
				case DIREC_DOWN:
					data[y][x] |= WALLY;
					y++;
					break;
				case DIREC_LEFT:
					data[y][x - 1] |= WALLX;
					x--;
					break;
				case DIREC_RIGHT:
					data[y][x] |= WALLX;
					x++;
					break;
				}
				if (checkActive(x, y))
					addActiveB(x, y);
				data[y][x] |= REACH;
				remainCount--;
			}
		}
	}

	/**
	 * Grows walls from the central box alone until a quarter of the interior points are reached,
	 * then seeds every border point and continues until no points remain. For an 11 by 11 maze,
	 * remainCount starts at 100 and the first phase stops at 75.
	 */
	public void makeMazeB() {
		if (Com.outLog) {
			Log.d("Making", "Start");
		}

		int limit = remainCount * 3 / 4;
		while (remainCount > limit) {
			if (activeCount == 0) {
				Log.w("Making", "No active points?");
				break;
			} else
				makeStepB();
		}
		// Let walls also grow from the outer border
		for (int x = 0; x <= width; x++) {
			addActiveB(x, 0);
			addActiveB(x, height);
		}
		for (int y = 0; y <= height; y++) {
			addActiveB(0, y);
			addActiveB(width, y);
		}
		while (remainCount > 0) {
			if (activeCount == 0) {
				Log.w("Making", "No active points?");
				break;
			} else
				makeStepB();
		}
		if (Com.outLog) {
			Log.d("Making", "Finish");
		}
	}

	/**
	 * Builds the maze and its border exit as makeMazex does, then opens one random side of the
	 * central box so the middle cell connects to the rest of the maze.
	 */
	public void makeMazexB() {
		clear();
		makeInitB();
		makeMazeB();
		int exitX = (int) (Math.random() * width);
		switch ((int) (Math.random() * 4)) {
		case 0:
			data[0][exitX] &= ~WALLX;
			break;
		case 1:
			data[height][exitX] &= ~WALLX;
			break;
		case 2:
			data[(int) (Math.random() * height)][0] &= ~WALLY;
			break;
		case 3:
			data[(int) (Math.random() * height)][width] &= ~WALLY;
			break;
		}
		int x = width / 2;
		int y = height / 2;
		switch ((int) (Math.random() * 4)) {
		case 0:
			data[y][x] &= ~WALLX;
			break;
		case 1:
			data[y + 1][x] &= ~WALLX;
			break;
		case 2:
			data[y][x] &= ~WALLY;
			break;
		case 3:
			data[y][x + 1] &= ~WALLY;
			break;
		}
	}
	/**
	 * Reads width and height, then height+1 rows of width+1 bytes, as saveToFile writes them.
	 * Returns null on a non-positive size, more than LIMIT_SIZE cells, or an I/O error.
	 */
	static MazeData createFromFile(String filename, Context context) {
		MazeData ret;
		try (FileInputStream in = context.openFileInput(filename)) {
			int width = FileUtil.readInt(in);
			int height = FileUtil.readInt(in);
			if (width <= 0)
				return null;
			if (height <= 0)
				return null;
			if (width * height > LIMIT_SIZE)
				return null;
			if (Com.outLog)
				Log.d("loadData", "size=" + width + "," + height);
			ret = new MazeData(width, height);
			for ( int i = 0; i < ret.height + 1; i++) {
				in.read(ret.data[i]);
			}
		} catch (IOException e) {
			Log.w("loadData", e.toString());
			return null;
		}
		return ret;		
	}
	
	/**
	 * Replaces any earlier app-private file with that name, and returns false after logging a
	 * write failure.
	 */
	boolean saveToFile(String filename, Context context) {
		try (OutputStream out = context.openFileOutput (filename, Context.MODE_PRIVATE)) {
			FileUtil.writeInt(out, width);
			FileUtil.writeInt(out, height);
			for (int i = 0; i < height + 1; i++) {
				out.write(data[i]);
			}
		} catch (IOException e) {
			Log.w("saveData", e.toString());
			return false;
		}
		return true;
	}
}
