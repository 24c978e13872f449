/*
 * Renders a maze on a SurfaceView as a first-person 3D corridor view or as a top-down 2D map, and
 * moves the player on taps. Position, facing and visited-edge flags live in static Com fields.
 * mapping() copies the walls and trace flags around the player into local arrays, rotated so row j
 * is the distance ahead and column i is the offset to the right, and both drawing paths read only
 * those arrays. A tap near a side edge turns and redraws. A tap in the middle checks the wall
 * ahead and starts a thread running run(), which redraws while shiftz slides from 0 to -1, then
 * records the trace, steps the position and reports reaching the border through the handler.
 * mapping() reruns only while shiftz is 0, so the arrays stay fixed for the whole slide.
 */
package ceres.maze;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import ceres.mylib.DataUtil;

public class MainView extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {

	/**
	 * speed is how far the scene moves toward the viewer per animation frame, in cell units. MINZ
	 * is the nearest depth drawn; geometry closer than it is clipped or skipped.
	 */
	float speed = 0.05f; static final float MINZ = 0.1f;
	/**
	 * Pause in milliseconds between animation frames in run().
	 */
	int delay = 20;
	/**
	 * stopReq ends the slide early, but run() still completes the step. running stays true from
	 * the tap that starts a move until run() ends, and touches are refused meanwhile.
	 */
	boolean stopReq, running = false;

	static final int VIEW_3D=0, VIEW_2D=1;
	static final int DISPRANGE=8;
	static final int MAXRANGE=DISPRANGE+2;
	/**
	 * View-relative wall flags, indexed [j+MAXRANGE][i+MAXRANGE]. xWall is the wall on the far
	 * side of cell (j,i) and yWall the wall on its left, so yWall at i+1 is that cell's right
	 * wall. The two spare rows and columns beyond DISPRANGE keep the j±1 and i±1 lookups in
	 * drawMaze3() inside the arrays.
	 */
	boolean[][] xWall = new boolean[2*MAXRANGE][2*MAXRANGE];
	boolean[][] yWall = new boolean[2*MAXRANGE][2*MAXRANGE];
	/**
	 * Trace bits run clockwise (up, right, down, left = 1, 2, 4, 8), which lets mapping() rotate
	 * them with a shift.
	 */
	static final int TRACE_UP=1;
	static final int TRACE_DOWN=4;
	static final int TRACE_LEFT=8;
	static final int TRACE_RIGHT=2;

	/**
	 * Trace bits in the same view-relative layout as xWall, already rotated so that TRACE_UP means
	 * toward the viewer's front.
	 */
	byte[][] trace = new byte[2*MAXRANGE][2*MAXRANGE];
	/**
	 * Four reused corners for every quad handed to draw3. drawFlor() changes the y of two of them
	 * only for the length of its call.
	 */
	Point3[] points = new Point3[4];
	Draw3 draw3 = new Draw3();

	public int colorWall=Color.BLACK;
	public int colorBG=Color.CYAN;
	public int colorFloor=0xffff8080;
	public int colorCeil=0xffc0c0c0;
	public int colorN=0xff008000;
	public int colorW=0xff40c040;
	public int colorS=0xff8080ff;
	public int colorE=0xff0080ff;
	public int colorChar=Color.BLACK;
	public int colorChar2=Color.BLACK;
	public int colorCharExit=Color.RED;
	public int colorExit=Color.WHITE;
	public int colorTrace=Color.YELLOW;

	/**
	 * Depth offset of the whole scene during a move, going from 0 toward -1.
	 */
	float shiftz=0; int zpos=0;
	/**
	 * Half the wall thickness and half the wall height, in cell units.
	 */
	float wallWidthH=0.1f, heightH=0.3f;
	float roadH = 0.5f-wallWidthH;
	float roadWh = 0.1f;
	SurfaceHolder holder;
	/**
	 * Set by mapping(): the cells ahead to the maze border, and the lateral distance to each side
	 * border plus one. drawMaze3() uses them to cap the drawn range and to place exit openings
	 * where a border wall is missing.
	 */
	int fLimit, lLimit, rLimit;
	int viewMode;
	boolean finish;
	Handler handler;
	Thread thread;

