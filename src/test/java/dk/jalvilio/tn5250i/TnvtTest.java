package dk.jalvilio.tn5250i;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host5250;

/**
 * tnvt and tnvid on 5250 records, in the session screen as the app joins them: after the stand-in
 * host's first screen the test feeds its own records to write_5250 and reads the replies that
 * the keys build.
 */
@RunWith(RobolectricTestRunner.class)
public class TnvtTest {
	// attribute bits of a cell
	static final int B = 0x10000, R = 0x20000, P = 0x30000, G = 0x40000, T = 0x50000, Y = 0x60000, W = 0x70000;
	static final int REV = 0x100000, US = 0x200000, BL = 0x400000, SEP = 0x800000, ND = 0x1000000, HOT = 0x20000000;
	// enter, help, reset, field minus, insert, next field
	static final int ENTER = 46, HELP = 21, RESET = 15, FMINUS = 16, INSERT = 2, NEXT = 3;

	Host5250 host;
	MySessionActivity s;
	Charset cp = Charset.forName("Cp037");

	@After
	public void stop() {
		if (host != null) host.close();
	}

	void open(int codepage) throws Exception {
		host = new Host5250(0, false);
		host.start();
		s = TestApp.connect(TestApp.start("ip=127.0.0.1&port=" + host.port() + "&name=t&codepage=" + codepage));
		TestApp.wait_for("first screen", () -> TestApp.row(s, 1).contains("Stand-in"));
		cp = Charset.forName(String.format("Cp%03d", codepage));
	}

	// A record with the header the host sends (and tnvt replies with); ints are bytes, strings
	// text in the session's code page, arrays are spliced in
	String rec(int flags, Object... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		add(b, parts);
		int n = b.size() + 10;
		StringBuilder r = new StringBuilder();
		for (int c : new int[] {n >> 8, n & 255, 0x12, 0xA0, 0, 0, 4, flags, 0, 3}) r.append((char) c);
		for (byte x : b.toByteArray()) r.append((char) (x & 255));
		return r.toString();
	}

	void add(ByteArrayOutputStream b, Object[] parts) {
		for (Object p : parts) {
			if (p instanceof Object[]) add(b, (Object[]) p);
			else if (p instanceof String) b.writeBytes(((String) p).getBytes(cp));
			else b.write((Integer) p);
		}
	}

	// Clear unit, write to display with the keyboard unlocked and an SOH (error line 24), the
	// orders, then read MDT fields
	void screen(Object... orders) {
		s.vt.write_5250(rec(0, 4, 0x40, 4, 0x11, 0, 8, 1, 7, 0, 0, 0, 24, 0, 0, 0, orders, 4, 0x52, 0, 0));
	}

	// SBA to the attribute cell, SF with the FFW, attribute and length
	static Object[] field(int row, int col, int ffw1, int ffw2, int attr, int len) {
		return new Object[] {0x11, row, col, 0x1D, ffw1, ffw2, attr, 0, len};
	}

	String reply() {
		StringBuilder r = new StringBuilder();
		for (byte x : s.vt.read()) r.append((char) (x & 255));
		return r.toString();
	}

	void type(String text) {
		for (char c : text.toCharArray()) s.vt.do_local_edit(c, false);
	}

	void key(int code) {
		s.vt.keypress_5250(code, "key");
	}

	String text(int y, int x, int len) {
		return TestApp.row(s, y).substring(x - 1, x - 1 + len);
	}

	void cursor(int y, int x) {
		assertEquals("cursor", y + "," + x, s.vt.cursor_y + "," + s.vt.cursor_x);
	}

