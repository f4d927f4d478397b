/*
 * Help screen with a back button; its listener resumes GameView and hands it a time credit through
 * the static T and changed fields.
 */
package com.ralleto.android.PairingupDino;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GameGuide extends Activity{
	public static boolean changed = false;
	public long lastTime;
	// time elapsed since Main.startTimes, added to GameView.startTime when the game resumes
	public static long T;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gameguide);
		TextView guide = findViewById(R.id.guide);
		guide.setText(R.string.Game_help);
		Button back = findViewById(R.id.back);
		back.setOnClickListener(backlistener);
	}
	
	View.OnClickListener backlistener = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// GameView.onDraw adds T to its startTime once when changed is set, then clears
			// changed.
			GameView.isRunning = true;
			lastTime = System.currentTimeMillis();
			T = lastTime - Main.startTimes;
			changed =true;
			finish();
		}
	};

}