	public int cellSize, wallWidth, ofsx, ofsy;

	public MainView(Context context, AttributeSet attrs) {
		super(context,attrs);
		if(Com.outLog)
			Log.d("MainView", "Constructor-2");

		holder = getHolder();
		holder.addCallback(this);
		// Corners 0 and 1 sit at -heightH and corners 2 and 3 at +heightH, so a quad drawn through
		// them spans the full wall height.
		for(int i=0; i<4; i++) points[i] = new Point3();
		points[0].y = -heightH; points[1].y = -heightH;
		points[2].y = heightH; points[3].y = heightH;
	}
	/**
	 * Marks the edge about to be crossed from both sides: the facing bit in the current cell and
	 * the opposite bit in the neighbour. The neighbour is skipped when the move leaves the maze.
	 * run() calls this before the position changes.
	 */
	void addTrace(){
		switch(Com.heroDirec) {
		case 1:
			Com.trace[Com.posY][Com.posX] |= TRACE_UP;
			if(Com.posY > 0) Com.trace[Com.posY-1][Com.posX] |= TRACE_DOWN;
			break;
		case 2:
			Com.trace[Com.posY][Com.posX] |= TRACE_RIGHT;
			if(Com.posX < Com.maze.width -1) Com.trace[Com.posY][Com.posX+1] |= TRACE_LEFT;
			break;
		case 3:
			Com.trace[Com.posY][Com.posX] |= TRACE_DOWN;
			if(Com.posY < Com.maze.height -1) Com.trace[Com.posY+1][Com.posX] |= TRACE_UP;
			break;
		case 4:
			Com.trace[Com.posY][Com.posX] |= TRACE_LEFT;
			if(Com.posX > 0) Com.trace[Com.posY][Com.posX-1] |= TRACE_RIGHT;
		}
	}

	void draw(){
		if(Com.outLog)
			Log.d("draw", "mode="+viewMode);

		if(viewMode ==VIEW_2D) drawMaze2();
		if(viewMode ==VIEW_3D) drawMaze3();
	}

