/*
 * Drives the session screen end to end against a Host5250 started on a free local port, with or
 * without TLS. Each test imports a one-host configuration through TestApp.start, connects, and
 * waits on the main looper until the host's first screen shows "Input:". Keys go to
 * MySessionActivity.onKeyDown as real KeyEvents. The host's received list holds one text line per
 * reply record, and tests compare those lines with the expected AID, cursor and field values. The
 * host and any replaced default SSLContext are fields that stop() undoes after every test.
 */
package dk.jalvilio.tn5250i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.Host5250;

/**
 * The session screen opened from the host list, connected to the 5250 host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private Host5250 host;
	/**
	 * Null unless ssl_connection replaced the JVM-wide default context; stop puts the saved one
	 * back so later tests do not connect with a trust store built from the host's key.
	 */
	private SSLContext ssl_default;

	@After
	public void stop() throws Exception {
		if (host != null) host.close();
		if (ssl_default != null) SSLContext.setDefault(ssl_default);
	}

	/**
	 * Port 0 is handed to Host5250 and the real port is read back with port(), so the import query
	 * names where the host actually listens; more is appended as is and must start with "&".
	 */
	private MainActivity start(boolean tls, String more) throws Exception {
		host = new Host5250(0, tls);
		host.start();
		return TestApp.start("ip=127.0.0.1&port=" + host.port() + "&name=t" + more);
	}

	private MySessionActivity connect(MainActivity main) {
		MySessionActivity s = TestApp.connect(main);
		// The "Input:" text appears only after negotiation has finished and the first screen is
		// drawn; asserting earlier would race the connection thread.
		TestApp.wait_for("the first screen", () -> TestApp.screen(s).contains("Input:"));
		return s;
	}

	private static void key(MySessionActivity s, int code, int meta) {
		// onKeyDown is called directly with a down event whose times and repeat count are 0, so
		// only the key code and meta state matter.
		s.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
	}

	private static void type(MySessionActivity s, int... codes) {
		for (int code : codes) key(s, code, 0);
	}

	// sends a key and waits for the stand-in's answer to it
	private void send(MySessionActivity s, int code, int meta) {
		// The count is taken before the key, so the wait succeeds only on a new record; it also
		// needs x_wait cleared so the next key does not meet a locked keyboard.
		int n = host.received.size();
		key(s, code, meta);
		TestApp.wait_for("the answer", () -> host.received.size() > n && !s.vt.x_wait);
	}

	@Test
	public void first_screen_after_negotiation() throws Exception {
		MySessionActivity s = connect(start(false, "&devicename=DEV1"));
		// The default 24 x 80 screen negotiates this terminal type, and the device name comes from
		// the import query.
		assertEquals("IBM-3179-2", host.terminal_type);
		assertEquals("DEV1", host.device_name);
		assertTrue(s.online);
		assertTrue(s.st.eor_mode);
		assertEquals(80, s.vram.WIDTH);
		assertTrue(TestApp.row(s, 3).contains("Terminal: IBM-3179-2  Device: DEV1"));
		assertTrue(TestApp.row(s, 22).startsWith(" F3=Exit"));
		assertTrue(s.vt.getdisp25(s.online).endsWith("6 12"));
	}

	@Test
	public void typed_fields_and_enter_reach_the_host() throws Exception {
		MySessionActivity s = connect(start(false, ""));
		// "hello" then Backspace over the last letter; Tab to the password field
		type(s, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_DEL);
		assertTrue(TestApp.row(s, 6).contains("hell "));
		type(s, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_TAB);
		assertEquals(10, s.vt.cursor_y);
		// the numeric-only field takes 4, refuses x; Shift+Tab goes back to the field's start
		type(s, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_X);
		// The x in the numeric-only field is refused, and the status line shows the error.
		assertTrue(s.vt.getdisp25(true).contains("X-ERROR"));
		key(s, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
		assertEquals(12, s.vt.cursor_x);
		send(s, KeyEvent.KEYCODE_ENTER, 0);
		// F1 is Enter's AID, the cursor is at 10,12 after Shift+Tab, and the fields come in screen
		// order with the erased letter gone.
		assertEquals("aid=F1 row=10 col=12 flags=00 fields=[hell, s, 4]", host.received.get(0));
		assertTrue(TestApp.row(s, 13).contains("Last: aid F1 fields hell,s,4"));
	}

	@Test
	public void function_and_page_keys_then_f3_ends_offline() throws Exception {
		MySessionActivity s = connect(start(false, ""));
		send(s, KeyEvent.KEYCODE_F5, 0);
		send(s, KeyEvent.KEYCODE_F12, KeyEvent.META_SHIFT_ON);
		send(s, KeyEvent.KEYCODE_PAGE_DOWN, 0);
		send(s, KeyEvent.KEYCODE_PAGE_UP, 0);
		// F5, F24, roll up, roll down
		String aids = "";
		// substring(0, 6) keeps "aid=" plus the two hex digits of each record.
		for (String r : host.received) aids += r.substring(0, 6) + " ";
		assertEquals("aid=35 aid=BC aid=F5 aid=F4 ", aids);
		// F3: the stand-in closes the connection
		key(s, KeyEvent.KEYCODE_F3, 0);
		TestApp.wait_for("offline", () -> !s.online);
		// Index 4 follows the four records already sent.
		assertTrue(host.received.get(4).startsWith("aid=33"));
		assertEquals("OFFLINE ", s.vt.getdisp25(s.online));
		assertEquals("Connection closed by the host", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothing_listening_gives_offline_and_why() throws Exception {
		MainActivity main = start(false, "");
		// Closing before Connect leaves the port refusing, so the failure shows up only as the
		// toast.
		host.close();
		MySessionActivity s = TestApp.connect(main);
		// The refusal is reported from the connection thread, so the toast must be polled for.
		TestApp.wait_for("the message", () -> "Connection failed: Connection refused".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(s.online);
		assertEquals("OFFLINE ", s.vt.getdisp25(s.online));
	}

	@Test
	public void enter_before_5250_sends_the_line_end() throws Exception {
		// A plain socket that does no telnet negotiation keeps the session in line mode, where
		// Enter sends the typed text ending in "\n".
		try (ServerSocket server = new ServerSocket(0)) {
			MySessionActivity s = TestApp.connect(TestApp.start("ip=127.0.0.1&port=" + server.getLocalPort() + "&name=t"));
			try (Socket c = server.accept()) {
				c.getOutputStream().write("Login:\r\n".getBytes());
				TestApp.wait_for("the text", () -> TestApp.row(s, 1).startsWith("Login:"));
				type(s, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_ENTER);
				// The timeout makes a missing reply fail the test instead of blocking readFully
				// forever.
				c.setSoTimeout(3000);
				byte got[] = new byte[3];
				new DataInputStream(c.getInputStream()).readFully(got);
				assertEquals("ok\n", new String(got));
			}
		}
	}

	@Test
	public void auto_login_once_a_connection() throws Exception {
		MainActivity main = start(false, "&autologin=1&user=bob");
		// The password is written straight into the imported host entry before Connect reads it.
		myconfig.hostary[0].password = "pw";
		MySessionActivity s = connect(main);
		TestApp.wait_for("the auto-login", () -> TestApp.row(s, 13).contains("Last: aid F1 fields bob,pw"));
		// the answer again has input fields: no second auto-login, F5 is the next record
		send(s, KeyEvent.KEYCODE_F5, 0);
		// Exactly two records proves that the answer screen, which again has input fields, did not
		// trigger a second login.
		assertEquals(2, host.received.size());
		// The column is left open as \d+ because the cursor position after the automatic send is
		// not fixed by the test.
		assertTrue(host.received.get(0).matches("aid=F1 row=8 col=\\d+ flags=00 fields=\\[bob, pw\\]"));
		assertTrue(host.received.get(1).startsWith("aid=35"));
	}

	@Test
	public void screen_27x132() throws Exception {
		// The 27x132 option makes the session negotiate IBM-3477-FC with a 132-column screen.
		MySessionActivity s = connect(start(false, "&27x132=1"));
		assertEquals("IBM-3477-FC", host.terminal_type);
		assertEquals(132, s.vram.WIDTH);
		assertEquals(27, s.vram.HEIGHT);
		assertTrue(TestApp.row(s, 25).startsWith(" F3=Exit"));
		assertEquals("www.example.com", TestApp.row(s, 25).substring(59, 74));
	}

	@Test
	public void ssl_connection() throws Exception {
		MainActivity main = start(true, "&ssl=1");
		// the JVM trusts the stand-in's key made at its start
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Host5250 writes a PKCS12 keystore when it starts; loading it with Host5250.PASSWORD
		// gives the certificate to trust.
		try (InputStream in = new FileInputStream(host.keystore())) {
			ks.load(in, Host5250.PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// The old default is stored before it is replaced so stop can restore it even if an
		// assertion fails.
		ssl_default = SSLContext.getDefault();
		SSLContext.setDefault(ctx);
		myconfig.current_ssl = "SSL";
		MySessionActivity s = connect(main);
		assertEquals("IBM-3179-2", host.terminal_type);
		// Once TLS is up, the status line shows the negotiated protocol.
		assertTrue(s.vt.getdisp25(s.online).contains("TLSv1."));
		send(s, KeyEvent.KEYCODE_ENTER, 0);
		assertTrue(host.received.get(0).startsWith("aid=F1"));
	}
}
