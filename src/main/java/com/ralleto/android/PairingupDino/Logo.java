/*
 * Splash screen: onCreate shows the logo layout full screen and starts a thread that sleeps
 * sleepTime (3000 ms) and posts MSG_OK to handler, which starts Main and finishes this activity.
 * running ends the thread's loop, and onDestroy stops it and drops any pending MSG_OK so Main is
 * not opened after leaving.
 */
package com.ralleto.android.PairingupDino;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class Logo extends Activity {

	Thread t;
	boolean running = true;
	
	int sleepTime = 3000;
	
	final int MSG_OK = 0x0001;

	
	Handler handler = new Handler(){
		@Override

		public void handleMessage(Message msg) {
			
			switch (msg.what){
			case MSG_OK:
				running = false;
				Intent intent = new Intent(Logo.this,Main.class);
				
				// 開始Activity 和 結束本身
				Logo.this.startActivity(intent);
				t.interrupt();
				Logo.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
		

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.logo);
		
		Runnable r = new Runnable(){
			@Override
			public void run()
			{
				// show the logo for sleepTime, then switch to Main
				while(running)
				{
					try
					{
						// An interrupt lands here as an exception; the loop exits only once
						// running is false.
						Thread.sleep(sleepTime);
						Message msg = new Message();
						msg.what = MSG_OK;
						handler.sendMessage(msg);
						
					} catch(Exception e)
					{
					e.printStackTrace();
					}
				}
				
			}
			
			
		};
		t=new Thread(r);
		t.start();
	}

	// 離開時停下計時，不再開始Main
	@Override
	protected void onDestroy() {
		running = false;
		t.interrupt();
		handler.removeMessages(MSG_OK);
		super.onDestroy();
	}

}