	/**
	 * Builds the view-relative arrays for the current position and facing. Each relative (j,i)
	 * becomes maze coordinates according to the facing: for facing 1, cell (j=2,i=1) is maze cell
	 * (posY-2,posX+1). For facings 2 and 3 the front wall comes from the next column or row,
	 * because each data cell holds only its WALLX and WALLY bits.
	 */
	void mapping(){
		switch(Com.heroDirec) {
		case 1:
			// Facing 1 at posX=3 in a maze 10 wide gives lLimit=4 and rLimit=7. drawMaze3() meets
			// the west border (WALLY of column 0) at i=4 on the left and the east border (WALLY at
			// x=10) at i=7 on the right.
			fLimit=Com.posY;
			lLimit=Com.posX+1;
			rLimit=Com.maze.width-Com.posX;
			break;
		case 2:
			fLimit=Com.maze.width-Com.posX-1;
			lLimit=Com.posY+1;
			rLimit=Com.maze.height-Com.posY;
			break;
		case 3:
			fLimit=Com.maze.height-Com.posY-1;
			lLimit=Com.maze.width-Com.posX;
			rLimit=Com.posX+1;
			break;
		case 4:
			fLimit=Com.posX;
			lLimit=Com.maze.height-Com.posY;
			rLimit=Com.posY+1;
			break;
		}
		// Each entry is cleared before the lookup, so nothing from the previous position or facing
		// survives.
		for(int j=-MAXRANGE; j<MAXRANGE; j++)
			for(int i=-MAXRANGE; i<MAXRANGE; i++){
				xWall[j+MAXRANGE][i+MAXRANGE]=false;
				yWall[j+MAXRANGE][i+MAXRANGE]=false;
				trace[j+MAXRANGE][i+MAXRANGE]=0;
				int y=Com.posY, x=Com.posX, mask=0;
				switch(Com.heroDirec) {
				case 1: y=Com.posY-j; x=Com.posX+i; mask=MazeData.WALLX; break;
				case 2: y=Com.posY+i; x=Com.posX+j+1; mask=MazeData.WALLY; break;
				case 3: y=Com.posY+j+1; x=Com.posX-i; mask=MazeData.WALLX; break;
				case 4: y=Com.posY-i; x=Com.posX-j; mask=MazeData.WALLY; break;
				}
				// WALLX in maze data is a cell's north wall and WALLY its west wall. The data
				// holds width+1 columns and height+1 rows for the closing border, hence the <=
				// tests. Positions outside stay wall-free.
				if(x>=0 && x<=Com.maze.width && y>=0 && y<=Com.maze.height)
					xWall[j+MAXRANGE][i+MAXRANGE]= (Com.maze.data[y][x] & mask)!=0;

				// Left-side walls. For facings 3 and 4 the viewer's left is the world's east or
				// south, so the wall is read from the neighbouring column or row.
				switch(Com.heroDirec) {
				case 1: y=Com.posY-j; x=Com.posX+i; mask=MazeData.WALLY; break;
				case 2: y=Com.posY+i; x=Com.posX+j; mask=MazeData.WALLX; break;
				case 3: y=Com.posY+j; x=Com.posX-i+1; mask=MazeData.WALLY; break;
				case 4: y=Com.posY-i+1; x=Com.posX-j; mask=MazeData.WALLX; break;
				}
				if(x>=0 && x<=Com.maze.width && y>=0 && y<=Com.maze.height)
					yWall[j+MAXRANGE][i+MAXRANGE]=(Com.maze.data[y][x] & mask)!=0;

				switch(Com.heroDirec) {
				case 1: y=Com.posY-j; x=Com.posX+i; break;
				case 2: y=Com.posY+i; x=Com.posX+j; break;
				case 3: y=Com.posY+j; x=Com.posX-i; break;
				case 4: y=Com.posY-i; x=Com.posX-j; break;
				}
				// Trace data covers cells only, so these bounds use < rather than <=.
				if(x>=0 && x<Com.maze.width && y>=0 && y<Com.maze.height) {
					// rotate the trace flags into the viewer's orientation
					mask = Com.trace[y][x];
					// Doubling the four bits to eight lets a right shift by facing-1 act as a
					// rotation. Facing 3 with TRACE_LEFT (8): 8+128=136, >>2 gives 34, &0xf gives
					// 2 (TRACE_RIGHT), since west is the viewer's right when facing south.
					mask += mask<<4;
					switch (Com.heroDirec) {
					case 2: mask>>=1; break;
					case 3: mask>>=2; break;
					case 4: mask>>=3;
					}
					mask &= 0xf;
					trace[j + MAXRANGE][i + MAXRANGE] = (byte) mask;
				}
			}
	}

	/**
	 * Draws a full-height wall face at depth z from x1 to x2, and skips it when nearer than MINZ.
	 * edge1 and edge2 outline the x1 and x2 ends where the wall stops instead of joining a
	 * neighbour.
	 */
	void drawFront(float z, float x1, float x2, int color,
				   boolean edge1, boolean edge2, Canvas c){
		if(z<MINZ) return;
		points[0].x = x1; points[1].x = x2; points[2].x = x2; points[3].x = x1;
		points[0].z = z; points[1].z = z; points[2].z = z; points[3].z = z;
		draw3.colorFill = color;
		draw3.drawPoli3(points, c);
		if (edge1) draw3.drawLine3(points[0], points[3], c);
		if (edge2) draw3.drawLine3(points[1], points[2], c);
	}

