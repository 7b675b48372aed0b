/*
 * Runs one terminal session for the host entry chosen by myconfig.param_my_session. onCreate
 * builds the video memory, terminal and view, starts the connection and a half-second blink timer.
 * on_connected, on_record for each incoming block and on_disconnected then update state and
 * redraw. Every input path (hardware keys, banner buttons, menu entries, pasted, scanned or spoken
 * text) ends in tnvt calls, then send_response, which sends whatever tnvt has queued, and a
 * redraw. A rectangle selection mode marks cells through load_mouse_area and copies their text to
 * the clipboard when it stops.
 */
package dk.jalvilio.tn5250i;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.socketmobile.capture.android.Capture;

import java.util.ArrayList;

/**
 * The session screen: joins the video memory (tnvid), the 5250 terminal (tnvt), its picture
 * (DotView) and the telnet connection (tnsession) to hostary[param_my_session]. tnvt and the
 * video memory are touched on the main thread only.
 */
public class MySessionActivity extends Activity {

	public DotView terminal;
	public tnsession st;
	public tnvid vram;
	public tnvt vt;

	/**
	 * True from on_connected until on_disconnected; the blink timer toggles blink and cursor only
	 * while it is set.
	 */
	public boolean online = false;
	public boolean disp25 = false;
	/**
	 * True only while type_text's loop runs.
	 */
	public boolean paste_flag = false;
	public boolean mouse_active = false;
	public boolean is_landscape = false;
	public boolean bund_active = false;
	public boolean blink_mode = false;
	public boolean cursor_on = true;

	private myconfig.host_list host;
	/**
	 * Keeps on_record from sending the login a second time once it has been sent.
	 */
	private boolean autologin_done = false;
	private LinearLayout bund_a, bund_b;
	private HorizontalScrollView bund_a_scroll, bund_b_scroll;
	// the selected rectangle's first and current cell, 0 when none
	private int mouse_x1, mouse_y1, mouse_x2, mouse_y2;
	/**
	 * Posts to the main looper, so blink runs on the same thread as the rest of the screen code.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ToneGenerator tone;
	private WifiManager.WifiLock wifilock;

	/**
	 * Request codes that onActivityResult uses to tell a scan result from a speech result.
	 */
	private static final int REQ_SCAN = 1;
	private static final int REQ_VOICE = 2;

	// key banner labels and the tnvt key codes they send
	private static final String banner_names[] = {"next", "prev", "ins", "del", "pgup", "pgdn", "enter", "f+", "f-",
			"attn", "sysreq", "print", "help", "clear", "erase", "reset", "dup"};
	/**
	 * banner_codes[i] belongs to banner_names[i]; both arrays must keep the same length and order,
	 * since do_banner_key takes a name's position and reads the code at that position.
	 */
	private static final int banner_codes[] = {3, 4, 2, 8, 49, 50, 46, 17, 16, 18, 20, 19, 21, 47, 6, 15, 7};

	// blinking cells and the cursor while connected; the status line when it changed
	private final Runnable blink = new Runnable() {
		// Reposts itself every 500 ms until onDestroy removes it; offline it still redraws when
		// disp25 is set, but without toggling, so blink and cursor keep the phase they had at
		// disconnect.
		public void run() {
			if (online) {
				blink_mode = !blink_mode;
				cursor_on = !cursor_on;
				terminal.rewrite_screen();
			} else if (disp25) {
				terminal.rewrite_screen();
			}
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entry is read once and kept for the code page, auto-login and the connection; a
		// param_my_session outside hostary's bounds throws here.
		host = myconfig.hostary[myconfig.param_my_session];
		is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (myconfig.param_screenon) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		set_fullscreen();

		vram = new tnvid();
		vt = new tnvt();
		// The view is made before vt.init, and init is given the same video memory that the view
		// draws from.
		terminal = new DotView(this, vram, vt, this);
		vt.init(this, vram);
		// init leaves the zoom alone with a fixed font; the session starts at its size
		terminal.change_fixed_zoom();
		vt.load_ebcdic_language(host.codepage);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		terminal.setFocusable(true);
		terminal.setFocusableInTouchMode(true);
		// Height 0 with weight 1 lets the terminal take all the height that the two banner rows
		// leave.
		root.addView(terminal, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		bund_a = new LinearLayout(this);
		bund_b = new LinearLayout(this);
		bund_a_scroll = new HorizontalScrollView(this);
		bund_b_scroll = new HorizontalScrollView(this);
		bund_a_scroll.addView(bund_a);
		bund_b_scroll.addView(bund_b);
		root.addView(bund_a_scroll);
		root.addView(bund_b_scroll);
		setContentView(root);
		terminal.requestFocus();

		// Banners show in landscape, or in portrait when param_portrait_keys is set; reset_bund
		// needs bund_a, bund_b and their scroll views built above.
		bund_active = is_landscape || myconfig.param_portrait_keys;
		reset_bund();

		// on_connected and on_record use terminal and vt, so both are built before the connection
		// starts.
		st = new tnsession(this, host);
		st.start();
		handler.postDelayed(blink, 500);
	}

	void on_connected() {
		online = true;
		// The wifi lock is taken only when param_wifilock is set; on_disconnected releases it if
		// it is still held.
		if (myconfig.param_wifilock) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "tn5250");
			wifilock.acquire();
		}
		terminal.rewrite_screen();
	}