	@Test
	public void orders_put_text_and_attributes_in_cells() throws Exception {
		open(37);
		Object[] o = new Object[32];
		for (int a = 0; a < 32; a++) o[a] = new Object[] {0x11, 3 + a / 8, 1 + a % 8 * 9, 0x20 + a, "X"};
		screen(0x11, 1, 1, 0x22, "Title", 0x20, o, field(8, 10, 0x40, 0, 0x24, 5), "ab");
		int want[] = {G, G | REV, W, W | REV, G | US, G | REV | US, W | US, ND,
				R, R | REV, R | BL, R | REV | BL, R | US, R | REV | US, R | US | BL, ND,
				T | SEP, T | REV | SEP, Y | SEP, Y | REV | SEP, T | US, T | REV | US, Y | US, ND,
				P, P | REV, B, B | REV, P | US, P | REV | US, B | US, ND};
		for (int a = 0; a < 32; a++) {
			int y = 3 + a / 8, x = 2 + a % 8 * 9;
			assertEquals(String.format("attribute %X", 0x20 + a), want[a] | 'X', s.vram.read(y, x));
			assertEquals(' ', s.vram.read(y, x - 1));
		}
		assertEquals(W | 'T', s.vram.read(1, 2));
		assertEquals(' ', s.vram.read(1, 7));
		assertEquals(G | ' ', s.vram.read(1, 8));
		// the field's cells: its text, then nulls shown as blanks; a normal attribute after it
		assertEquals(G | US | 'a', s.vram.read(8, 11));
		assertEquals(G | US | 'b', s.vram.read(8, 12));
		assertEquals(G | US | ' ', s.vram.read(8, 15));
		assertEquals(G | ' ', s.vram.read(8, 17));
		assertEquals(80, s.vram.WIDTH);
		assertEquals(24, s.vram.HEIGHT);

		// a double-byte run that the record cuts off after one byte is a program error
		screen(0x0E);
		assertFalse(s.vt.write_5250(rec(0, 0xC1)));
		assertTrue(s.vt.getdisp25(true).contains("X-PROG ERROR"));
	}

	@Test
	public void typing_and_enter_build_the_reply() throws Exception {
		open(37);
		screen(0x11, 4, 2, "Name:", field(5, 10, 0x40, 0, 0x24, 10), 0x13, 5, 11);
		cursor(5, 11);
		type("Hello 1");
		assertEquals("Hello 1   ", text(5, 11, 10));
		cursor(5, 18);
		assertEquals("", reply());
		key(ENTER);
		assertEquals(rec(0, 5, 18, 0xF1, 0x11, 5, 11, "Hello 1"), reply());
		assertFalse(s.vt.keyboard_open);
		assertTrue(s.vt.getdisp25(true).contains("X-WAIT"));
	}

