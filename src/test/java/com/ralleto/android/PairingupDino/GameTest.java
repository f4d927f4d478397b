/*
 * Drives Main under Robolectric with native graphics as a player would: touches at cell centres,
 * key presses, dialog button clicks and frames drawn into a bitmap. Board contents and private
 * GameView members are read and written by reflection, with map indexed as map[column][row] and -1
 * for an empty cell. Static clock fields are moved back in time instead of waiting, so timing
 * cases run at once.
 */
package com.ralleto.android.PairingupDino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// The game played through Main as a player plays it; the board is 4 x 6 icons here
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	ActivityController<Main> controller;
	Main main;
	GameView view;
	Bitmap screen;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		view = main.gameView;
	}

	/**
	 * Private GameView fields are opened by name, so renaming one in GameView breaks these tests
	 * at run time.
	 */
	Field field(String name) throws Exception {
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	int[][] map() throws Exception {
		return (int[][]) field("map").get(view);
	}

	int[][] copy(int[][] map) {
		int[][] c = new int[map.length][];
		for (int x = 0; x < map.length; x++) {
			c[x] = map[x].clone();
		}
		return c;
	}

	boolean dead() throws Exception {
		Method die = GameView.class.getDeclaredMethod("die");
		die.setAccessible(true);
		return (Boolean) die.invoke(view);
	}

	// rows from the top: '.' an empty cell, a letter an icon
	void board(String... rows) throws Exception {
		int[][] map = map();
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) {
				// Rows past the given strings are left empty, so a short board fills only the top.
				char c = y < rows.length ? rows[y].charAt(x) : '.';
				// 'a' becomes icon 0, 'b' icon 1, and so on.
				map[x][y] = c == '.' ? -1 : c - 'a';
			}
		}
	}

	// the middle of column x and of row y on the screen
	int px(int x) throws Exception {
		// Cells are 48 pixels wide, so column 2 is centred at offsetX + 120.
		return field("offsetX").getInt(view) + 48 * x + 24;
	}

	int py(int y) throws Exception {
		return field("offsetY").getInt(view) + 48 * y + 24;
	}

	void touch(int x, int y) throws Exception {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px(x), py(y), 0));
	}

	// one frame of the game, a tick of its clock
	void tick() {
		GameView.lastTime = 0;
		screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
	}

	void key(int code) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	void choose(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the view is read back.
		shadowOf(Looper.getMainLooper()).idle();
		// newGame replaces the view on a next level or a retry, so the field is refreshed.
		view = main.gameView;
	}

	@Test
	public void startsLevelZeroOnAShuffledBoardOfPairsAndDrawsIt() throws Exception {
		assertEquals(0, Main.gameState);
		assertEquals(0, view.level);
		int[][] map = map();
		// Icon values are taken to be below 27; an even count for each means the board is made of
		// pairs.
		int[] counts = new int[27];
		int unmoved = 0;
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 6; y++) {
				counts[map[x][y]]++;
				// x * 3 + y / 2 is the unshuffled layout, each pair stacked in a column: cells
				// (0,0) and (0,1) hold 0, while (1,4) and (1,5) hold 5.
				unmoved += map[x][y] == x * 3 + y / 2 ? 1 : 0;
			}
		}
		for (int n : counts) {
			assertEquals(0, n % 2);
		}
		// At least one icon must have moved, so the board was shuffled.
		assertTrue(unmoved < 24);
		assertFalse(dead());

		tick();
		assertEquals(48, GameView.remain);
		int text = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			// Row 12 crosses the header text; its yellow pixels show that text was drawn.
			text += screen.getPixel(x, 12) == Color.rgb(251, 255, 140) ? 1 : 0;
		}
		assertTrue(text > 10);
		int tile = screen.getPixel(px(0), py(0));
		assertEquals(255, Color.alpha(tile));
		assertTrue(tile != Color.BLACK);
	}

	@Test
	public void removesTwoEqualLinkedIconsAndKeepsADifferingPair() throws Exception {
		// Here a sits at (0,0) and (2,0), b at (3,0) and (3,1), c at (0,5) and (1,5).
		board("a.ab", "...b", "....", "....", "....", "cc..");
		touch(0, 0);
		touch(3, 0);
		assertEquals(0, map()[0][0]);
		assertEquals(1, map()[3][0]);
		touch(3, 1); // the second touch was kept as the selection
		assertEquals(-1, map()[3][0]);
		assertEquals(-1, map()[3][1]);
		tick();
		tick();

		touch(0, 0);
		touch(2, 0);
		assertEquals(-1, map()[0][0]);
		assertEquals(-1, map()[2][0]);
		tick();
		// The emptied cell between the two a icons, crossed by their link, is drawn in this blue
		// one frame later.
		assertEquals(Color.rgb(60, 60, 200), screen.getPixel(px(1), py(0)));
	}

	// a board from its rows; touches its two 'a' icons and tells whether they were removed
	boolean links(String... rows) throws Exception {
		// Setting up a fresh activity gives every case its own view and board.
		start();
		board(rows);
		List<int[]> a = new ArrayList<int[]>();
		for (int y = 0; y < rows.length; y++) {
			// The four columns are scanned row by row, so the first 'a' found is the upper one.
			for (int x = 0; x < 4; x++) {
				if (rows[y].charAt(x) == 'a') {
					a.add(new int[] { x, y });
				}
			}
		}
		touch(a.get(0)[0], a.get(0)[1]);
		touch(a.get(1)[0], a.get(1)[1]);
		return map()[a.get(0)[0]][a.get(0)[1]] == -1;
	}

	@Test
	public void linksWithAtMostTwoTurnsThroughEmptyCellsOrAroundTheEdge() throws Exception {
		// In order: a at (1,1) reaches (2,2) through (1,2); (1,1) reaches (2,3) through (1,2) and
		// (2,2); (1,0) and (3,0) join above the board's top row; and the last pair has no route of
		// two turns or fewer past the b and c icons.
		assertTrue("one turn", links(".c..", "cab.", "..a.", "..d."));
		assertTrue("two turns", links("....", ".ab.", "....", ".ba."));
		assertTrue("around the edge", links(".aba", ".c.c"));
		assertFalse("blocked", links("....", ".ab.", ".cc.", ".ba."));
	}

	@Test
	public void reshufflesWhenARemovalLeavesADeadBoard() throws Exception {
		// Once cc is gone, each a is walled in by the two b icons and each b by the two a icons,
		// so no pair links.
		board("ab..", "ba..", "....", "....", "....", "..cc");
		touch(2, 5);
		touch(3, 5);
		tick();
		tick();
		assertFalse(dead());
		int[] icons = new int[2];
		for (int[] column : map()) {
			for (int v : column) {
				if (v >= 0) {
					icons[v]++;
				}
			}
		}
		// The reshuffle keeps the same icons: two of kind a, two of kind b.
		assertEquals("[2, 2]", Arrays.toString(icons));
	}

	@Test
	public void menuKeyRearrangesThreeTimesAGame() throws Exception {
		for (int left = 2; left >= 0; left--) {
			int[][] before = copy(map());
			key(KeyEvent.KEYCODE_MENU);
			// gethelp gives the rearrangements left: 2, then 1, then 0.
			assertEquals(left, view.gethelp());
			assertFalse(Arrays.deepEquals(before, map()));
		}
		int[][] before = copy(map());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(Arrays.deepEquals(before, map()));
	}

	@Test
	public void clearingTheBoardStartsTheNextLevelWithLessTime() throws Exception {
		// every pair of equal icons is tried, as a player would, until the board is clear
		for (int moves = 0; moves < 100 && Main.gameState == 0; moves++) {
			// map is the live array, so the check after the touches sees a removal at once.
			int[][] map = map();
			search: for (int p = 0; p < 24; p++) {
				for (int q = p + 1; q < 24; q++) {
					// Index p names column p / 6 and row p % 6, covering all 24 cells.
					if (map[p / 6][p % 6] > -1 && map[p / 6][p % 6] == map[q / 6][q % 6]) {
						touch(p / 6, p % 6);
						touch(q / 6, q % 6);
						if (map[p / 6][p % 6] == -1) {
							tick();
							tick();
							break search;
						}
					}
				}
			}
		}
		assertEquals(1, Main.gameState);
		choose(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Main.gameState);
		assertEquals(1, view.level);
		assertEquals(28, view.time);
	}

	@Test
	public void levelsEndAtTwoWithLessTimeEach() {
		// After each clear: level 1 gives 28, level 2 gives 8, and clearing level 2 repeats it
		// with 8.
		int[] times = { 28, 8, 8 };
		for (int i = 0; i < 3; i++) {
			key(KeyEvent.KEYCODE_N);
			assertEquals(1, Main.gameState);
			choose(AlertDialog.BUTTON_POSITIVE);
			assertEquals(Math.min(i + 1, 2), view.level);
			assertEquals(times[i], view.time);
		}
	}

	@Test
	public void timeUpStartsTheSameLevelAgain() throws Exception {
		key(KeyEvent.KEYCODE_N);
		choose(AlertDialog.BUTTON_POSITIVE);
		GameView played = view;
		// Moving the start back by the full 28 s lets one frame end the time.
		GameView.startTime = System.currentTimeMillis() - 28000;
		tick();
		assertEquals(2, Main.gameState);
		choose(AlertDialog.BUTTON_POSITIVE);
		assertNotSame(played, view);
		assertEquals(0, Main.gameState);
		assertEquals(1, view.level);
		assertEquals(28, view.time);
	}

	@Test
	public void pauseGoesOnWithTheSameBoardAndSecondsOrLeaves() throws Exception {
		GameView.startTime = System.currentTimeMillis() - 10000;
		tick();
		int[][] before = copy(map());
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(3, Main.gameState);
		GameView.startTime -= 60000; // a minute away from the game
		choose(AlertDialog.BUTTON_POSITIVE);
		tick();
		assertEquals(0, Main.gameState);
		// 48 s less the 10 s played before the pause; the minute in the menu is not counted.
		assertEquals(38, GameView.remain);
		assertTrue(Arrays.deepEquals(before, map()));

		key(KeyEvent.KEYCODE_DPAD_CENTER);
		choose(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backLeavesTheGameAndItsClockStops() {
		tick();
		main.onBackPressed();
		// Destroying the activity after back, then moving the clock past the end and letting a
		// second pass, shows that no menu appears for a game that is gone.
		controller.pause().stop().destroy();
		GameView.startTime -= 60000;
		GameView.lastTime = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, Main.gameState); // no time-up menu on a game that is gone
	}

	@Test
	public void guideShowsTheHelpAndGivesBackTheTimeSpentReading() throws Exception {
		GameView.startTime = System.currentTimeMillis() - 10000;
		tick();
		key(KeyEvent.KEYCODE_ENTER);
		choose(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button starts GameGuide and records when reading began.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GameGuide.class.getName(), intent.getComponent().getClassName());
		GameGuide guide = Robolectric.buildActivity(GameGuide.class, intent).setup().get();
		assertEquals(main.getString(R.string.Game_help), ((TextView) guide.findViewById(R.id.guide)).getText().toString());

		Main.startTimes -= 20000; // 20 s of reading, while the clock ran
		// Both clocks move back 20 s together, as real reading time would shift both.
		GameView.startTime -= 20000;
		guide.findViewById(R.id.back).performClick();
		assertTrue(guide.isFinishing());
		tick();
		assertSame(view, main.gameView);
		// Still 38: the 20 s spent in the guide are not charged.
		assertEquals(38, GameView.remain);
	}

}