	void on_record(String data, boolean record) {
		// record true passes the data through write_5250, false through write; in both cases any
		// reply tnvt produces is sent before the redraw.
		if (record)
			vt.write_5250(data);
		else
			vt.write(data);
		send_response();
		// auto-login once a connection, on the first screen with an input field
		if (host.enable_auto_login && !autologin_done && vt.keyboard_open && vt.get_field_pos() > 0) {
			// Set before autologin runs, so a later screen that also has an input field cannot
			// start a second login.
			autologin_done = true;
			vt.autologin(host.user, host.password);
			send_response();
		}
		terminal.rewrite_screen();
	}

	void on_disconnected(String why) {
		online = false;
		if (wifilock != null && wifilock.isHeld()) wifilock.release();
		// A null reason means a quiet disconnect, with no toast.
		if (why != null) do_a_toast(why, 0, 0);
		terminal.rewrite_screen();
	}

	private void send_response() {
		byte data[] = vt.read();
		// An empty array means tnvt has nothing to send, and nothing goes to the connection.
		if (data.length > 0) st.send(data);
	}

	private void disconnect() {
		st.close();
	}

	@Override
	protected void onDestroy() {
		// The timer is removed first, so no blink redraw is posted after the connection has been
		// closed.
		handler.removeCallbacks(blink);
		disconnect();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app, for example with Home, closes the connection unless param_backgroundrun
		// lets it keep running.
		if (!myconfig.param_backgroundrun) disconnect();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		is_landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		bund_active = is_landscape || myconfig.param_portrait_keys;
		reset_bund();
		terminal.rewrite_screen();
	}