	/**
	 * Draws a wall face along the depth axis at lateral x. The near end is clipped to MINZ, and
	 * the whole face is skipped when even the far end is that close.
	 */
	void drawSide(float x, float z1, float z2, int color,
				  boolean edge1, boolean edge2, Canvas c){
		if(z2<MINZ) return;
		if(z1<MINZ) z1 =MINZ;
		points[0].x = x; points[1].x = x; points[2].x = x; points[3].x = x;
		points[0].z = z1; points[1].z = z2; points[2].z = z2; points[3].z = z1;
		draw3.colorFill = color;
		draw3.drawPoli3(points, c);
		if (edge1) draw3.drawLine3(points[0], points[3], c);
		if (edge2) draw3.drawLine3(points[1], points[2], c);
	}

	/**
	 * Draws a flat quad over x1..x2 and z1..z2 by moving corners 2 and 3 to -heightH. It then
	 * restores them so later wall quads keep their full height.
	 */
	void drawFlor(float x1, float x2, float z1, float z2, int color, Canvas c){
		if(z2<MINZ) return;
		if(z1<MINZ) z1 =MINZ;
		points[2].y = -heightH; points[3].y = -heightH;
		points[0].x = x1; points[1].x = x1; points[2].x = x2; points[3].x = x2;
		points[0].z = z1; points[1].z = z2; points[2].z = z2; points[3].z = z1;
		draw3.colorFill = color;
		draw3.drawPoli3(points, c);
		points[2].y = heightH; points[3].y = heightH;
	}

