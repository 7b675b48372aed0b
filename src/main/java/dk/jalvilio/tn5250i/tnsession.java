package dk.jalvilio.tn5250i;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The telnet connection of a session: negotiates the 5250 terminal with the host, hands each
 * record (or, before EOR mode, the plain text) to MySessionActivity on the main thread and sends
 * the replies.
 */
public class tnsession extends Thread {
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
	private static final int BINARY = 0, TERMINAL_TYPE = 24, OPT_EOR = 25, NEW_ENVIRON = 39;

	// true once the host has agreed on EOR: records then end with IAC EOR
	public volatile boolean eor_mode = false;

	private final MySessionActivity tn5250_main;
	private final myconfig.host_list host;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private Socket socket;
	private volatile OutputStream out;
	// set once the app closes the connection itself, which is no failure to report
	private volatile boolean closed = false;

	public tnsession(MySessionActivity tn5250_main, myconfig.host_list host) {
		this.tn5250_main = tn5250_main;
		this.host = host;
	}

	public void run() {
		String why = "Connection closed by the host";
		try {
			if (host.use_ssl) {
				socket = SSLSocketFactory.getDefault().createSocket(host.ip, Integer.parseInt(host.port));
				((SSLSocket) socket).startHandshake();
				myconfig.current_ssl = ((SSLSocket) socket).getSession().getProtocol();
			} else {
				socket = new Socket(host.ip, Integer.parseInt(host.port));
			}
			socket.setKeepAlive(host.keepalive);
			out = socket.getOutputStream();
			handler.post(new Runnable() {
				public void run() {
					tn5250_main.on_connected();
				}
			});
			InputStream in = new BufferedInputStream(socket.getInputStream());
			ByteArrayOutputStream rec = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != IAC) {
					rec.write(c);
					// plain text goes on as it comes
					if (!eor_mode && in.available() == 0) deliver(rec, false);
					continue;
				}
				c = in.read();
				// text before a telnet command goes on by itself
				if (!eor_mode && c != IAC && rec.size() > 0) deliver(rec, false);
				if (c == IAC) {
					rec.write(IAC);
				} else if (c == EOR) {
					deliver(rec, true);
				} else if (c == DO || c == DONT || c == WILL || c == WONT) {
					negotiate(c, in.read());
				} else if (c == SB) {
					subnegotiate(in);
				}
			}
		} catch (Exception ex) {
			why = "Connection failed: " + ex.getMessage();
		}
		if (closed) why = null;
		close();
		final String msg = why;
		handler.post(new Runnable() {
			public void run() {
				tn5250_main.on_disconnected(msg);
			}
		});
	}

	private void deliver(ByteArrayOutputStream rec, final boolean record) {
		final String data = new String(rec.toByteArray(), StandardCharsets.ISO_8859_1);
		rec.reset();
		handler.post(new Runnable() {
			public void run() {
				tn5250_main.on_record(data, record);
			}
		});
	}

	private void negotiate(int cmd, int opt) throws Exception {
		if (opt == OPT_EOR && (cmd == DO || cmd == WILL)) eor_mode = true;
		if (cmd == DO) {
			boolean will = opt == TERMINAL_TYPE || opt == OPT_EOR || opt == BINARY
					|| (opt == NEW_ENVIRON && host.devicename.length() > 0);
			write_raw(new byte[] {(byte) IAC, (byte) (will ? WILL : WONT), (byte) opt});
		} else if (cmd == WILL) {
			boolean agree = opt == OPT_EOR || opt == BINARY;
			write_raw(new byte[] {(byte) IAC, (byte) (agree ? DO : DONT), (byte) opt});
		}
	}

	private void subnegotiate(InputStream in) throws Exception {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == IAC && (c = in.read()) == SE) break;
			sb.write(c);
		}
		byte data[] = sb.toByteArray();
		// only SEND (1) asks for an answer
		if (data.length < 2 || data[1] != 1) return;
		String answer = null;
		if (data[0] == TERMINAL_TYPE) {
			// the names build_query uses
			answer = "\0" + (host.size27x132 ? "IBM-3477-FC" : "IBM-3179-2");
		} else if (data[0] == NEW_ENVIRON && host.devicename.length() > 0) {
			// IS, USERVAR "DEVNAME", VALUE name
			answer = "\0\3DEVNAME\1" + host.devicename;
		}
		if (answer != null) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(new byte[] {(byte) IAC, (byte) SB, data[0]});
			b.write(answer.getBytes(StandardCharsets.ISO_8859_1));
			b.write(new byte[] {(byte) IAC, (byte) SE});
			write_raw(b.toByteArray());
		}
	}

	private void write_raw(byte data[]) throws Exception {
		synchronized (this) {
			out.write(data);
			out.flush();
		}
	}

	/**
	 * Sends a reply: in EOR mode as a record with 0xFF doubled and IAC EOR at its end, before
	 * that as plain bytes.
	 */
	public void send(byte data[]) {
		// nothing goes out before the connection is made
		if (out == null) return;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte d : data) {
			b.write(d);
			if (eor_mode && d == (byte) IAC) b.write(IAC);
		}
		if (eor_mode) {
			b.write(IAC);
			b.write(EOR);
		}
		try {
			writer.execute(new Runnable() {
				public void run() {
					try {
						write_raw(b.toByteArray());
					} catch (Exception ex) {
						// the reader then ends and reports the failure
						try {
							socket.close();
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			// closed
		}
	}

	public void close() {
		closed = true;
		try {
			if (socket != null) socket.close();
		} catch (Exception ex) {
		}
		writer.shutdown();
	}
}