	@Test
	public void field_rules_refuse_and_reshape_input() throws Exception {
		open(37);
		screen(field(3, 10, 0x43, 0, 0x24, 5),     // numeric only
				field(4, 10, 0x41, 0, 0x24, 5),    // alphabetic only
				field(5, 10, 0x47, 0, 0x24, 6),    // signed numeric
				field(6, 10, 0x60, 0, 0x24, 5),    // bypass
				field(7, 10, 0x40, 0x08, 0x24, 5), // mandatory enter
				field(8, 10, 0x40, 0x80, 0x24, 3), // auto-enter
				field(9, 10, 0x40, 0, 0x24, 4), "ABC");

		s.vt.do_goto(11, 3);
		type("a");
		assertTrue(s.vt.keyboard_bug);
		assertTrue(s.vt.getdisp25(true).contains("X-ERROR"));
		type("1");
		assertFalse(s.vt.keyboard_bug);
		assertEquals("1    ", text(3, 11, 5));

		s.vt.do_goto(11, 4);
		type("5");
		assertTrue("a digit in an alphabetic-only field", s.vt.keyboard_bug);
		type("x");
		assertEquals("x    ", text(4, 11, 5));

		// field minus: the digits right-adjusted, the sign in the last cell; the next field
		// skips the bypass field
		s.vt.do_goto(11, 5);
		type("12");
		key(FMINUS);
		assertEquals("   12-", text(5, 11, 6));
		cursor(7, 11);

		s.vt.do_goto(11, 6);
		type("z");
		assertTrue(s.vt.keyboard_bug);
		assertEquals("     ", text(6, 11, 5));

		// insert mode shifts the rest right, and refuses a character that would push one out
		s.vt.do_goto(12, 9);
		key(INSERT);
		assertTrue(s.vt.getdisp25(true).contains("INS"));
		type("x");
		assertEquals("AxBC", text(9, 11, 4));
		cursor(9, 13);
		type("y");
		assertTrue(s.vt.keyboard_bug);
		assertEquals("AxBC", text(9, 11, 4));
		key(INSERT);

		// Enter with the mandatory field empty: no reply, the cursor goes there
		s.vt.do_goto(1, 1);
		key(ENTER);
		assertTrue(s.vt.keyboard_bug);
		assertEquals("", reply());
		cursor(7, 11);
		type("m");

		// a full auto-enter field sends the fields at once; the signed field's last digit
		// carries the minus zone
		s.vt.do_goto(11, 8);
		type("abc");
		assertEquals(rec(0, 8, 13, 0xF1, 0x11, 3, 11, "1", 0x11, 4, 11, "x", 0x11, 5, 11, "   1", 0xD2,
				0x11, 7, 11, "m", 0x11, 8, 11, "abc", 0x11, 9, 11, "AxBC"), reply());
		assertFalse(s.vt.keyboard_open);
	}

	@Test
	public void save_and_restore_screen() throws Exception {
		open(37);
		screen(0x11, 2, 2, 0x28, "Saved", 0x20, field(5, 10, 0x40, 0, 0x24, 10), 0x13, 5, 11);
		type("abc");
		String before = TestApp.screen(s);
		s.vt.write_5250(rec(0, 4, 0x02));
		byte saved[] = s.vt.read();
		assertEquals(4, saved[9]); // the save reply's opcode
		assertEquals(0x04, saved[10]);
		assertEquals(0x12, saved[11]);

		screen(0x11, 2, 2, "Other screen");
		assertNotEquals(before, TestApp.screen(s));
		// the host sends the saved data back after ESC restore
		saved[9] = 3;
		StringBuilder r = new StringBuilder();
		for (byte x : saved) r.append((char) (x & 255));
		s.vt.write_5250(r.toString());
		assertEquals(before, TestApp.screen(s));
		assertEquals(R | 'S', s.vram.read(2, 3));
		cursor(5, 14);
		// the restored field table holds the one field
		key(NEXT);
		cursor(5, 11);
		type("d");
		key(ENTER);
		assertEquals(rec(0, 5, 12, 0xF1, 0x11, 5, 11, "dbc"), reply());
	}

	@Test
	public void clear_unit_alternate_gives_27_by_132() throws Exception {
		open(37);
		s.vt.write_5250(rec(0, 4, 0x20, 4, 0x11, 0, 8, 1, 7, 0, 0, 0, 27, 0, 0, 0, 0x11, 27, 121, "Bottom right",
				field(26, 120, 0x40, 0, 0x24, 10), 0x13, 26, 121, 4, 0x52, 0, 0));
		assertEquals(132, s.vram.WIDTH);
		assertEquals(27, s.vram.HEIGHT);
		assertEquals("Bottom right", text(27, 121, 12));
		// a host error code on the last row, then Reset
		s.vt.write_5250(rec(8, 0x00, 0x19));
		assertEquals(" 0019 ", text(27, 1, 6));
		key(RESET);
		assertEquals("      ", text(27, 1, 6));
		assertEquals("Bottom right", text(27, 121, 12));
		type("w");
		key(ENTER);
		assertEquals(rec(0, 26, 122, 0xF1, 0x11, 26, 121, "w"), reply());
		screen(0x11, 24, 1, "Back");
		assertEquals(80, s.vram.WIDTH);
		assertEquals(24, s.vram.HEIGHT);
		assertEquals("Back", text(24, 1, 4));
	}

