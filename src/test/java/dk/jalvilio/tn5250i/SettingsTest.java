/*
 * Exercises MainActivity's menu screens with helpers shared with MainScreenTest. pick opens a
 * main-list entry by position (as used here: 0 Connect, 1 configure, 2 settings, 3 status, 4 help,
 * 5 about, 6 lock). setting taps a preference row by key, and enter fills and confirms the latest
 * dialog. Results are checked in the static myconfig fields, in stored preferences through pref,
 * and in the fragment held by the detail container. Restarting with TestApp.start(null) reloads
 * stored configuration, which is how a test proves that a change persisted.
 */
package dk.jalvilio.tn5250i;

import static dk.jalvilio.tn5250i.MainScreenTest.detail;
import static dk.jalvilio.tn5250i.MainScreenTest.export;
import static dk.jalvilio.tn5250i.MainScreenTest.message;
import static dk.jalvilio.tn5250i.MainScreenTest.menu;
import static dk.jalvilio.tn5250i.MainScreenTest.pick;
import static dk.jalvilio.tn5250i.MainScreenTest.pref;
import static dk.jalvilio.tn5250i.MainScreenTest.settle;
import static dk.jalvilio.tn5250i.MainScreenTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Host5250;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static Fragment screen(MainActivity main) {
		// The settings and key banner screens live in this container; it holds null when the lock
		// refused to open them.
		return main.getFragmentManager().findFragmentById(R.id.connect_detail_container);
	}

	// a tap on the settings row of this key
	static void setting(MainActivity main, String key) {
		PreferenceFragment s = (PreferenceFragment) screen(main);
		ListView l = s.getView().findViewById(android.R.id.list);
		// The preference's order is used as the list position, so this works only while each row's
		// order equals its place in the ListView.
		l.performItemClick(null, s.findPreference(key).getOrder(), 0);
		settle();
	}

	// types into the latest dialog's text field and presses its positive button
	static void enter(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(d).getView();
		((EditText) (v instanceof EditText ? v : v.findViewById(android.R.id.edit))).setText(text);
		TestApp.button(AlertDialog.BUTTON_POSITIVE);
	}

	static String help_url() {
		// Help dialogs load a page into the WebView with id myweb; the shadow records the URL
		// without rendering it.
		return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myweb)).getLastLoadedUrl();
	}

	@Test
	public void a_settings_change_reaches_myconfig_and_survives_a_save() {
		// the settings screen stores its defaults when it first opens: they are load_registry's
		MainActivity main = MainScreenTest.with_hosts("a.example");
		String url = export(main);
		pick(main, 2);
		// The restart reloads the stored values, so an equal export means opening settings stored
		// nothing different.
		main = TestApp.start(null);
		assertEquals(url, export(main));

		pick(main, 2);
		setting(main, "KEY2");
		setting(main, "SCROLLSPEED");
		// The third choice of the scroll speed list is the one expected to store "High".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settle();
		assertTrue(myconfig.param_key2);
		assertEquals("High", myconfig.param_scroll_speed);
		// Connect saves (save_registry) before it connects
		pick(main, 0);
		// Preferences hold the boolean as the string "true".
		assertEquals("true", pref("KEY2"));
		TestApp.start(null);
		assertTrue(myconfig.param_key2);
		assertEquals("High", myconfig.param_scroll_speed);
	}

	@Test
	public void the_key_banner_editor_toggles_reorders_and_resets_knap_a() {
		MainActivity main = TestApp.start(null);
		pick(main, 2);
		setting(main, "keybanner");
		ListView l = screen(main).getView().findViewById(R.id.ListView1);
		// A touch that starts and ends on row 0 toggles its check box instead of moving it.
		touch(l, 0, 0);
		assertFalse(((CheckBox) l.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
		// A checked entry is stored with an "x" in front; unchecking leaves "next" without it.
		assertEquals("next", pref("knap_a_0"));
		// A drag from row 0 to row 2 moves "next" behind the two arrows, giving the order shown
		// below.
		touch(l, 0, 2);
		assertEquals("[x\u2190, x\u2191, next]", Arrays.toString(Arrays.copyOf(myconfig.knap_a, 3)));
		assertEquals("\u2191 next", ((TextView) l.getChildAt(1).findViewById(R.id.txtName)).getText() + " " + pref("knap_a_2"));

		menu(main, R.id.reset_item);
		// Reset brings back default_knaps, including the "x" marks.
		assertArrayEquals(myconfig.default_knaps, myconfig.knap_a);
		assertEquals("xnext", pref("knap_a_0"));
		menu(main, R.id.help_item);
		assertEquals("file:///android_asset/helpbannerkeys.htm", help_url());
		ShadowDialog.getLatestDialog().dismiss();

		// Back from the editor returns to the settings screen, not to the main list.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals("Settingsfragment", screen(main).getClass().getSimpleName());
	}

	@Test
	public void a_drag_in_the_scrolled_key_banner_editor_lands_where_dropped_and_a_swipe_scrolls() {
		MainActivity main = TestApp.start(null);
		pick(main, 2);
		setting(main, "keybanner");
		ListView l = screen(main).getView().findViewById(R.id.ListView1);
		// After scrolling, touch takes child indices, so list positions have to be shifted by the
		// first visible position.
		l.setSelection(2);
		settle();
		// "del" (position 6) onto "↑" (position 2), the first row shown
		touch(l, 6 - l.getFirstVisiblePosition(), 2 - l.getFirstVisiblePosition());
		// "del" is inserted at position 2, and the entries from "↑" onward move down one place.
		assertEquals("[xnext, x←, xdel, x↑, x↓]", Arrays.toString(Arrays.copyOf(myconfig.knap_a, 5)));
		String order = Arrays.toString(myconfig.knap_a);
		int first = l.getFirstVisiblePosition();
		// A swipe must scroll the list without reordering, so the order captured before it is
		// compared afterwards.
		MainScreenTest.swipe(l, 5, 0, 50);
		assertTrue(l.getFirstVisiblePosition() > first);
		assertEquals(order, Arrays.toString(myconfig.knap_a));
	}

	@Test
	public void status_and_about_show_their_facts() {
		MainActivity main = TestApp.start(null);
		pick(main, 3);
		String text = ((TextView) detail(main).getView()).getText().toString();
		assertTrue(text, text.startsWith("Network: connected\nType: ") && text.contains(" 127.0.0.1\n"));
		// With no active network, the next status page takes its other branch.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pick(main, 3);
		assertTrue(((TextView) detail(main).getView()).getText().toString().startsWith("Network: not connected\nIP addresses:\n"));

		pick(main, 5);
		assertEquals("TN5250 1.0\nLite version\n", ((TextView) detail(main).getView()).getText().toString());
	}

	@Test
	public void help_shows_the_quick_guide() throws Exception {
		MainActivity main = TestApp.start(null);
		pick(main, 4);
		assertEquals("file:///android_asset/helpquick.htm", help_url());
		// The asset file itself is read to confirm that the quick guide mentions Connect.
		assertTrue(new String(main.getAssets().open("helpquick.htm").readAllBytes()).contains("Connect"));
	}

	@Test
	public void lock_refuses_configure_and_settings_until_the_right_key() {
		MainActivity main = TestApp.start(null);
		pick(main, 6);
		// Key 1234 locks the configuration; the restart shows that the lock persists.
		enter("1234");
		main = TestApp.start(null);
		pick(main, 1);
		assertEquals("The configuration is locked.", message());
		assertNull(detail(main));
		// Dismissing the locked message with the negative button leads to the key prompt filled in
		// next.
		TestApp.button(AlertDialog.BUTTON_NEGATIVE);
		enter("4321");
		assertEquals("Wrong key", message());
		pick(main, 2);
		assertEquals("The configuration is locked.", message());
		// Settings is refused too, so nothing is placed in the detail container.
		assertNull(screen(main));
		TestApp.button(AlertDialog.BUTTON_NEGATIVE);
		enter("1234");
		pick(main, 1);
		assertEquals("iplistfragment", detail(main).getClass().getSimpleName());
	}

	@Test
	public void no_licence_key_or_a_wrong_one_stays_lite() throws Exception {
		// A running host is needed because the licence text is read from the status line of a live
		// session.
		Host5250 host = new Host5250(0, false);
		host.start();
		try {
			MainActivity main = TestApp.start("ip=127.0.0.1&port=" + host.port() + "&name=Stand-in");
			assertTrue(status(TestApp.connect(main)).startsWith("LITE VERSION"));
			pick(main, 2);
			setting(main, "COMPANY");
			enter("Acme Ltd");
			setting(main, "COMPANYKEY");
			enter("x-wrong-key");
			// Both values are stored as typed; the key is not checked when it is entered.
			assertEquals("Acme Ltd x-wrong-key", myconfig.param_licensename + " " + myconfig.param_licensekey);
			assertTrue(status(TestApp.connect(main)).startsWith("LITE VERSION"));
			pick(main, 5);
			assertTrue(((TextView) detail(main).getView()).getText().toString().contains("\nLite version\n"));
		} finally {
			host.close();
		}
	}

	/**
	 * Waits for online, reads the status line, then finishes the activity so the next connect
	 * starts a fresh one.
	 */
	static String status(MySessionActivity s) {
		TestApp.wait_for("the connection", () -> s.online);
		String line = s.vt.getdisp25(true);
		s.finish();
		return line;
	}
}
