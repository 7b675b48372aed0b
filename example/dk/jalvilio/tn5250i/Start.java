package dk.jalvilio.tn5250i;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Host5250;

/**
 * The example start: the app under Robolectric, with the 5250 host stand-in on a free loopback
 * port. It imports a configuration for that host, answers Yes, selects Connect and prints the
 * session's screen (its rows and the status line) each time it changes. Each line of standard
 * input then goes to the session as key events: F1 to F24 that function key, any other line its
 * characters and Enter. It stops when the input ends.
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {

		@Test
		public void run() throws Exception {
			Host5250 host = new Host5250(0, false);
			host.start();
			MainActivity main = TestApp.start("ip=127.0.0.1&port=" + host.port() + "&name=Stand-in");
			final MySessionActivity s = TestApp.connect(main);

			final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
			Thread reader = new Thread() {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
						for (String line; (line = in.readLine()) != null; ) lines.add(line);
					} catch (Exception ex) {
					}
					lines.add("\0");
				}
			};
			reader.setDaemon(true);
			reader.start();

			TestApp.wait_for("the first screen", () -> s.vt.keyboard_open || !s.st.isAlive());
			for (String line = null; !"\0".equals(line); line = lines.poll(100, TimeUnit.MILLISECONDS)) {
				if (line != null) type(s, line);
				print_changes(s, line == null ? 0 : 3000);
			}
			host.close();
		}

		private String shown = "";

		// prints the screen each time it changes, until it has been still for half a second
		private void print_changes(MySessionActivity s, long wait) throws InterruptedException {
			long start = System.currentTimeMillis();
			long still = start;
			while (System.currentTimeMillis() - still < 500 && System.currentTimeMillis() - start < wait + 500) {
				TestApp.idle();
				String screen = TestApp.screen(s) + s.vt.getdisp25(s.online);
				if (!screen.equals(shown)) {
					System.out.println(screen + "\n");
					shown = screen;
					still = System.currentTimeMillis();
				}
				Thread.sleep(20);
			}
		}

		private void type(MySessionActivity s, String line) {
			if (line.matches("F([1-9]|1[0-9]|2[0-4])")) {
				int n = Integer.parseInt(line.substring(1));
				key(s, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1 + (n - 1) % 12, 0,
						n > 12 ? KeyEvent.META_SHIFT_ON : 0));
				return;
			}
			KeyEvent events[] = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray());
			if (events != null) for (KeyEvent e : events) key(s, e);
			key(s, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}

		private void key(MySessionActivity s, KeyEvent e) {
			long now = SystemClock.uptimeMillis();
			s.dispatchKeyEvent(KeyEvent.changeTimeRepeat(e, now, 0));
			TestApp.idle();
		}
	}
}
