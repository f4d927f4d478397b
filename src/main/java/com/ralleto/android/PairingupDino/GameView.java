/*
 * Runs a pair-matching board: onLayout fits the grid and init fills map with icon pairs, shuffled
 * until die() finds a linkable pair. A tap selects a cell; a second tap on an equal icon clears
 * both when link() finds a route of at most two turns through cleared or off-board cells, and the
 * points it and line() put in path are drawn by onDraw. RefreshHandler ticks updateView every 100
 * ms to count remain down from time and startTime, end the match animation and reshuffle dead
 * boards; results go to Main.gameState and app.showMenu().
 */
package com.ralleto.android.PairingupDino;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameView extends View {

	public int level;
	public static boolean isRunning =true;
	private static final String TAG = "GameView";
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	private static final int MILLIS_PER_TICK = 100; // 畫面更新

	private int iconWidth = 48;
	private int iconHeight = 48;
	private int margin = iconWidth > iconHeight ? iconWidth : iconHeight;
	private int offsetX;
	private int offsetY;
	private static final int iconsCount = 27;
	private Bitmap[] icons = new Bitmap[iconsCount];
	private final Paint p = new Paint();
	private final Paint pFont = new Paint();
	private int curX;
	private int curY;
	private int lastX;
	private int lastY;
	private boolean mCurDown;
	/**
	 * map[column][row] holds an icon index 0 to 26, or -1 for a cleared cell that onDraw skips and
	 * link passes through.
	 */
	private int[][] map;
	private int countX;
	private int countY;
	private int count;
	private int drawState;
	private static final int STATE_NORMAL = 0;
	private static final int STATE_MATCHED = 1;
	private static final int STATE_LINK = 2;
	private static final Random random = new Random();
	/**
	 * While true, line() records nothing, so die() can probe link() without touching path;
	 * onTouchEvent clears it before its own link call.
	 */
	private boolean deadcheck;
	public static long startTime;
	public static long remain;
	public long time;
	public static long lastTime;
	private String message;
	private int help;
	/**
	 * Route of the last match: link's corner points, then the first and second selected tiles;
	 * corners may be -1 or countX/countY, outside the grid.
	 */
	private List<Point> path = new ArrayList<Point>();
	Main app;

	public GameView(Context context) {
		super(context);
		// Throws ClassCastException unless the view is created by Main.
		app = (Main) context;
		setFocusable(true);
		loadIcons();

		p.setARGB(255, 60, 60, 200);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);

		pFont.setARGB(255, 251, 255, 140);
		pFont.setTextSize(20);
	}

	private void loadIcons() {
		Resources r = this.getContext().getResources();
		for (int i = 0; i < iconsCount; i++) {
			// icon drawables are consecutive resource ids starting at R.drawable.tile00
			icons[i] = ((BitmapDrawable) r.getDrawable(R.drawable.tile00 + i))
					.getBitmap();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!changed) {
			return; // 同樣大小再排版時，同一盤繼續
		}

		// Only gameState 0 builds a new board, but startTime restarts on every size change.
		if (Main.gameState == 0) {
			init(right - left, bottom - top);
		}
		startTime = System.currentTimeMillis();

	}

	private void init(int w, int h) {
		curX = -1;
		curY = -1;
		lastX = -1;
		lastY = -1;
		count = 0;
		// Example: w=480, h=800 gives countX=(480-96)/48=8, countY=704/48=14, offsetX=48,
		// offsetY=64.
		countX = (int) Math.floor((w - margin * 2) / iconWidth);
		countY = (int) Math.floor((h - margin * 2) / iconHeight);
		// reset() fills rows j and j+1 together, so an odd countY would index past the column.
		if (countY % 2 != 0) {
			countY--;
		}
		offsetX = (w - iconWidth * countX) / 2;
		offsetY = (h - iconHeight * countY) / 2;
		reset();

		// Two seconds per cell, less 20 per level: 224, 204 or 184 for an 8x14 board; other levels
		// leave time unchanged.
		if (level == 0) {
			time = countX * countY * 2;
		} else if (level == 1) {
			time = countX * countY * 2 - 20;
		} else if (level == 2) {
			time = countX * countY * 2 - 40;
		}
		drawState = STATE_NORMAL;
		help=3;
	}

	private void reset() {
		map = new int[countX][countY];
		int iconIdx = 0;
		
		// Vertical pairs cycle through icons 0 to 26, so every icon appears an even number of
		// times; with countY=14, column 0 holds icons 0 to 6.
		for (int i = 0; i < countX; i++) {
			for (int j = 0; j < countY; j += 2) {
				map[i][j+1] = map[i][j] = iconIdx++;
				if (iconIdx == iconsCount) {
					iconIdx = 0;
				}
			}
		}
		
		 shuffle();
	}

	// 洗牌
	public void shuffle() {
		int tmpV;
		int tmpX;
		int tmpY;

		// Swaps every cell, cleared ones too, with a random cell, and repeats while die() finds no
		// linkable pair.
		for (int j = 0; j < countY; j++) {
			for (int i = 0; i < countX; i++) {
				tmpV = map[i][j];
				tmpX = random.nextInt(countX);
				tmpY = random.nextInt(countY);
				map[i][j] = map[tmpX][tmpY];
				map[tmpX][tmpY] = tmpV;
			}
		}
		
		if (die()) {
			shuffle(); 	// 確認是否死局
		}
			
		
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isRunning) {
			// Adds the GameGuide credit to startTime once, moving the deadline back.
			if (GameGuide.changed) {
				startTime = startTime + GameGuide.T;
				GameGuide.changed = false;
			}
			updateView();
		}
		canvas.drawColor(Color.BLACK);
		for (int i = 0; i < countX; i++) {
			for (int j = 0; j < countY; j++) {
				if (map[i][j] > -1) {
					Rect rDst = new Rect(offsetX + iconWidth * i,
							offsetY + iconHeight * j, offsetX + (i + 1)
							* iconWidth, offsetY + (j + 1) * iconHeight);
					canvas.drawBitmap(icons[map[i][j]], null, rDst, p);
				}
			}
		}

		message = "重新排列:" + help + "    剩余时间:" + remain
				+ "sec";
		canvas.drawText(message, 0, message.length(), 2f, 18f, pFont);

		if (curX > -1 && curY > -1) {
			if (map[curX][curY] > -1) {
				canvas.drawRect(offsetX + iconWidth * curX, offsetY
						+ iconHeight * curY, offsetX + iconWidth
						* (curX + 1), offsetY + iconHeight
						* (curY + 1), p);
			}
		}

		// The last two path entries are the matched tiles; three points meet at corner path[0],
		// four run path[2] to path[1] to path[0] to path[3].
		if (drawState != STATE_NORMAL) {

			canvas.drawRect(sx(-1), sy(-1), sx(-1) + iconWidth, sy(-1)
					+ iconHeight, p);
			canvas.drawRect(sx(-2), sy(-2), sx(-2) + iconWidth, sy(-2)
					+ iconHeight, p);

			if (path.size() == 2) {

				canvas.drawLine(sx(0) + iconWidth / 2, sy(0) + iconHeight / 2,
						sx(1) + iconWidth / 2, sy(1) + iconHeight / 2, p);
			} else if (path.size() == 3) {

				canvas.drawLine(sx(0) + iconWidth / 2, sy(0) + iconHeight / 2,
						sx(1) + iconWidth / 2, sy(1) + iconHeight / 2, p);
				canvas.drawLine(sx(0) + iconWidth / 2, sy(0) + iconHeight / 2,
						sx(2) + iconWidth / 2, sy(2) + iconHeight / 2, p);
			} else if (path.size() == 4) {

				canvas.drawLine(sx(0) + iconWidth / 2, sy(0) + iconHeight / 2,
						sx(1) + iconWidth / 2, sy(1) + iconHeight / 2, p);
				canvas.drawLine(sx(1) + iconWidth / 2, sy(1) + iconHeight / 2,
						sx(2) + iconWidth / 2, sy(2) + iconHeight / 2, p);
				canvas.drawLine(sx(3) + iconWidth / 2, sy(3) + iconHeight / 2,
						sx(0) + iconWidth / 2, sy(0) + iconHeight / 2, p);
			}
		}
	}

	/**
	 * Negative i counts from the end of path.
	 */
	int sx(int i) {
		if (i < 0) {
			return path.get(path.size() + i).x * iconWidth + offsetX;
		} else {
			return path.get(i).x * iconWidth + offsetX;
		}
	}

	int sy(int i) {
		if (i < 0) {
			return path.get(path.size() + i).y * iconHeight + offsetY;
		} else {
			return path.get(i).y * iconHeight + offsetY;
		}
	}

	public void updateView() {
		if (Main.gameState == 0) {
			if (Main.gameState == 0) {
				// Also called from onDraw, so this check limits steps to one per MILLIS_PER_TICK.
				// Example: time 224 after 30 500 ms gives remain 194.
				if (System.currentTimeMillis() - lastTime >= MILLIS_PER_TICK) {
					remain = time
							- (System.currentTimeMillis() - startTime) / 1000;

					if (remain <= 0) {
						Main.gameState = 2;
						app.showMenu();
					} else {

						// A match shows for two ticks, MATCHED then LINK; leaving LINK clears path
						// and reshuffles a dead board.
						if (drawState == STATE_MATCHED) {
							drawState = STATE_LINK;
						} else if (drawState == STATE_LINK) {
							drawState = STATE_NORMAL;

							path.clear();

							if (die()) {
								shuffle(); // 確認是否死局
							}
						}
						lastTime = System.currentTimeMillis();
						mRedrawHandler.sleep(MILLIS_PER_TICK);
					}
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mRedrawHandler.removeMessages(0); // 離開畫面後時鐘不再走
		super.onDetachedFromWindow();
	}

	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// invalidate leads to onDraw calling updateView again, which the throttle turns into a
			// no-op.
			updateView();
			invalidate();
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		mCurDown = event.getAction() == MotionEvent.ACTION_DOWN;

		// Only ACTION_DOWN counts, and taps are ignored while a match is shown.
		if (mCurDown && drawState == STATE_NORMAL) {
			curX = curX2iconX((int) event.getX());
			curY = curY2iconY((int) event.getY());

			deadcheck = false;
			
			// Cells must differ, both be on the board and hold the same non-empty icon; link puts
			// its corners in path first, so sx(-2) and sx(-1) then address the two tiles.
			if (lastX > -1 && lastY > -1 && curX > -1 && curY > -1
					&& !(lastX == curX && lastY == curY)
					&& map[curX][curY] != -1
					&& map[curX][curY] == map[lastX][lastY]
					&& link(curX, curY, lastX, lastY)) {
				drawState = STATE_MATCHED;
				line(lastX, lastY);
				line(curX, curY);
				map[curX][curY] = -1;
				map[lastX][lastY] = -1;
				lastX = -1;
				curX = -1;
				lastY = -1;
				curY = -1;
				count += 2;
				
				if (count == countX * countY) {
					Main.gameState = 1;
					app.showMenu();
				}
			} else {
				// A non-matching tap becomes the new first selection; a tap off the grid stores -1
				// and clears it.
				lastX = curX;
				lastY = curY;
			}
		}

		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			Main.gameState = 3;
			// Keeps the seconds left in time before showing the menu with gameState 3.
			this.time = remain;
			app.showMenu();
			return true;
		case KeyEvent.KEYCODE_N:
			Main.gameState = 1;
			app.showMenu();
			return true;
		case KeyEvent.KEYCODE_MENU:
			// shuffle() leaves a linkable pair; no shuffle is done once help reaches 0.
			if (help>0) {
				shuffle();
				help--;
			} //檢查array有無死局
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}
	
	public int gethelp(){
		return help;
	}
	
	public void rehelp() {
		help--;
	}

	// 將 X 軸位置轉換成icon 在第幾個 X index
	private int curX2iconX(int x) {
		// Example with offsetX 48 and countX 8: x=130 gives 1, x=40 and x=440 give -1.
		if (x - offsetX < 0)
			return -1;
		int rtn = (x - offsetX) / iconWidth;
		return rtn >= countX ? -1 : rtn;
	}

	// 將 Y 軸位置轉換成icon 在第幾個 y index
	private int curY2iconY(int y) {
		if (y - offsetY < 0)
			return -1;
		int rtn = (y - offsetY) / iconHeight;
		return rtn >= countY ? -1 : rtn;
	}

	/**
	 * Scratch lists for link(): coordinates of cleared cells in a straight run left, right, up and
	 * down from the current (c) and last (l) tile; a run reaching the edge ends with -1 or
	 * countX/countY.
	 */
	ArrayList<Integer> chl = new ArrayList<Integer>();
	ArrayList<Integer> chr = new ArrayList<Integer>();
	ArrayList<Integer> cvu = new ArrayList<Integer>();
	ArrayList<Integer> cvd = new ArrayList<Integer>();
	ArrayList<Integer> lhl = new ArrayList<Integer>();
	ArrayList<Integer> lhr = new ArrayList<Integer>();
	ArrayList<Integer> lvu = new ArrayList<Integer>();
	ArrayList<Integer> lvd = new ArrayList<Integer>();

	/**
	 * Tries a straight line, then a corner at (cx, ly) or (lx, cy), then two corners: one on each
	 * tile's row joined vertically, or one on each tile's column joined horizontally. Corners go
	 * to path only on success.
	 */
	private boolean link(int cx, int cy, int lx, int ly) {
		if (cx == lx && cy == ly) {
			return false;
		}

		if (linelink(cx, cy, lx, ly)) {
			return true;
		}

		// linelink skips its endpoints, so the corner itself must be empty.
		if (map[cx][ly] == -1 && linelink(cx, cy, cx, ly)
				&& linelink(lx, ly, cx, ly)) {
			line(cx, ly);
			return true;
		}

		if (map[lx][cy] == -1 && linelink(cx, cy, lx, cy)
				&& linelink(lx, ly, lx, cy)) {
			line(lx, cy);
			return true;
		}

		chl.clear();
		chr.clear();
		cvu.clear();
		cvd.clear();
		lhl.clear();
		lhr.clear();
		lvu.clear();
		lvd.clear();

		int i;
		// Runs stop at the first tile; the sentinel lets routes pass outside the board.
		for (i = cx - 1; i > -2; i--) {
			if (i == -1) {
				chl.add(-1);
				break;
			}
			if (map[i][cy] == -1) {
				chl.add(i);
			} else
				break;
		}

		for (i = cx + 1; i <= countX; i++) {
			if (i == countX) {
				chr.add(countX);
				break;
			}
			if (map[i][cy] == -1) {
				chr.add(i);
			} else
				break;
		}

		for (i = cy - 1; i > -2; i--) {
			if (i == -1) {
				cvu.add(-1);
				break;
			}
			if (map[cx][i] == -1) {
				cvu.add(i);
			} else
				break;
		}

		for (i = cy + 1; i <= countY; i++) {
			if (i == countY) {
				cvd.add(countY);
				break;
			}
			if (map[cx][i] == -1) {
				cvd.add(i);
			} else
				break;
		}

		for (i = lx - 1; i > -2; i--) {
			if (i == -1) {
				lhl.add(-1);
				break;
			}
			if (map[i][ly] == -1) {
				lhl.add(i);
			} else
				break;
		}

		for (i = lx + 1; i <= countX; i++) {
			if (i == countX) {
				lhr.add(countX);
				break;
			}
			if (map[i][ly] == -1) {
				lhr.add(i);
			} else
				break;
		}

		for (i = ly - 1; i > -2; i--) {
			if (i == -1) {
				lvu.add(-1);
				break;
			}
			if (map[lx][i] == -1) {
				lvu.add(i);
			} else
				break;
		}

		for (i = ly + 1; i <= countY; i++) {
			if (i == countY) {
				lvd.add(countY);
				break;
			}
			if (map[lx][i] == -1) {
				lvd.add(i);
			} else
				break;
		}

		int j;
		// one row one col
		for (i = 0; i < chl.size(); i++) {
			for (j = 0; j < lhl.size(); j++) {
				if (linelink(chl.get(i), cy, lhl.get(j), ly)) {
					line(chl.get(i), cy);
					line(lhl.get(j), ly);
					return true;
				}
			}
		}

		for (i = 0; i < chl.size(); i++) {
			for (j = 0; j < lhr.size(); j++) {
				if (linelink(chl.get(i), cy, lhr.get(j), ly)) {
					line(chl.get(i), cy);
					line(lhr.get(j), ly);
					return true;
				}
			}
		}

		for (i = 0; i < chr.size(); i++) {
			for (j = 0; j < lhl.size(); j++) {
				if (linelink(chr.get(i), cy, lhl.get(j), ly)) {
					line(chr.get(i), cy);
					line(lhl.get(j), ly);
					return true;
				}
			}
		}

		for (i = 0; i < chr.size(); i++) {
			for (j = 0; j < lhr.size(); j++) {
				if (linelink(chr.get(i), cy, lhr.get(j), ly)) {
					line(chr.get(i), cy);
					line(lhr.get(j), ly);
					return true;
				}
			}
		}

		for (i = 0; i < cvu.size(); i++) {
			for (j = 0; j < lvu.size(); j++) {
				if (linelink(cx, cvu.get(i), lx, lvu.get(j))) {
					line(cx, cvu.get(i));
					line(lx, lvu.get(j));
					return true;
				}
			}
		}

		for (i = 0; i < cvu.size(); i++) {
			for (j = 0; j < lvd.size(); j++) {
				if (linelink(cx, cvu.get(i), lx, lvd.get(j))) {
					line(cx, cvu.get(i));
					line(lx, lvd.get(j));
					return true;
				}
			}
		}

		for (i = 0; i < cvd.size(); i++) {
			for (j = 0; j < lvu.size(); j++) {
				if (linelink(cx, cvd.get(i), lx, lvu.get(j))) {
					line(cx, cvd.get(i));
					line(lx, lvu.get(j));
					return true;
				}
			}
		}

		for (i = 0; i < cvd.size(); i++) {
			for (j = 0; j < lvd.size(); j++) {
				if (linelink(cx, cvd.get(i), lx, lvd.get(j))) {
					line(cx, cvd.get(i));
					line(lx, lvd.get(j));
					return true;
				}
			}
		}

		return false;
	}

	// 兩點在同一個水平或垂直線上 水平 cx X軸=lx X軸 垂直 cy Y軸=ly Y軸
	private boolean linelink(int cx, int cy, int lx, int ly) {
		// Points on the same outside edge always link, as nothing lies off the grid.
		if ((cx == -1 && lx == -1) || (cx == countX && lx == countX)) {
			return true;
		}

		if ((cy == -1 && ly == -1) || (cy == countY && ly == countY)) {
			return true;
		}

		if (cx < 0 || cy < 0 || cx >= countX || cy >= countY) {
			return false;
		}

		if (lx < 0 || ly < 0 || lx >= countX || ly >= countY) {
			return false;
		}

		if (cx == lx) { // 垂直
			int delta = cy < ly ? 1 : -1;
			// Only cells strictly between the ends are checked; points on neither one row nor one
			// column return false below.
			for (int i = cy + delta; i != ly; i = i + delta) {
				if (map[cx][i] != -1) {
					return false;
				}
			}
			return true;
		}

		if (cy == ly) { // 水平
			int delta = cx < lx ? 1 : -1;
			for (int i = cx + delta; i != lx; i = i + delta) {
				if (map[i][cy] != -1) {
					return false;
				}
			}
			return true;
		}

		return false;

	}

	// returns true when no remaining pair can be linked
	private boolean die() {
		// Set first so link() adds nothing to path; it stays set until the next tap.
		deadcheck = true;

		int i, j;

		for (i = 0; i < countY; i++) {
			for (j = 0; j < countX; j++) {

				if (map[j][i] == -1)
					continue;

				// Each cell is compared with later cells in row-major order, so each pair is tried
				// once; any link proves a move.
				for (int k = i; k < countY; k++) {
					if (k == i) {
						for (int l = j + 1; l < countX; l++) {
							if (map[l][k] == map[j][i]) {
								if (link(j, i, l, k)) {
									Log.v(TAG, "cx:" + j + " cy:" + i + " lx:"
										+ l + " ly:" + k);
									return false;
								}
							}
						}
					} else {
						for (int l = 0; l < countX; l++) {
							if (map[l][k] == map[j][i]) {
								if (link(j, i, l, k)) {
									Log.v(TAG, "cx:" + j + " cy:" + i + " lx:"
											+ l + " ly:" + k);
									return false;
								}
							}
						}
					}

				}

			}
		}

		return true;
	}

	/**
	 * Skipped while die() probes.
	 */
	private void line(int x, int y) {
		if (!deadcheck) {
			path.add(new Point(x, y));
		}

	}

}