	/**
	 * Draws strips 0.2 wide from the cell centre (x,z) to the cell edge in each flagged direction;
	 * for example, TRACE_UP covers z-0.1 to z+0.5.
	 */
	void drawTrace(float x, float z, byte t, int color, Canvas c){
		if(t == 0) return;
		float r=0.1f;
		if((t & TRACE_UP)!=0) drawFlor(x-r, x+r, z-r, z+0.5f, color, c);
		if((t & TRACE_DOWN)!=0) drawFlor(x-r, x+r, z-0.5f, z+r, color, c);
		if((t & TRACE_LEFT)!=0) drawFlor(x-0.5f, x+r, z-r, z+r, color, c);
		if((t & TRACE_RIGHT)!=0) drawFlor(x-r, x+0.5f, z-r, z+r, color, c);
	}
	/**
	 * Painter's order: rows go from the farthest j down to 0. Within each row, columns go from the
	 * outside inward, left half then right half, then the centre column, so nearer faces cover
	 * farther ones. Cell (j,i) centres at lateral ±i and depth j+shiftz, with its walls half a
	 * cell away.
	 */
	void drawMaze3(){
		int displimit1=DISPRANGE, displimit2=DISPRANGE, displimit3=DISPRANGE;
		float zA, zB, xA, xB;
		Canvas c;
		// During a move shiftz is non-zero, so the arrays from the last rest position are reused
		// while the scene slides.
		if(shiftz==0) mapping();
		if(fLimit<displimit1) displimit1=fLimit;
		if(lLimit<displimit2) displimit2=lLimit;
		if(rLimit<displimit3) displimit3=rLimit;

		Paint paint = new Paint();
		c = holder.lockCanvas();
		// There is no surface once the screen is left, but a move under way still ends.
		if(c==null) return;
		c.drawColor(colorFloor);

		int colorF, colorR, colorL;
		// Resetting an out-of-range facing keeps the direcStr indices below within 0..3.
		if(Com.heroDirec<1 || Com.heroDirec>4) {
			if(Com.outLog) Log.d("draw", "incorrect Direc and correct");
			Com.heroDirec=1;
		}

		// Facing 1 shows colorN ahead, colorE on the right and colorW on the left; the other
		// facings rotate the same set.
		switch(Com.heroDirec) {
		case 1: colorF=colorN; colorR=colorE; colorL=colorW; break;
		case 2: colorF=colorE; colorR=colorS; colorL=colorN; break;
		case 3: colorF=colorS; colorR=colorW; colorL=colorE; break;
		case 4: colorF=colorW; colorR=colorN; colorL=colorS; break;
		default: colorF=Color.BLACK; colorR=Color.BLACK; colorL=Color.BLACK;
		}
		paint.setColor(colorCeil);
		// The ceiling fills the top half, since surfaceChanged() makes the view square.
		c.drawRect(0, 0, getWidth(), getWidth()/2, paint);

		points[0].y = -heightH;	points[1].y = -heightH;
		points[2].y = heightH; points[3].y = heightH;
		// A grey backdrop half a cell beyond the farthest row closes off the view.
		zA=DISPRANGE+0.5f+shiftz;
		drawFront(zA, -DISPRANGE-1, DISPRANGE+1, 0xff808080, false, false, c);

		for(int j=displimit1; j>=0; j--) {
			int i;
			for(i=displimit1+1; i>0; i--){
				// Left half: the cell is at relative column -i. Its far wall is
				// xWall[..][MAXRANGE-i] and its right-side wall is yWall[..][MAXRANGE-i+1].
				if(i<=displimit2){
					zA= j;
					drawTrace(-i,zA+shiftz,trace[j+MAXRANGE][MAXRANGE-i],colorTrace, c);
					xA=-i+0.5f+wallWidthH;
					xB=-i-0.5f-wallWidthH;
					zA=j+0.5f-wallWidthH+shiftz;
					zB=zA+wallWidthH*2.0f;
					if(xWall[j+MAXRANGE][MAXRANGE-i]){
						// When the cell also has a left wall, the face starts at that wall's inner
						// side so the two don't overlap.
						if(yWall[j+MAXRANGE][MAXRANGE-i]) xB+=wallWidthH*2.0f;
						drawFront(zA, xA, xB, colorF,
							!xWall[j+MAXRANGE][MAXRANGE-i+1], !xWall[j+MAXRANGE][MAXRANGE-i-1], c);
						if(!yWall[j+1+MAXRANGE][MAXRANGE-i+1])
							drawSide(xA, zA, zB, colorL,true,true,c);
					} else if(j==fLimit){
						xA=-i-0.5f+wallWidthH;
						xB=-i+0.5f-wallWidthH;
						drawFront(zA, xA, xB, colorExit,true,true,c);
					}
					xA=-i+0.5f+wallWidthH;
					zA=j-0.5f-wallWidthH+shiftz;
					zB=j+0.5f+wallWidthH+shiftz;
					if(yWall[j+MAXRANGE][MAXRANGE-i+1]) {
						drawSide(xA, zA, zB, colorL,false,
								!yWall[j+MAXRANGE+1][MAXRANGE-i+1], c);
						// Draws the wall's end face toward the viewer when the next nearer cell
						// has no wall on the same line.
						if(!yWall[j-1+MAXRANGE][MAXRANGE-i+1] && zA>MINZ){
							xB=-i+0.5f-wallWidthH;
							drawFront(zA, xA, xB, colorF, true, true, c);
						}
					} else if(i==lLimit){
						zA+=wallWidthH*2.0f;
						zB-=wallWidthH*2.0f;
						if(zB>MINZ) drawSide(xA, zA, zB, colorExit, true, true, c);
					}
				}

				if(i<=displimit3){
					zA= j;
					drawTrace(i, zA+shiftz,  trace[j+MAXRANGE][i+MAXRANGE],colorTrace, c);
					xA=i-0.5f-wallWidthH;
					xB=i+0.5f+wallWidthH;
					zA=j+0.5f-wallWidthH+shiftz;
					if(xWall[j+MAXRANGE][i+MAXRANGE]){
						boolean edge2 = !xWall[j+MAXRANGE][i+MAXRANGE+1];
						if(yWall[j+MAXRANGE][i+MAXRANGE+1]) {
							xB=i+0.5f-wallWidthH;
							edge2=true;
						}
						drawFront(zA, xA, xB, colorF, !xWall[j+MAXRANGE][i+MAXRANGE-1],
								edge2, c);
						if(!yWall[j+1+MAXRANGE][i+MAXRANGE]){
							zB=j+0.5f+wallWidthH+shiftz;
							drawSide(xA, zA, zB, colorR,true,true,c);
						}
					} else if(j==fLimit){
						xA+=wallWidthH*2.0f;
						xB+=-wallWidthH*2.0f;
						drawFront(zA, xA, xB, colorExit, true, true, c);
					}
					xA=i-0.5f-wallWidthH;
					zA=j-0.5f-wallWidthH+shiftz;
					zB=j+0.5f+wallWidthH+shiftz;
					if(yWall[j+MAXRANGE][i+MAXRANGE]){
						drawSide(xA, zA, zB, colorR,true,
								!yWall[j+1+MAXRANGE][i+MAXRANGE], c);
						if(zA>MINZ & (!yWall[j-1+MAXRANGE][i+MAXRANGE]) ){
							xB=i-0.5f+wallWidthH;
							drawFront(zA, xA, xB, colorF, true, true, c);
						}
					} else if(i==rLimit){
						drawSide(xA, zA, zB, colorExit, true, true, c);
					}
				}
			}
			// Centre column. The inner loop has left i at 0, and the exit branch below uses that
			// value.
			zA = j;
			drawTrace(0,zA+shiftz,trace[j+MAXRANGE][MAXRANGE],colorTrace, c);
			xA=-0.5f-wallWidthH;
			xB=0.5f+wallWidthH;
			zA=j+0.5f-wallWidthH+shiftz;
			if(xWall[j+MAXRANGE][MAXRANGE] && zA>MINZ) {
				// Each end is pulled in to the inner face of a side wall, and also at the border
				// column, where lLimit or rLimit is 1.
				if(yWall[j+MAXRANGE][MAXRANGE] || lLimit==1) xA=-0.5f+wallWidthH;
				if(yWall[j+MAXRANGE][MAXRANGE+1] || rLimit==1) xB=0.5f-wallWidthH;
				drawFront(zA, xA, xB, colorF,
						!xWall[j+MAXRANGE][MAXRANGE-1]||yWall[j+MAXRANGE][MAXRANGE],
						!xWall[j+MAXRANGE][MAXRANGE+1]||yWall[j+MAXRANGE][MAXRANGE+1],
						c);
			} else if(j==fLimit){
				xA=i-0.5f+wallWidthH;
				xB=i+0.5f-wallWidthH;
				zA=j+0.5f-wallWidthH+shiftz;
				if(zA<MINZ) zA=MINZ;
				drawFront(zA, xA, xB, colorExit, true, true, c);
				paint.setColor(colorCharExit);
				paint.setTextAlign(Paint.Align.CENTER);
				// The text shrinks with distance: with scale 270 and zA 2.4, tSize is 270*0.2/2.4
				// = 22.5.
				float tSize = draw3.scale*0.2f/zA;
				paint.setTextSize(tSize);
				c.drawText("EXIT", draw3.ofsx, draw3.ofsy+tSize/2.0f, paint);
			}
		}
		float tSize1 = draw3.scale*0.15f;
		paint.setColor(colorChar);
		paint.setTextSize(tSize1);
		paint.setTextAlign(Paint.Align.LEFT);
		// Prints the position relative to the start, with y flipped so smaller posY counts up.
		// With posX=12 and startX=10 the x part prints +002.
		c.drawText(String.format("%+04d,%+04d",
				Com.posX-Com.startX, Com.startY-Com.posY),0,tSize1, paint);
		c.drawText(String.format("(\u00b1%d)",Com.maze.width/2),tSize1,2.0f*tSize1, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		c.drawText(String.format("%d Steps",Com.steps),getWidth(),tSize1, paint);

		float tSize2 = draw3.scale*0.2f;
		paint.setColor(colorChar2);
		paint.setTextSize(tSize2);
		paint.setTextAlign(Paint.Align.LEFT);
		// direcStr is indexed by facing-1 for ahead, facing%4 for the right and (facing+2)%4 for
		// the left. For facing 4 these are 3, 0 and 2.
		c.drawText(Com.direcStr[(Com.heroDirec+2)%4],0,draw3.ofsy, paint);
		c.drawText("\u2190",0,draw3.ofsy+tSize2, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		c.drawText(Com.direcStr[Com.heroDirec%4],getWidth(),draw3.ofsy, paint);
		c.drawText("\u2192",getWidth(),draw3.ofsy+tSize2, paint);
		paint.setColor(colorChar);
		paint.setTextAlign(Paint.Align.CENTER);
		c.drawText("\u2191"+Com.direcStr[(Com.heroDirec-1)%4]+
				"\u2191", getWidth()/2, tSize2, paint);

		holder.unlockCanvasAndPost(c);
	}

	/**
	 * Top-down map of a 13 by 13 window around the hero, drawn from the same rotated arrays, so
	 * forward is always up. It doesn't call mapping(), so it shows what the last mapping() left.
	 */
	void drawMaze2(){
		if(Com.maze==null) return;

		int range=6;
		Paint paint = new Paint();
		Canvas c = holder.lockCanvas();

		// Twelve cells span the width, and the half-cell offset in ofsx centres the hero's cell.
		// At width 600, cellSize is 50 and the hero cell's interior is centred at x=300.
		cellSize=getWidth() /(range*2);
		if(cellSize<2) cellSize=2;
		wallWidth=(int)(cellSize*Com.wallWidthRatio);
		if(wallWidth==0) wallWidth=1;
		ofsx=-(cellSize+wallWidth)/2; ofsy=ofsx;

		// background
		c.drawColor(colorBG);

		paint.setColor(colorWall);
		for(int j=-range; j<=range; j++)
			for(int i=-range; i<=range; i++) {
				paint.setColor(colorWall);
				int x = ofsx + (i + range) * cellSize;
				// j grows upward on screen, so a cell's far wall is its top edge.
				int y = ofsy + (range - j) * cellSize;
				if (xWall[j + MAXRANGE][i + MAXRANGE])
					c.drawRect(x, y, x + cellSize + wallWidth, y + wallWidth, paint);
				if (yWall[j + MAXRANGE][i + MAXRANGE])
					c.drawRect(x, y, x + wallWidth, y + cellSize + wallWidth, paint);
				paint.setColor(colorTrace);
				int k = trace[j + MAXRANGE][i + MAXRANGE];
				if (k != 0) {
					// Each trace bit fills the cell interior extended across the wall strip on
					// that side.
					if ((k & TRACE_UP) != 0) c.drawRect(x + wallWidth, y, x + cellSize, y + cellSize, paint);
					if ((k & TRACE_DOWN) != 0) c.drawRect(x + wallWidth, y + wallWidth, x + cellSize, y + cellSize + wallWidth, paint);
					if ((k & TRACE_LEFT) != 0) c.drawRect(x, y + wallWidth, x + cellSize, y + cellSize, paint);
					if ((k & TRACE_RIGHT) != 0) c.drawRect(x + wallWidth, y + wallWidth, x + cellSize + wallWidth, y + cellSize, paint);
				}
			}
		int x=ofsx+range*cellSize;
		int y=ofsy+range*cellSize;
		paint.setColor(Color.RED);
		c.drawRect(x+wallWidth, y+wallWidth, x + cellSize, y + cellSize, paint);
		holder.unlockCanvasAndPost(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while a move runs, in the 2D map and after the exit is reached.
		// Returning false on ACTION_DOWN normally stops Android from sending this view the rest of
		// the gesture.
		if(running || viewMode== VIEW_2D || finish) return false;
		Message msg;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float x=event.getX()-draw3.ofsx;
				float y=event.getY()-draw3.ofsy;
				// Positions are relative to the 3D centre. A tap within half a scale vertically
				// and more than 0.8 scale to one side turns the hero; right turns step the facing
				// 1→2→3→4→1.
				if( y>-draw3.scale/2.0f && y<draw3.scale/2.0f) {
					if( x>draw3.scale*0.8 ){
						Com.heroDirec++;
						if(Com.heroDirec>4) Com.heroDirec=1;
						drawMaze3();
						// arg1=1 tells the handler the facing changed; run() sends arg1=2 on
						// reaching the exit.
						msg = new Message(); msg.arg1=1;
						handler.sendMessage(msg);
						Com.saveCurrent(getContext());
						break;
					} else if(x<-draw3.scale*0.8){
						Com.heroDirec--;
						if(Com.heroDirec<1) Com.heroDirec=4;
						drawMaze3();
						msg = new Message(); msg.arg1=1;
						handler.sendMessage(msg);
						Com.saveCurrent(getContext());
						break;
					}
				}
				// A tap within half a scale of the centre horizontally, and above half a scale
				// below it, starts a move when no wall blocks the way.
				if( x>-draw3.scale/2.0f && x<draw3.scale/2.0f && y<draw3.scale/2.0f) {
					if(checkMove()) {
						running = true;
						thread = new Thread(this);
						thread.start();
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				if(Com.outLog) Log.d("touch Event", "ACTION_UP");
				break;
			case MotionEvent.ACTION_MOVE:
				if(Com.outLog) Log.d("touch Event", "ACTION_MOVE");
				break;
		}
		return false;
	}

	/**
	 * Reads the wall ahead straight from the maze data. For facings 2 and 3 that is the west or
	 * north wall of the next column or row. A missing border wall returns true, and run() then
	 * reports the exit instead of moving.
	 */
	boolean checkMove(){
		boolean rc=false;
		switch(Com.heroDirec) {
		case 1: if((Com.maze.data[Com.posY][Com.posX]&MazeData.WALLX)==0) rc=true; break;
		case 2: if((Com.maze.data[Com.posY][Com.posX+1]&MazeData.WALLY)==0) rc=true; break;
		case 3: if((Com.maze.data[Com.posY+1][Com.posX]&MazeData.WALLX)==0) rc=true; break;
		case 4: if((Com.maze.data[Com.posY][Com.posX]&MazeData.WALLY)==0) rc=true; break;
		}
		return rc;
	}

	/**
	 * Centres the projection on the view and sets its scale to 0.75 of half the width; the maze
	 * argument is not read.
	 */
	public void calcDrawparam(MazeData maze){
		draw3.ofsx=getWidth()/2.0f;
		draw3.ofsy=getHeight()/2.0f;
		draw3.scale=draw3.ofsx*0.75f;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(Com.outLog) Log.d("MainView", "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(Com.outLog) Log.d("MainView", "surfaceChanged");
		// Makes the view square using its current width.
		LinearLayout.LayoutParams lp=
				new LinearLayout.LayoutParams(getWidth(), getWidth());
		this.setLayoutParams(lp);
		calcDrawparam(Com.maze);
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void run() {
		Message msg;
		long tm=System.nanoTime();

		while(true){
			if(stopReq)break;
			drawMaze3();
			shiftz-=speed;
			if(shiftz<=-1) break;
			try{ Thread.sleep(delay);
			} catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		// Trace and position change only after the slide. Resetting shiftz to 0 makes the next
		// drawMaze3() rerun mapping() for the new cell.
		addTrace();
		shiftz=0;
		finish=false;
		// Crossing the border sets finish instead of moving, and onTouchEvent() then ignores
		// further taps.
		switch(Com.heroDirec){
		case 1: if(Com.posY==0) finish=true; else Com.posY--; break;
		case 2: if(Com.posX==Com.maze.width-1) finish=true; else Com.posX++; break;
		case 3: if(Com.posY==Com.maze.height-1) finish=true; else Com.posY++; break;
		case 4: if(Com.posX==0) finish=true;   else Com.posX--;
		}
		if(!finish) {
			Com.steps++;
			drawMaze3();
			Com.saveCurrent(getContext());
		} else {
			// Stores false under "exmaze" through DataUtil, then tells the handler with arg1=2.
			DataUtil.saveData("exmaze",false,getContext());
			msg = new Message(); msg.arg1=2;
			handler.sendMessage(msg);

		}
		// running is cleared last, so taps stay blocked until the step, the save and the redraw
		// are done.
		running=false;
		tm=(System.nanoTime()-tm)/1000000;
		if(Com.outLog) Log.d("run","Time="+tm);
	}
}
