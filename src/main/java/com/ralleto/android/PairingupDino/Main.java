/*
 * Runs the game screen as one full-screen activity that holds a fresh GameView per game and shows
 * a menu dialog when a level is cleared, time runs out or play is paused. The static gameState
 * picks both the buttons that showMenu offers and what menuListener does with the pressed one:
 * finish, start the next or the same level through newGame, or resume the current board,
 * optionally opening GameGuide.
 */
package com.ralleto.android.PairingupDino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class Main extends Activity {

	// 0 遊戲中 1 過關 2 時間到 3 暫停
	public static int gameState;
	// 開啟遊戲說明的時間
	public static long startTimes;
	GameView gameView;

	// 選單的按鈕
	DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				finish();
			} else if (gameState == 1) {
				// Clearing level 2 gives min(3, 2) = 2, so the last level repeats.
				newGame(Math.min(gameView.level + 1, 2)); // 下一關，最多到第 2 關
			} else if (gameState == 2) {
				newGame(gameView.level);
			} else {
				// 同一盤繼續，從暫停時剩下的秒數算起
				gameState = 0;
				// Restarting the clock from now means the time spent with the menu open is not
				// charged to the player.
				GameView.startTime = System.currentTimeMillis();
				gameView.invalidate();
				if (which == DialogInterface.BUTTON_NEUTRAL) {
					startTimes = System.currentTimeMillis();
					GameView.isRunning = false;
					startActivity(new Intent(Main.this, GameGuide.class));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView in newGame, as Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		newGame(0);
	}

	// 開新的一盤
	void newGame(int level) {
		gameState = 0;
		// Each game gets a new view, so nothing from the previous board carries over except static
		// fields.
		gameView = new GameView(this);
		gameView.level = level;
		setContentView(gameView);
		// 觸控模式下也要拿到按鍵
		gameView.setFocusableInTouchMode(true);
		gameView.requestFocus();
	}

	public void showMenu() {
		AlertDialog.Builder menu = new AlertDialog.Builder(this);
		menu.setCancelable(false);
		// States 0 and 3 both fall to the paused branch, the only one with a guide button.
		if (gameState == 1) {
			menu.setMessage(R.string.cleared);
			menu.setPositiveButton(R.string.next, menuListener);
		} else if (gameState == 2) {
			menu.setMessage(R.string.timeup);
			menu.setPositiveButton(R.string.again, menuListener);
		} else {
			menu.setMessage(R.string.paused);
			menu.setPositiveButton(R.string.goon, menuListener);
			menu.setNeutralButton(R.string.guide, menuListener);
		}
		menu.setNegativeButton(R.string.leave, menuListener);
		menu.show();
	}

}