	@Test
	public void code_page_273() throws Exception {
		open(273);
		screen(0x11, 2, 2, "Grüße {Ä} §@ ~", field(5, 10, 0x40, 0, 0x24, 10), 0x13, 5, 11);
		assertEquals("Grüße {Ä} §@ ~", text(2, 2, 14));
		type("äß@{");
		key(ENTER);
		assertEquals(rec(0, 5, 15, 0xF1, 0x11, 5, 11, "äß@{"), reply());
		// the other added tables give the JDK's characters too
		for (int page : new int[] {37, 280, 284, 285, 297}) {
			s.vt.load_ebcdic_language(page);
			Charset c = Charset.forName(String.format("Cp%03d", page));
			for (int e = 0x42; e <= 0xFF; e++) {
				assertEquals(page + " " + Integer.toHexString(e), new String(new byte[] {(byte) e}, c).charAt(0), s.vt.to_ascii(e));
			}
		}
	}

	@Test
	public void host_error_code_then_help_sends_it_back() throws Exception {
		open(37);
		// a code before the first clear unit of a session goes on the last row too
		s.vt.init(s, s.vram);
		s.vt.load_ebcdic_language(37);
		s.vt.write_5250(rec(8, 0x00, 0x42));
		assertEquals("0042", text(24, 2, 4));
		key(RESET);
		screen(0x11, 24, 2, "Message line", field(5, 10, 0x40, 0, 0x24, 10), 0x13, 5, 11);
		s.vt.write_5250(rec(8, 0x12, 0x34));
		assertEquals("1234age line", text(24, 2, 12));
		assertTrue(s.vt.getdisp25(true).contains("X-HELP"));
		type("q");
		assertEquals("          ", text(5, 11, 10));

		// a second code takes the first one's place; the line kept is still the host's
		s.vt.write_5250(rec(8, 0x00, 0x05));
		assertEquals("0005age line", text(24, 2, 12));

		key(HELP);
		assertEquals(rec(1, 0x00, 0x05), reply());
		assertEquals("Message line", text(24, 2, 12));
		assertFalse(s.vt.getdisp25(true).contains("X-HELP"));

		// Reset puts the line back too
		s.vt.write_5250(rec(8, 0x00, 0x19));
		assertEquals("0019age line", text(24, 2, 12));
		key(RESET);
		assertEquals("Message line", text(24, 2, 12));
		assertFalse(s.vt.pre_help_state);
		assertEquals("", reply());
	}

	@Test
	public void hotspots_on_function_key_and_web_texts() throws Exception {
		open(37);
		// the stand-in's screen: F3=Exit at 22,2 and www.example.com at 22,60
		for (int x = 2; x <= 8; x++) assertEquals(HOT, s.vram.read(22, x) & HOT);
		for (int x = 60; x <= 74; x++) assertEquals(HOT, s.vram.read(22, x) & HOT);
		for (int x : new int[] {1, 9, 59, 75}) assertEquals(0, s.vram.read(22, x) & HOT);

		screen(0x11, 23, 1, "F12=Cancel  HTTPS://a.example/X  XF3=no  F25=no  Title");
		String row = TestApp.row(s, 23);
		for (int x = 1; x <= 80; x++) {
			boolean hot = x <= 10 || x >= 13 && x <= 31;
			assertEquals(row.charAt(x - 1) + " at " + x, hot, (s.vram.read(23, x) & HOT) != 0);
		}
		assertEquals(0, s.vram.read(22, 2) & HOT); // the old screen's hotspot is gone
		// a tap opens the link with the case of its path kept
		SessionControlsTest.tap(s, 20, 23);
		assertEquals("https://a.example/X", shadowOf(s).getNextStartedActivity().getDataString());
	}
}
