/*
 * Starts MainActivity either plainly or through a config link whose query an import dialog
 * confirms. Robolectric's paused main looper is stepped by hand: button and wait_for both idle it,
 * so posted UI work runs before any check. wait_for polls for up to ten seconds because the
 * session's network work runs on other threads. connect selects host "1" and builds the
 * MySessionActivity from the recorded intent. row and screen read the session's vram as text.
 */
package dk.jalvilio.tn5250i;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would: MainActivity from its start, the import link, Connect and the
 * session screen.
 */
class TestApp {

	static MainActivity start(String query) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (query != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tn5250.example/config?" + query));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Importing asks for confirmation; the positive button accepts the query's host.
		if (query != null) button(AlertDialog.BUTTON_POSITIVE);
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	static void wait_for(String what, BooleanSupplier condition) {
		// Ten seconds bounds every wait, so a lost answer fails instead of hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				// The short sleep gives background threads time to post their results.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop early and falls through to the failure.
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	// Connect from the main list: the one host connects at once and opens the session screen
	static MySessionActivity connect(MainActivity main) {
		main.onItemSelected("1");
		idle();
		// The activity is never launched for real; its intent is taken from the shadow and built
		// separately.
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MySessionActivity.class, next).setup().get();
	}

	static String row(MySessionActivity s, int y) {
		StringBuilder b = new StringBuilder();
		int line[] = s.vram.read_line(y);
		// Columns are numbered from 1; the low 16 bits hold the character and the upper bits the
		// attributes, and Math.max turns nulls and control values into blanks.
		for (int x = 1; x <= s.vram.WIDTH; x++) b.append((char) Math.max(' ', line[x] & 0xffff));
		return b.toString();
	}

	static String screen(MySessionActivity s) {
		StringBuilder b = new StringBuilder();
		for (int y = 1; y <= s.vram.HEIGHT; y++) b.append(row(s, y)).append('\n');
		return b.toString();
	}
}
