/*
 * A stand-in for an IBM i telnet 5250 server, for the tests and the example.
 * It has no sign-on check: every connection gets the same small screen, and
 * each record the terminal sends is noted in `received` and shown back on the
 * "Last:" line. F3 ends the connection. It is not part of the app.
 *
 * Run: java -cp target/classes standin.Host5250 [port] [tls]
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class Host5250 {
	public static final String PASSWORD = "standin";
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
	static final int BINARY = 0, TTYPE = 24, EOR_OPT = 25, ENVIRON = 39;
	static final Charset EBCDIC = Charset.forName("Cp037");

	public volatile String terminal_type, device_name;
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final ServerSocket server;
	private final String keystore;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

	public Host5250(int port, boolean tls) throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		if (!tls) {
			keystore = null;
			server = new ServerSocket(port, 50, lo);
			return;
		}
		File f = File.createTempFile("host5250-", ".p12");
		f.delete(); // keytool wants to create the file itself
		f.deleteOnExit();
		keystore = f.getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
			"-storetype", "PKCS12", "-keystore", keystore, "-storepass", PASSWORD, "-keypass", PASSWORD,
			"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) { ks.load(in, PASSWORD.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = ctx.getServerSocketFactory().createServerSocket(port, 50, lo);
	}

	public int port() { return server.getLocalPort(); }
	public String keystore() { return keystore; }

	public void start() {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					clients.add(s);
					daemon(new Conn(s));
				} catch (IOException e) { } // closed, or one failed accept: the loop condition decides
			}
		});
	}

	public void close() {
		try { server.close(); } catch (IOException e) { }
		synchronized (clients) {
			for (Socket s : clients) try { s.close(); } catch (IOException e) { }
			clients.clear();
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "host5250");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		boolean tls = args.length > 1 && (args[1].equalsIgnoreCase("tls") || Boolean.parseBoolean(args[1]));
		Host5250 h = new Host5250(port, tls);
		h.start();
		System.out.println(h.port());
		if (tls) System.out.println("keystore " + h.keystore() + " password " + PASSWORD);
		Thread.currentThread().join();
	}

	// One connection: negotiate, send the screen, answer each record.
	private class Conn implements Runnable {
		final Socket s;
		InputStream in;
		OutputStream out;
		final int[] will = new int[256], does = new int[256]; // the client's WILL/WONT and DO/DONT, 0 = not yet
		byte[] sub; // payload of the last subnegotiation read
		String type = "", dev = "";

		Conn(Socket s) { this.s = s; }

		public void run() {
			try (s) {
				in = new BufferedInputStream(s.getInputStream());
				out = new BufferedOutputStream(s.getOutputStream());
				negotiate();
				send_record(screen("Last:"));
				for (byte[] r; (r = record()) != null; ) {
					if (answer(r)) break;
				}
			} catch (IOException e) { // client went away
			} finally {
				clients.remove(s);
			}
		}

		int read() throws IOException {
			int b = in.read();
			if (b < 0) throw new EOFException();
			return b;
		}

		void send(int... bytes) throws IOException {
			for (int b : bytes) out.write(b);
			out.flush();
		}

		// skips data up to the next telnet command and returns it; notes WILL/DO answers and SB payloads
		int command() throws IOException {
			while (true) {
				if (read() != IAC) continue;
				int c = read();
				if (c == WILL || c == WONT) will[read()] = c;
				else if (c == DO || c == DONT) does[read()] = c;
				else if (c == SB) sub = subneg();
				else if (c == IAC) continue;
				return c;
			}
		}

		byte[] subneg() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			while (true) {
				int c = read();
				if (c == IAC) {
					c = read();
					if (c == SE) return b.toByteArray();
					if (c != IAC) continue;
				}
				b.write(c);
			}
		}

		// waits for IAC SB opt IS(0) ... IAC SE and returns the whole payload
		byte[] sub_is(int opt) throws IOException {
			while (true) {
				sub = null;
				if (command() == SB && sub.length > 1 && sub[0] == opt && sub[1] == 0) return sub;
			}
		}

		void negotiate() throws IOException {
			send(IAC, DO, TTYPE);
			while (will[TTYPE] == 0) command();
			if (will[TTYPE] == WILL) {
				send(IAC, SB, TTYPE, 1, IAC, SE);
				byte[] p = sub_is(TTYPE);
				type = new String(p, 2, p.length - 2, "ISO-8859-1").trim();
			}
			terminal_type = type;
			send(IAC, DO, ENVIRON);
			while (will[ENVIRON] == 0) command();
			if (will[ENVIRON] == WILL) {
				out.write(new byte[] {(byte) IAC, (byte) SB, ENVIRON, 1, 3});
				out.write("DEVNAME".getBytes("ISO-8859-1"));
				send(IAC, SE);
				dev = env_value(sub_is(ENVIRON), "DEVNAME");
			}
			device_name = dev;
			send(IAC, DO, EOR_OPT, IAC, WILL, EOR_OPT, IAC, DO, BINARY, IAC, WILL, BINARY);
			while (will[EOR_OPT] == 0 || does[EOR_OPT] == 0 || will[BINARY] == 0 || does[BINARY] == 0) command();
		}

		// one record's data, IAC IAC undone; null at end of stream between records
		byte[] record() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			while (true) {
				int c = in.read();
				if (c < 0 && b.size() == 0) return null;
				if (c < 0) throw new EOFException();
				if (c == IAC) {
					c = read();
					if (c == EOR) return b.toByteArray();
					if (c >= WILL && c <= DONT) read();
					else if (c == SB) subneg();
					if (c != IAC) continue;
				}
				b.write(c);
			}
		}

		void send_record(byte[] data) throws IOException {
			int n = data.length + 10;
			byte[] head = {(byte) (n >> 8), (byte) n, 0x12, (byte) 0xA0, 0, 0, 4, 0, 0, 3};
			for (byte[] part : new byte[][] {head, data}) {
				for (byte b : part) {
					if (b == (byte) IAC) out.write(IAC);
					out.write(b);
				}
			}
			send(IAC, EOR);
		}

		// notes the record and answers it; true when the connection should end
		boolean answer(byte[] r) throws IOException {
			int hl = r.length > 6 ? Math.min(r.length, 6 + (r[6] & 255)) : r.length;
			int flags = r.length > 7 ? r[7] & 255 : 0;
			int row = 0, col = 0, aid = -1;
			List<String> fields = new ArrayList<>();
			if (r.length - hl >= 3) {
				row = r[hl] & 255;
				col = r[hl + 1] & 255;
				aid = r[hl + 2] & 255;
				for (int i = hl + 3; i < r.length; ) {
					if (r[i] != 0x11 || i + 2 >= r.length) { i++; continue; }
					int j = i + 3;
					while (j < r.length && r[j] != 0x11) j++;
					fields.add(new String(r, i + 3, j - i - 3, EBCDIC).replaceAll("\\p{Cntrl}", " ").trim());
					i = j;
				}
			}
			String a = aid < 0 ? "none" : String.format("%02X", aid);
			received.add(String.format("aid=%s row=%d col=%d flags=%02X fields=%s", a, row, col, flags, fields));
			if (aid == 0x33) return true;
			String last = "Last: " + (flags != 0 ? String.format("flags %02X ", flags) : "") + "aid " + a
				+ " fields " + String.join(",", fields);
			send_record(screen(last.length() > 78 ? last.substring(0, 78) : last));
			return false;
		}

		// the one screen, 24x80 (27x132 for IBM-3477-FC); field attribute cells at column 11
		byte[] screen(String last) {
			boolean wide = "IBM-3477-FC".equals(type);
			int rows = wide ? 27 : 24;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			put(b, 0x04, wide ? 0x20 : 0x40);                 // clear unit (alternate for 27x132)
			put(b, 0x04, 0x11, 0x00, 0x08);                    // write to display, CC2 unlocks keyboard
			put(b, 0x01, 0x07, 0, 0, 0, rows, 0, 0, 0);        // SOH, error line on the last row
			put(b, 0x11, 1, 1, 0x22);                          // white title, attribute at 1,1
			b.writeBytes("Stand-in 5250 host (no sign-on)".getBytes(EBCDIC));
			put(b, 0x20);
			text(b, 3, 2, "Terminal: " + type + "  Device: " + dev);
			text(b, 6, 2, "Input:");
			field(b, 6, 11, 0x40, 0x24, 20);                   // alphanumeric, cells 6,12..6,31
			text(b, 8, 2, "Password:");
			field(b, 8, 11, 0x40, 0x27, 10);                   // non-display, cells 8,12..8,21
			text(b, 10, 2, "Number:");
			field(b, 10, 11, 0x43, 0x24, 5);                   // numeric only, cells 10,12..10,16
			text(b, 13, 2, last);
			text(b, rows - 2, 2, "F3=Exit");
			text(b, rows - 2, 60, "www.example.com");
			put(b, 0x13, 6, 12);                               // insert cursor in the first field
			put(b, 0x04, 0x52, 0x00, 0x00);                    // read MDT fields
			return b.toByteArray();
		}
	}

	static void put(ByteArrayOutputStream b, int... bytes) { for (int x : bytes) b.write(x); }

	static void text(ByteArrayOutputStream b, int row, int col, String s) {
		put(b, 0x11, row, col);
		b.writeBytes(s.getBytes(EBCDIC));
	}

	// SBA to the attribute cell, then SF: FFW, attribute, length; the field's cells follow
	static void field(ByteArrayOutputStream b, int row, int col, int ffw1, int attr, int len) {
		put(b, 0x11, row, col, 0x1D, ffw1, 0x00, attr, len >> 8, len & 255);
	}

	// value of a NEW-ENVIRON variable in an IS payload (opt, IS, then VAR/USERVAR name VALUE value ...)
	static String env_value(byte[] p, String want) {
		String name = null;
		StringBuilder cur = new StringBuilder();
		for (int i = 2; i <= p.length; i++) {
			int c = i < p.length ? p[i] & 255 : 0;
			if (c == 0 || c == 3) {
				if (want.equals(name)) return cur.toString();
				name = null;
				cur.setLength(0);
			} else if (c == 1) {
				name = cur.toString();
				cur.setLength(0);
			} else if (c == 2 && i + 1 < p.length) cur.append((char) (p[++i] & 255)); // ESC
			else cur.append((char) c);
		}
		return "";
	}
}
