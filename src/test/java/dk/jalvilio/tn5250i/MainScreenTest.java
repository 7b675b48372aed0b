/*
 * Drives the main screen under Robolectric: its item list, the Connect and Configure host lists,
 * the options menu, dragging rows, and export and import of the configuration through a link. Each
 * helper sends one user action to the activity and then calls settle(), so posted work and
 * fragment transactions finish before the assertions run. Hosts are seeded either through the IPn
 * and NAMEn keys of the default SharedPreferences or through a query string given to
 * TestApp.start. Results are checked in the shown list rows, in the stored preference keys read
 * back with pref, and in the static myconfig fields.
 */
package dk.jalvilio.tn5250i;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dk.jalvilio.tn5250i.SettingsTest.screen;
import static dk.jalvilio.tn5250i.SettingsTest.setting;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.Host5250;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * These are the preferences where tests seed hosts and read back what the app stored.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String pref(String key) {
		// String.valueOf turns an absent key into the text "null", so a missing preference
		// compares as that string instead of throwing.
		return String.valueOf(prefs().getAll().get(key));
	}

	// a device whose stored host list holds these addresses, named host0, host1, ...
	static MainActivity with_hosts(String... ips) {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < ips.length; i++) e.putString("IP" + i, ips[i]).putString("NAME" + i, "host" + i);
		// commit, unlike apply, writes before it returns, so the activity started next reads these
		// hosts; ips[0] becomes host0 under IP0 and NAME0.
		e.commit();
		return TestApp.start(null);
	}

	static void settle() {
		// Advances the main looper's clock by 500 ms and runs every task due by then, which
		// includes delayed posts such as long-press timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static ListView list(MainActivity main) {
		// The left-hand item list is the ListFragment held in R.id.connect_list.
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.connect_list)).getListView();
	}

	// a tap on a row of the main list
	static void pick(MainActivity main, int row) {
		// performItemClick goes through the list's click listener as a real tap would, with row
		// used as both position and id.
		list(main).performItemClick(list(main).getChildAt(row), row, row);
		settle();
	}

	static void menu(MainActivity main, int id) {
		// Calls the activity's menu handler directly with a bare item that carries only the id, so
		// no menu has to be inflated or shown.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		settle();
	}

	// a finger put down on row from, held for a long press, moved to row to and lifted there
	static void touch(ListView l, int from, int to) {
		// The hold is 50 ms past the system long-press timeout, so the list has seen a long press
		// before the move or the lift.
		swipe(l, from, to, ViewConfiguration.getLongPressTimeout() + 50);
	}

	// the same after a hold of this many milliseconds
	static void swipe(ListView l, int from, int to, long hold) {
		long t = SystemClock.uptimeMillis();
		// Each point is 5 pixels below the row's top at x 10, inside the row; both rows must be
		// laid out as visible children, or getChildAt returns null.
		int y0 = l.getChildAt(from).getTop() + 5, y1 = l.getChildAt(to).getTop() + 5;
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
		// A move is sent only when the rows differ, so a same-row touch is just down and up; the
		// up always comes 50 ms after the hold ends.
		if (to != from) l.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_MOVE, 10, y1, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 50, MotionEvent.ACTION_UP, 10, y1, 0));
		settle();
	}

	static Fragment detail(MainActivity main) {
		// Whatever fragment currently fills the detail pane beside the list.
		return main.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container);
	}

	static ListView hosts(MainActivity main) {
		// Only the Connect and Configure screens have this list, so it can be used only after
		// picking row 0 or 1.
		return detail(main).getView().findViewById(R.id.ListView1);
	}

	// each row of the host list as "name address,"
	static String shown(ListView l) {
		// Each visible child gives "text1 text2,", for example "host0 a.example,host1 b.example,";
		// an empty name gives a leading space, as in " New...,".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getChildCount(); i++)
			b.append(((TextView) l.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(' ')
					.append(((TextView) l.getChildAt(i).findViewById(android.R.id.text2)).getText()).append(',');
		return b.toString();
	}

	static View dialog(MainActivity main) {
		// The host editor is the DialogFragment added under the tag "input dialog";
		// findFragmentByTag gives null when none is open.
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("input dialog")).getView();
	}

	static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	static String message() {
		// The message of the most recent AlertDialog, which is where the app's notices appear.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// Configure, then Export: the configuration URL that goes to the mail chooser
	static String export(MainActivity main) {
		// Row 1 opens Configure, whose options menu holds Export.
		pick(main, 1);
		menu(main, R.id.export_item);
		// Export starts a chooser; the mail intent sits inside it as EXTRA_INTENT, and the
		// configuration URL is that intent's EXTRA_TEXT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void main_activity_starts_and_lists_its_items() {
		ListView l = list(TestApp.start(null));
		StringBuilder b = new StringBuilder();
		// Each row of the item list is itself a TextView, so its text can be read without looking
		// for a child id.
		for (int i = 0; i < l.getChildCount(); i++) b.append(((TextView) l.getChildAt(i)).getText()).append(',');
		assertEquals("Connect,Configure,Settings,Status,Help,About,Lock/Unlock,", b.toString());
	}

	@Test
	public void each_row_opens_its_screen_alone_beside_the_list_and_stays_marked() {
		MainActivity main = TestApp.start(null);
		ViewGroup container = main.findViewById(R.id.connect_detail_container);
		// want is indexed by row number; row 4 is never picked, so its entry stays empty.
		String want[] = {"iplistfragment", "iplistfragment", "Settingsfragment", "netstatusfragment", "", "aboutfragment"};
		// Row 2 comes again at the end, to show that going back to an earlier item still replaces
		// what the pane held.
		for (int row : new int[] {0, 1, 2, 3, 5, 2}) {
			pick(main, row);
			// The Settings row is checked through SettingsTest's screen helper, the others through
			// the detail container's fragment.
			Object f = row == 2 ? screen(main) : detail(main);
			assertEquals(want[row], f.getClass().getSimpleName());
			// Exactly one child in the container shows the old screen was replaced rather than
			// stacked under the new one.
			assertEquals(1, container.getChildCount());
			assertEquals(row, list(main).getCheckedItemPosition());
		}
		// Settings' way to the key banner editor, then Status: the editor must not stay behind
		setting(main, "keybanner");
		assertEquals("keybannerfragment", screen(main).getClass().getSimpleName());
		pick(main, 3);
		assertEquals(1, container.getChildCount());
		assertEquals("netstatusfragment", detail(main).getClass().getSimpleName());

		// the single-pane path shows the chosen item in phoneActivity, without the list
		phoneActivity phone = Robolectric.buildActivity(phoneActivity.class, new Intent().putExtra("item_id", "9")).setup().get();
		settle();
		assertEquals("aboutfragment", phone.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container).getClass().getSimpleName());
		// The list fragment still exists in phoneActivity; its onCreate only hides it.
		assertTrue(phone.getSupportFragmentManager().findFragmentById(R.id.connect_list).isHidden());
	}

	@Test
	public void connect_a_tap_or_the_one_host_starts_the_session_and_new_only_tells() throws Exception {
		MainActivity main = TestApp.start(null);
		// With nothing stored, Connect lists only the New... row, and tapping it starts no session
		// but shows the missing-address alert.
		pick(main, 0);
		assertEquals(" New...,", shown(hosts(main)));
		touch(hosts(main), 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("An IP address has not been defined for this configuration. Use menu - configure.", message());

		// A local Host5250 serves the session; the finally block closes it even when an assertion
		// fails.
		Host5250 host = new Host5250(0, false);
		host.start();
		try {
			main = TestApp.start("ip=127.0.0.1&port=" + host.port() + "&name=Stand-in");
			pick(main, 0);
			// With exactly one host, Connect starts the session at once and lists no rows.
			assertEquals(0, hosts(main).getCount());
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(MySessionActivity.class.getName(), next.getComponent().getClassName());
			MySessionActivity s = Robolectric.buildActivity(MySessionActivity.class, next).setup().get();
			// tnsession answers the terminal type query with IBM-3179-2 when size27x132 is off,
			// and that name must appear on row 3 of the host's screen.
			TestApp.wait_for("the host's screen", () -> TestApp.row(s, 3).startsWith(" Terminal: IBM-3179-2"));
			s.finish();
		} finally {
			host.close();
		}

		// With two hosts, a tap on row 1 starts the session, and its index 1 is stored under
		// SESSION.
		main = with_hosts("a.example", "b.example");
		pick(main, 0);
		touch(hosts(main), 1, 1);
		assertEquals(MySessionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", pref("SESSION"));
	}

	@Test
	public void configure_edits_and_adds_hosts_through_the_dialog() {
		MainActivity main = TestApp.start(null);
		pick(main, 1);
		// On an empty list, the tap on row 0 (New...) opens the editor for slot 0.
		touch(hosts(main), 0, 0);
		View d = dialog(main);
		type(d, R.id.name, "Stand-in");
		type(d, R.id.ip, "a.example");
		type(d, R.id.port, "2323");
		type(d, R.id.devicename, "DSP01");
		type(d, R.id.user, "QUSER");
		type(d, R.id.password, "secret");
		for (int id : new int[] {R.id.ssl, R.id.size27x132, R.id.keepalive, R.id.autologin})
			((CheckBox) d.findViewById(id)).setChecked(true);
		((Spinner) d.findViewById(R.id.codepage)).setSelection(9);
		d.findViewById(R.id.ok).performClick();
		settle();
		assertEquals("Stand-in a.example,", shown(hosts(main)));
		// Each typed or checked field must be stored under its own key with index 0.
		assertEquals("Stand-in a.example 2323 DSP01 QUSER secret true true true true 870", pref("NAME0") + " " + pref("IP0") + " "
				+ pref("PORT0") + " " + pref("DEVICE0") + " " + pref("USER0") + " " + pref("PASSWORD0") + " " + pref("SSL0") + " "
				+ pref("SIZE0") + " " + pref("ALIVE0") + " " + pref("AUTO0") + " " + pref("CODEPAGE0"));

		menu(main, R.id.add_item);
		d = dialog(main);
		// A new host's dialog starts with port 23.
		assertEquals("23", ((EditText) d.findViewById(R.id.port)).getText().toString());
		type(d, R.id.name, "B");
		type(d, R.id.ip, "b.example");
		d.findViewById(R.id.ok).performClick();
		settle();
		assertEquals("Stand-in a.example,B b.example,", shown(hosts(main)));

		// Cancel changes nothing
		touch(hosts(main), 1, 1);
		d = dialog(main);
		assertEquals("b.example", ((EditText) d.findViewById(R.id.ip)).getText().toString());
		type(d, R.id.ip, "c.example");
		d.findViewById(R.id.cancel).performClick();
		settle();
		assertEquals("Stand-in a.example,B b.example,", shown(hosts(main)));
		// Cancel must leave both the list and hostary in memory unchanged.
		assertEquals("b.example", myconfig.hostary[1].ip);
	}

	@Test
	public void an_emptied_address_removes_that_host_and_keeps_the_next() {
		MainActivity main = with_hosts("a.example", "b.example");
		pick(main, 1);
		touch(hosts(main), 0, 0);
		// Clearing the address and pressing OK drops host0, and host1 moves up with its name, so
		// it is shown first.
		type(dialog(main), R.id.ip, "");
		dialog(main).findViewById(R.id.ok).performClick();
		settle();
		assertEquals("host1 b.example,", shown(hosts(main)));
		// Connect: the one host left connects at once
		pick(main, 0);
		assertEquals(MySessionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// param_my_session indexes the host that the started session uses.
		assertEquals("b.example", myconfig.hostary[myconfig.param_my_session].ip);
	}

	@Test
	public void the_options_menu_sorts_deletes_all_and_helps() {
		MainActivity main = with_hosts("b.example", "127.0.0.1", "1and1.example", "a.example");
		pick(main, 1);
		RoboMenu options = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
		// Configure's options menu has five items.
		assertEquals(5, options.size());
		menu(main, R.id.sort_item);
		assertEquals("host1 127.0.0.1,host2 1and1.example,host3 a.example,host0 b.example,", shown(hosts(main)));
		// The sorted order is written back to the preferences, so IP0 now holds the first sorted
		// address and IP3 the last.
		assertEquals("127.0.0.1 b.example", pref("IP0") + " " + pref("IP3"));

		menu(main, R.id.deleteall_item);
		// Delete all asks first, and the neutral button is the one that goes ahead.
		TestApp.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(" New...,", shown(hosts(main)));
		// After the delete, IP0 holds an empty string rather than losing the key.
		assertEquals("", pref("IP0"));
		menu(main, R.id.help_item);
		assertEquals("file:///android_asset/helpconfig.htm", SettingsTest.help_url());
	}

	@Test
	public void a_row_dragged_onto_another_moves_there_and_a_tap_stays_a_click() {
		MainActivity main = with_hosts("a.example", "b.example", "c.example");
		pick(main, 1);
		// A long press on row 0 dragged onto row 2 moves host0 to the end and shifts the others
		// up; a drag opens no editor.
		touch(hosts(main), 0, 2);
		assertEquals("host1 b.example,host2 c.example,host0 a.example,", shown(hosts(main)));
		assertEquals("a.example", pref("IP2"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("input dialog"));
		// Dragging the last row back onto row 0 restores the first order.
		touch(hosts(main), 2, 0);
		assertEquals("host0 a.example,host1 b.example,host2 c.example,", shown(hosts(main)));

		// A long hold with no movement still counts as a tap and opens the editor for that row.
		touch(hosts(main), 1, 1);
		assertEquals("b.example", ((EditText) dialog(main).findViewById(R.id.ip)).getText().toString());
	}

	@Test
	public void export_then_import_on_another_device_gives_back_the_configuration() {
		// These key and menu entries are set before start, to check that export carries them as
		// well.
		prefs().edit().putString("knap_a_0", "next").putString("knap_b_1", "F2").putString("menu_a_2", "Zoom").commit();
		MainActivity a = TestApp.start("ip=127.0.0.1&port=2323&name=Stand-in&devicename=DSP01&user=QUSER&ssl=1&codepage=277");
		// The copies keep these values even if later loads change the static arrays in place.
		String knap_a[] = myconfig.knap_a.clone(), knap_b[] = myconfig.knap_b.clone(), menu_a[] = myconfig.menu_a.clone();
		String url = export(a);

		// the other device has its own settings until it takes the link
		prefs().edit().clear().putBoolean("CONFIRMEXIT", false).putString("SCROLLSPEED", "Low").commit();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
		// The link first asks before loading; the negative button declines, so host 0 stays empty
		// and the scroll speed stays Low.
		TestApp.button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(" Low", myconfig.hostary[0].ip + " " + myconfig.param_scroll_speed);
		// Starting with the link's query part loads the configuration without asking.
		MainActivity b = TestApp.start(url.substring(url.indexOf('?') + 1));
		assertEquals("Configuration has been loaded", message());
		assertArrayEquals(knap_a, myconfig.knap_a);
		assertArrayEquals(knap_b, myconfig.knap_b);
		assertArrayEquals(menu_a, myconfig.menu_a);
		pick(b, 2);
		// CONFIRMEXIT was false on this device, so a checked box means the imported settings
		// replaced it.
		assertTrue(((CheckBoxPreference) ((Settingsfragment) screen(b)).findPreference("CONFIRMEXIT")).isChecked());

		// A fresh export on the importing device gives back the same URL, so the round trip lost
		// nothing.
		assertEquals(url, export(TestApp.start(null)));
	}

	@Test
	public void the_store_keeps_hosts_packed_and_the_list_helpers_toggle_and_reset() {
		MainActivity main = TestApp.start(null);
		// With no hosts, the advanced list holds only New....
		assertArrayEquals(new String[] {"New..."}, myconfig.load_iplist_advanced());
		myconfig.hostary[0].ip = "";
		myconfig.hostary[1].ip = "a.example";
		myconfig.hostary[1].port = "2323";
		myconfig.hostary[1].use_ssl = true;
		myconfig.hostary[1].codepage = 870;
		myconfig.hostary[3].ip = "b.example";
		// Slots 0 and 2 have no address, so saving and reloading packs the hosts: a.example moves
		// to slot 0 with port 2323, SSL and codepage 870, and b.example to slot 1 with port 23 and
		// SSL off.
		myconfig.save_registry(main);
		myconfig.load_registry(main, true);
		assertArrayEquals(new String[] {"a.example", "b.example"}, myconfig.load_iplist_advanced());
		myconfig.host_list h = myconfig.hostary[0];
		assertEquals("2323 true 870 23 false", h.port + " " + h.use_ssl + " " + h.codepage + " " + myconfig.hostary[1].port + " " + myconfig.hostary[1].use_ssl);

		// the key and menu lists: a leading "x" switches an entry on; the empty end slot is not listed
		assertEquals(46, myconfig.get_knap_a_list().length);
		// Passing false strips the leading x that switches an entry on.
		myconfig.change_knap_a(1, false);
		myconfig.change_knap_b(0, false);
		myconfig.change_menu(2, false);
		assertEquals("\u2190 F1 Zoom", myconfig.knap_a[1] + " " + myconfig.knap_b[0] + " " + myconfig.menu_a[2]);
		myconfig.change_knap_a(1, true);
		// Switching the same entry on twice adds the x only once.
		myconfig.change_knap_a(1, true);
		myconfig.change_menu(2, true);
		assertEquals("x\u2190 xZoom", myconfig.knap_a[1] + " " + myconfig.menu_a[2]);
		myconfig.reset_knaps_b();
		myconfig.reset_menus();
		// Both resets put back exactly the default arrays.
		assertArrayEquals(myconfig.default_knaps_b, myconfig.knap_b);
		assertArrayEquals(myconfig.default_menu, myconfig.menu_a);
		assertEquals(14, myconfig.get_menu_a_list().length);
	}
}
