/*
 * Opens a real session against a local Host5250 in each test and checks the session screen's menu
 * items, banner buttons, touches, clipboard, printing and settings given in the configuration
 * query. open starts the host, connects through TestApp and waits for "Input:" on the first
 * screen, and stop closes the host after every test. Replies from the app are read from
 * host.received, one text per record with aid, cursor row and column, and field values.
 * wait_answer polls until enough records have arrived and vt.x_wait is false.
 */
package dk.jalvilio.tn5250i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Host5250;

/**
 * The session menu, key banners, touch and clipboard, and a setting's effect, on a
 * session connected to the 5250 host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionControlsTest {
	/**
	 * Set by open and closed by stop, so no test leaves a host running.
	 */
	private Host5250 host;

	/**
	 * Robolectric publishes no print service: PrintManager.print only logs "Feature
	 * android.software.print not available". This keeps the adapter that the app hands it.
	 */
	@Implements(PrintManager.class)
	public static class PrintShadow {
		/**
		 * Static, so the test can read the adapter after the menu handler has returned.
		 */
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) {
			adapter = a;
			// No print job is returned; the test drives the adapter itself.
			return null;
		}
	}

	@After
	public void stop() {
		// A test that fails before open leaves host null.
		if (host != null) host.close();
	}

	private MySessionActivity open(String more) throws Exception {
		host = new Host5250(0, false);
		host.start();
		// more is added to the query, so settings such as &fixedfont=1 go in with the host's
		// address and port.
		MySessionActivity s = TestApp.connect(TestApp.start("ip=127.0.0.1&port=" + host.port() + "&name=t" + more));
		TestApp.wait_for("the first screen", () -> TestApp.screen(s).contains("Input:"));
		return s;
	}

	private static List<String> menu_titles(MySessionActivity s) {
		// Titles of the options menu that Robolectric holds for the activity, in menu order.
		Menu m = shadowOf(s).getOptionsMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < m.size(); i++) titles.add(m.getItem(i).getTitle().toString());
		return titles;
	}

	private static void menu(MySessionActivity s, String title) {
		Menu m = shadowOf(s).getOptionsMenu();
		// Picks the item by its title and goes through onOptionsItemSelected, then TestApp.idle
		// lets the result run.
		s.onOptionsItemSelected(m.getItem(menu_titles(s).indexOf(title)));
		TestApp.idle();
	}

	private static Button button(View v, String text) {
		// Depth-first search of the view tree for the first Button with exactly this text; null
		// when there is none, which the orientation test relies on.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	// a touch on a cell, with the picture at zoom 1 and not scrolled
	private static void touch(MySessionActivity s, int action, int col, int row) {
		// Zoom 1 and zero offsets make view pixels map straight to cells.
		s.terminal.zoom_factor = 1;
		s.terminal.x_offset = 0;
		s.terminal.y_offset = 0;
		long t = SystemClock.uptimeMillis();
		// Column c, row r lands at ((c-1)*charWidth+2, (r-1)*charHeight+2), 2 pixels inside the
		// cell; with a charWidth of 10, column 14 would be x 132.
		s.terminal.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (col - 1) * s.vt.charWidth + 2, (row - 1) * s.vt.charHeight + 2, 0));
	}

	// a tap, a second after the last one
	static void tap(MySessionActivity s, int col, int row) {
		// Advancing the clock a second first keeps this tap from joining the previous one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(s, MotionEvent.ACTION_DOWN, col, row);
		touch(s, MotionEvent.ACTION_UP, col, row);
	}

	private void wait_answer(MySessionActivity s, int n) {
		// Polls until n records have arrived and the terminal is no longer waiting.
		TestApp.wait_for("the answer", () -> host.received.size() >= n && !s.vt.x_wait);
	}

	@Test
	public void menu_keyboard_and_disconnect() throws Exception {
		// menu_2=Zoom puts Zoom in menu slot 2 without the leading x that switches it on, so it
		// must not be listed.
		MySessionActivity s = open("&menu_2=Zoom");
		List<String> titles = menu_titles(s);
		assertEquals("ABC", titles.get(0));
		assertFalse(titles.contains("Zoom"));
		// The session menu has 13 visible items.
		assertEquals(13, titles.size());
		InputMethodManager imm = (InputMethodManager) s.getSystemService(Context.INPUT_METHOD_SERVICE);
		menu(s, "ABC");
		// ABC shows the soft keyboard.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		int toasts = ShadowToast.shownToastCount();
		menu(s, "Disconnect");
		assertTrue(s.isFinishing());
		// st is the connection thread; it ends once Disconnect closes the socket.
		TestApp.wait_for("the connection to end", () -> !s.st.isAlive());
		TestApp.idle();
		// close() set tnsession's closed flag, so run posted on_disconnected with a null reason,
		// and online is false.
		assertFalse(s.online);
		// the app's own close is no failure to report
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void a_fixed_font_size_applies_as_the_session_opens() throws Exception {
		MySessionActivity s = open("&fixedfont=1&fontsize=6");
		// fixedfont with fontsize 6 gives a zoom factor of 0.6.
		assertEquals(0.6f, s.terminal.zoom_factor, 0.001f);
	}

	@Test
	@Config(shadows = PrintShadow.class)
	public void print_screen_lays_out_one_page() throws Exception {
		MySessionActivity s = open("");
		// Cleared first, so an adapter left from another test cannot pass the check.
		PrintShadow.adapter = null;
		menu(s, "Print screen");
		assertTrue(PrintShadow.adapter instanceof MyPrintDocumentAdapter);
		// onWrite cannot run here: Robolectric's PdfDocument has no native document ("document is closed!")
		PrintDocumentInfo info[] = new PrintDocumentInfo[1];
		// Lays out for A4 at 300 dpi with no margins; the callback keeps the document info so the
		// page count can be checked.
		PrintShadow.adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(),
				new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
					public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
						info[0] = i;
					}
				}, new Bundle());
		assertEquals(1, info[0].getPageCount());
	}

	@Test
	public void paste_and_barcode_type_into_fields() throws Exception {
		MySessionActivity s = open("&zxing=1&barcodeenter=1");
		ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
		// Each line of the clip fills a field in turn, as the record below shows zz and 42;
		// paste_flag must be false again afterwards.
		cm.setPrimaryClip(ClipData.newPlainText("t", "zz\n42\n"));
		menu(s, "Paste");
		assertFalse(s.paste_flag);
		assertTrue(TestApp.row(s, 6).contains("Input:    zz "));
		// the scanner's result goes to the number field and Enter sends all three
		menu(s, "Barcode scanner");
		Intent scan = shadowOf(s).getNextStartedActivity();
		// The barcode item starts the scanner through its SCAN intent action.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// RESULT_OK with SCAN_RESULT 987 fills the number field; with barcodeenter=1 the app then
		// sends Enter (aid F1) with all three fields.
		shadowOf(s).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "987"));
		wait_answer(s, 1);
		assertEquals("aid=F1 row=10 col=15 flags=00 fields=[zz, 42, 987]", host.received.get(0));
	}

	@Test
	public void banner_keys() throws Exception {
		MySessionActivity s = open("");
		// The key banner is on by default.
		assertTrue(s.bund_active);
		button(s.getWindow().getDecorView(), "\u2192").performClick();
		// The arrow button moves the cursor to column 13, and F5 then sends aid 35 with the cursor
		// at row 6, column 13 and no changed fields.
		assertEquals(13, s.vt.cursor_x);
		button(s.getWindow().getDecorView(), "F5").performClick();
		wait_answer(s, 1);
		assertEquals("aid=35 row=6 col=13 flags=00 fields=[]", host.received.get(0));
	}

	@Test
	public void banner_follows_orientation() throws Exception {
		// portraitkeys=0 keeps the banner out of portrait, and F5 appears only after a change to
		// landscape.
		MySessionActivity s = open("&portraitkeys=0");
		assertFalse(s.is_landscape);
		assertNull(button(s.getWindow().getDecorView(), "F5"));
		Configuration c = new Configuration(s.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		s.onConfigurationChanged(c);
		assertNotNull(button(s.getWindow().getDecorView(), "F5"));
	}

	@Test
	public void hotspot_taps() throws Exception {
		MySessionActivity s = open("");
		// A tap on an ordinary cell only moves the cursor to it.
		tap(s, 14, 6);
		assertEquals(14, s.vt.cursor_x);
		// www.example.com at 22,60 opens a browser, F3=Exit at 22,2 sends F3
		tap(s, 64, 22);
		Intent browser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com", browser.getDataString());
		tap(s, 3, 22);
		// After F3 the session goes offline, so the test waits for that; the record carries the
		// cursor the earlier tap left at column 14.
		TestApp.wait_for("F3", () -> !s.online);
		assertEquals("aid=33 row=6 col=14 flags=00 fields=[]", host.received.get(0));
	}

	@Test
	public void selection_copied_to_clipboard() throws Exception {
		MySessionActivity s = open("");
		menu(s, "Select");
		assertTrue(s.mouse_active);
		// Dragging from column 2, row 3 to column 8, row 6 marks cells with MOUSE_REVERSE up to
		// and including the end cell; column 9 of row 6 stays unmarked.
		touch(s, MotionEvent.ACTION_DOWN, 2, 3);
		touch(s, MotionEvent.ACTION_MOVE, 8, 6);
		touch(s, MotionEvent.ACTION_UP, 8, 6);
		int reverse = s.terminal.MOUSE_REVERSE;
		assertEquals(reverse, s.vram.read(3, 2) & reverse);
		assertEquals(reverse, s.vram.read(6, 8) & reverse);
		assertEquals(0, s.vram.read(6, 9) & reverse);
		menu(s, "Select");
		ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
		// Turning Select off copies the block of rows 3 to 6, columns 2 to 8, seven characters a
		// line joined with newlines, and clears the marks.
		assertEquals("Termina\n       \n       \nInput: ", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(s.mouse_active);
		assertEquals(0, s.vram.read(3, 2) & reverse);
	}

	@Test
	public void volume_key_setting() throws Exception {
		MySessionActivity s = open("&soundup=Enter");
		// volume up set to Enter, volume down left at Page down
		s.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		wait_answer(s, 1);
		// Volume up sends Enter, whose aid is F1, and volume down sends Page down, whose aid is
		// F5.
		assertTrue(host.received.get(0).startsWith("aid=F1"));
		s.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		wait_answer(s, 2);
		assertTrue(host.received.get(1).startsWith("aid=F5"));
	}
}
