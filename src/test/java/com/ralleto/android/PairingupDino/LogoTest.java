/*
 * Checks the app's start-up: the launcher intent opens Logo full screen, and after its delay Logo
 * starts Main and finishes, while pressing back first stops Logo's thread so no Main is started.
 * Logo waits on a real thread, so the test sleeps in wall-clock time and then idles the main
 * looper so that work handed to it runs.
 */
package com.ralleto.android.PairingupDino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The README's start command: the launcher's Logo, full screen, starts Main after 3 s
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

	@Test
	public void launcherLogoStartsMainAfterThreeSeconds() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralleto.android.PairingupDino");
		assertEquals(Logo.class.getName(), launch.getComponent().getClassName());
		Logo logo = Robolectric.buildActivity(Logo.class, launch).setup().get();
		assertNotEquals(0, logo.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 3.5 s leaves half a second past the 3 s delay.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());

		// Main is built from the very intent Logo sent, and its first game state is printed for
		// inspection.
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		System.out.println("Logo started Main: level " + main.gameView.level + ", board "
				+ main.gameView.getWidth() + "x" + main.gameView.getHeight() + ", " + main.gameView.time + " s");
		assertEquals(0, Main.gameState);
	}

	@Test
	public void backOnTheLogoStopsItsThreadAndStartsNoMain() throws Exception {
		ActivityController<Logo> controller = Robolectric.buildActivity(Logo.class).setup();
		Logo logo = controller.get();
		logo.onBackPressed();
		controller.pause().stop().destroy();
		// Waiting up to one second for the thread lets the check below see that it has ended
		// rather than race it.
		logo.t.join(1000);
		assertFalse(logo.t.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(logo).getNextStartedActivity());
	}

}