	@Override
	public void onBackPressed() {
		// With param_confirmexit off, Back closes at once; with it on, a Yes/No dialog asks first
		// and No keeps the session open.
		if (!myconfig.param_confirmexit) {
			disconnect();
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("Warning")
				.setMessage("Do you want to disconnect?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						disconnect();
						finish();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}

	public void mybell() {
		// The generator is made on the first bell and reused for later ones, at volume 80 of
		// ToneGenerator's 0 to 100 range.
		if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}

	public void do_a_toast(String str, int x, int y) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		// x and y offset the toast from the top-left corner; the calls in this class pass 0, 0.
		toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		toast.show();
	}

	public void do_function_key(int key, String name) {
		// before EOR mode no record opens the keyboard; Enter then answers with its line end
		if (key == vt.KEY_ENTER && !st.eor_mode) vt.keyboard_open = true;
		vt.keypress_5250(key, name);
		send_response();
		terminal.rewrite_screen();
	}

	/**
	 * Moves the cursor to the 0-based cell x, y, when it is on the screen.
	 */
	public void set_cursor(int x, int y, boolean double_click) {
		int old_x = vt.cursor_x;
		int old_y = vt.cursor_y;
		// do_goto takes 1-based cells, hence the + 1; when it returns false the old cursor
		// position is set again. The left arrow at cursor_x 1, for example, calls set_cursor(-1,
		// ...), so do_goto is asked for column 0.
		if (!vt.do_goto(x + 1, y + 1)) vt.do_goto(old_x, old_y);
		terminal.rewrite_screen();
	}

	private void type_char(int ch) {
		// Before EOR mode each character goes straight to the host as a single byte, with no local
		// editing; in EOR mode tnvt edits the field and send_response passes on any reply.
		if (!st.eor_mode) {
			st.send(new byte[] {(byte) ch});
			return;
		}
		vt.do_local_edit(ch, false);
		send_response();
	}

	/**
	 * Types a text into the fields, a line break as New line, and redraws once.
	 */
	private void type_text(String text) {
		// Characters below space other than line feed are dropped, so a "\r\n" line end types just
		// one New line.
		paste_flag = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n')
				vt.keypress_5250(vt.KEY_NEWLINE, "");
			else if (c >= ' ')
				type_char(c);
		}
		paste_flag = false;
		// The view is reloaded once after the whole text, not after each character.
		vt.update_vram();
		terminal.reload_screen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String function = null;
		// Volume, D-pad center, camera and search keys take their action from settings; the cases
		// that return act on the key directly.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			function = myconfig.param_sound_up;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			function = myconfig.param_sound_down;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			function = myconfig.param_track_click;
			break;
		case KeyEvent.KEYCODE_CAMERA:
			function = myconfig.param_camera_click;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			function = myconfig.param_search_click;
			break;
		case KeyEvent.KEYCODE_ENTER:
			do_function_key(vt.KEY_ENTER, "Enter");
			return true;
		case KeyEvent.KEYCODE_TAB:
			// Tab is edited locally as code 9, with Shift+Tab passing true; nothing is sent to the
			// host here.
			vt.do_local_edit(9, event.isShiftPressed());
			terminal.rewrite_screen();
			return true;
		case KeyEvent.KEYCODE_DEL:
			// Backspace goes through type_char as code 8, so before EOR mode it is sent to the
			// host as a byte.
			type_char(8);
			terminal.rewrite_screen();
			return true;
		case KeyEvent.KEYCODE_PAGE_UP:
			do_function_key(vt.KEY_PGUP, "PgUp");
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			do_function_key(vt.KEY_PGDN, "PgDn");
			return true;
		}
		// A configured name other than the four below still consumes the key and does nothing; an
		// unset (null) setting falls through, so volume keys then reach the system as usual.
		if (function != null) {
			if (function.equals("Enter")) do_function_key(vt.KEY_ENTER, "Enter");
			if (function.equals("Next field")) do_function_key(vt.KEY_NEXT, "Next");
			if (function.equals("Page up")) do_function_key(vt.KEY_PGUP, "PgUp");
			if (function.equals("Page down")) do_function_key(vt.KEY_PGDN, "PgDn");
			return true;
		}
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
			// Shift adds 12, so Shift+F3 gives n = 15, code KEY_F1 + 14 and the name F15.
			int n = keyCode - KeyEvent.KEYCODE_F1 + 1 + (event.isShiftPressed() ? 12 : 0);
			do_function_key(vt.KEY_F1 - 1 + n, "F" + n);
			return true;
		}
		// Only printable characters are typed; a result below space, including 0 for keys with no
		// character, goes to the system.
		int ch = event.getUnicodeChar();
		if (ch >= ' ') {
			type_char(ch);
			terminal.rewrite_screen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// the switched-on entries of menu_a, without their leading "x"
		for (String entry : myconfig.menu_a) {
			if (entry != null && entry.startsWith("x")) menu.add(entry.substring(1));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items carry no ids, so the title text is what do_menu switches on, and it must
		// match one of the case labels exactly.
		do_menu(item.getTitle().toString());
		return true;
	}

	public void rightclick_menu() {
		openOptionsMenu();
	}

	void do_menu(String name) {
		switch (name) {
		case "ABC":
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
		case "Keys":
			bund_active = !bund_active;
			reset_bund();
			break;
		case "Zoom":
			// the whole screen again; check_zoom fits it to the view
			terminal.zoom_factor = 8f;
			terminal.rewrite_screen();
			break;
		case "Select":
			if (mouse_active)
				stop_clipboard_mode();
			else
				start_clipboard_mode(true);
			break;
		case "Paste":
			ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			// Only the clipboard's first item is pasted, turned into text with coerceToText.
			if (clip != null && clip.getItemCount() > 0) type_text(clip.getItemAt(0).coerceToText(this).toString());
			break;
		case "Lock":
			// The lock flag is flipped and saved at once, so it outlasts the session.
			myconfig.param_super_lock = !myconfig.param_super_lock;
			myconfig.save_registry(this);
			break;
		case "Next":
			do_function_key(vt.KEY_NEXT, "Next");
			break;
		case "Disconnect":
			disconnect();
			finish();
			break;
		case "Barcode scanner":
			start_scanner();
			break;
		case "Voice input":
			try {
				startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
						.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQ_VOICE);
			} catch (ActivityNotFoundException ex) {
				// Reached when no installed app handles the speech intent, which makes
				// startActivityForResult throw.
				do_a_toast("No speech recognition installed", 0, 0);
			}
			break;
		case "Quick guide":
			do_help();
			break;
		case "Full screen":
			myconfig.param_fullscreen = !myconfig.param_fullscreen;
			set_fullscreen();
			break;
		case "Font size":
			do_font_size();
			break;
		case "Print screen":
			((PrintManager) getSystemService(Context.PRINT_SERVICE)).print("TN5250 screen", new MyPrintDocumentAdapter(this, vram), null);
			break;
		}
	}

	private void set_fullscreen() {
		if (myconfig.param_fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	void do_help() {
		final Dialog dialog = new Dialog(this);
		View layout = getLayoutInflater().inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		((WebView) layout.findViewById(R.id.myweb)).loadUrl("file:///android_asset/helpquick.htm");
		dialog.show();
	}

	private void do_font_size() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText("" + myconfig.param_fixed_font_size);
		new AlertDialog.Builder(this)
				.setTitle("Font size")
				.setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Text that is not a whole number, empty included, leaves the size,
							// the fixed-font flag and the saved settings all unchanged.
							myconfig.param_fixed_font_size = Integer.parseInt(input.getText().toString());
						} catch (NumberFormatException ex) {
							return;
						}
						// Choosing a size also switches on the fixed font, then saves and rezooms
						// the view to that size.
						myconfig.param_fixedfont = true;
						myconfig.save_registry(MySessionActivity.this);
						terminal.change_fixed_zoom();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void start_scanner() {
		// ZXing is tried first when both scanner settings are on; the Socket Mobile branch only
		// builds a Capture client with logging off.
		if (myconfig.param_zxing) {
			try {
				startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQ_SCAN);
			} catch (ActivityNotFoundException ex) {
				do_a_toast("No barcode scanner installed", 0, 0);
			}
		} else if (myconfig.param_socketmobile) {
			Capture.builder(getApplicationContext()).enableLogging(false).build();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored for both request codes.
		if (resultCode != RESULT_OK || data == null) return;
		if (requestCode == REQ_SCAN) {
			type_text(data.getStringExtra("SCAN_RESULT"));
			// After the scanned text, Enter is sent when param_barcode_enter is set, else a local
			// Tab when param_barcode_tab is set, never both.
			if (myconfig.param_barcode_enter) {
				do_function_key(vt.KEY_ENTER, "Enter");
			} else if (myconfig.param_barcode_tab) {
				vt.do_local_edit(9, false);
				terminal.rewrite_screen();
			}
		} else if (requestCode == REQ_VOICE) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first recognition result is typed.
			if (results != null && results.size() > 0) type_text(results.get(0));
		}
	}

	/**
	 * Rebuilds the key banners: the switched-on knap_a keys, and knap_b when the second banner is
	 * on.
	 */
	public void reset_bund() {
		// Both rows are cleared first, so repeated calls never duplicate buttons.
		bund_a.removeAllViews();
		bund_b.removeAllViews();
		if (bund_active) {
			add_keys(bund_a, myconfig.knap_a);
			if (myconfig.param_key2) add_keys(bund_b, myconfig.knap_b);
		}
		bund_a_scroll.setVisibility(bund_active ? View.VISIBLE : View.GONE);
		// The second row shows only when the banners and param_key2 are both on.
		bund_b_scroll.setVisibility(bund_active && myconfig.param_key2 ? View.VISIBLE : View.GONE);
	}

	private void add_keys(LinearLayout bund, String keys[]) {
		for (String key : keys) {
			// Only entries that start with x are switched on; the x is cut from the label, so
			// "xF5" makes a button named F5, and null or other entries are skipped.
			if (key == null || !key.startsWith("x")) continue;
			final String label = key.substring(1);
			Button b = new Button(this);
			b.setText(label);
			b.setAllCaps(false);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					do_banner_key(label);
				}
			});
			bund.addView(b);
		}
	}

	void do_banner_key(String label) {
		// Named keys are matched first, so a label found in banner_names never reaches the F-key,
		// arrow or scan checks.
		for (int i = 0; i < banner_names.length; i++) {
			if (banner_names[i].equals(label)) {
				do_function_key(banner_codes[i], label);
				return;
			}
		}
		if (label.matches("F[0-9]+")) {
			// F labels give KEY_F1 - 1 + n, so F1 is KEY_F1 and F24 is KEY_F1 + 23.
			do_function_key(vt.KEY_F1 - 1 + Integer.parseInt(label.substring(1)), label);
		} else if (label.equals("\u2190")) {
			// The arrows use set_cursor's 0-based terms, in which the current cell is (cursor_x -
			// 1, cursor_y - 1): left subtracts one more, right adds one. With the cursor at (10,
			// 5), left calls set_cursor(8, 4), which is the 1-based cell (9, 5).
			set_cursor(vt.cursor_x - 2, vt.cursor_y - 1, false);
		} else if (label.equals("\u2192")) {
			set_cursor(vt.cursor_x, vt.cursor_y - 1, false);
		} else if (label.equals("\u2191")) {
			set_cursor(vt.cursor_x - 1, vt.cursor_y - 2, false);
		} else if (label.equals("\u2193")) {
			set_cursor(vt.cursor_x - 1, vt.cursor_y, false);
		} else if (label.equals("scan")) {
			start_scanner();
		}
	}

	public void start_clipboard_mode(boolean from_menu) {
		mouse_active = true;
		// An x1 of 0 means no first corner yet; the next clipboard_newpos sets it.
		mouse_x1 = 0;
		mouse_y1 = 0;
		if (from_menu) do_a_toast("Mark the area, then Select again to copy it", 0, 0);
	}

	public void clipboard_newpos(int x, int y) {
		// Cells are 1-based, so 0 is free to mean unset; the first position after start fixes the
		// anchor corner and later ones move only the opposite corner.
		if (mouse_x1 == 0) {
			mouse_x1 = x;
			mouse_y1 = y;
		}
		mouse_x2 = x;
		mouse_y2 = y;
		terminal.rewrite_screen();
	}

	/**
	 * Puts the selection marks back on the video memory before it is drawn.
	 */
	public void load_mouse_area() {
		// Every cell's mark bit is cleared first, so an old selection leaves no trace; x and y run
		// from 1 to WIDTH and HEIGHT.
		for (int y = 1; y <= vram.HEIGHT; y++) {
			int line[] = vram.read_line(y);
			for (int x = 1; x <= vram.WIDTH; x++) {
				line[x] &= ~terminal.MOUSE_REVERSE;
				if (mouse_active && mouse_x1 != 0 && in_area(x, y)) line[x] |= terminal.MOUSE_REVERSE;
			}
		}
	}

	private boolean in_area(int x, int y) {
		// The corners may come in any order; min and max give the same rectangle, so (10, 3) to
		// (4, 1) covers columns 4 to 10 and rows 1 to 3.
		return x >= Math.min(mouse_x1, mouse_x2) && x <= Math.max(mouse_x1, mouse_x2)
				&& y >= Math.min(mouse_y1, mouse_y2) && y <= Math.max(mouse_y1, mouse_y2);
	}

	/**
	 * Copies the selected rectangle's text, rows joined with line breaks, to the clipboard.
	 */
	public void stop_clipboard_mode() {
		// With no anchor set nothing is copied, but the mode still ends below.
		if (mouse_x1 != 0) {
			StringBuilder text = new StringBuilder();
			for (int y = Math.min(mouse_y1, mouse_y2); y <= Math.max(mouse_y1, mouse_y2); y++) {
				if (text.length() > 0) text.append('\n');
				int line[] = vram.read_line(y);
				for (int x = Math.min(mouse_x1, mouse_x2); x <= Math.max(mouse_x1, mouse_x2); x++) {
					// The low 16 bits of a cell hold its character; control values and cells
					// flagged NONDISPLAY are copied as spaces, keeping each row's width.
					char c = (char) (line[x] & 0xffff);
					text.append(c < ' ' || (line[x] & vram.NONDISPLAY) != 0 ? ' ' : c);
				}
			}
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("TN5250", text));
		}
		// With x1 back at 0, load_mouse_area marks no cells on the next draw.
		mouse_active = false;
		mouse_x1 = 0;
		terminal.rewrite_screen();
	}
}
