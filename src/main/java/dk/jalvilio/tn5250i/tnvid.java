package dk.jalvilio.tn5250i;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The video memory that DotView draws: one int a cell, the character in the low 16 bits and the
 * attribute bits of DotView above it. Rows and columns count from 1.
 */
public class tnvid {

	public int WIDTH = 80;
	public int HEIGHT = 24;

	public final int NONDISPLAY = 0x1000000;
	public final int DISPLAY_CURSOR = 0x2000000;
	// Bit that DotView's tap handler looks for
	private final int HOTSPOT = 0x20000000;

	// 27 rows of 132 columns at most; two cells more a row for DotView's line[x+2]
	private int lines[][] = new int[28][135];
	public boolean d_status[] = new boolean[28];

	// A function key text such as F3=Exit, or a text starting with www., http: or https:
	private static final Pattern hotspot = Pattern.compile("(?<![A-Za-z0-9])(F(1[0-9]|2[0-4]|[1-9])=\\S*|(?i:www\\.|https?:)\\S+)");

	public int[] read_line(int y) {
		return lines[y];
	}

	public int read(int y, int x) {
		return lines[y][x];
	}

	public void rawwrite(int ch, int y, int x) {
		lines[y][x] = ch;
		d_status[y] = true;
	}

	public void scroll_up() {
		int first[] = lines[1];
		for (int y = 1; y < HEIGHT; y++) {
			lines[y] = lines[y + 1];
			d_status[y] = true;
		}
		Arrays.fill(first, 0);
		lines[HEIGHT] = first;
		d_status[HEIGHT] = true;
	}

	public void makehotspots() {
		char text[] = new char[WIDTH];
		for (int y = 1; y <= HEIGHT; y++) {
			int line[] = lines[y];
			for (int x = 1; x <= WIDTH; x++) {
				line[x] &= ~HOTSPOT;
				text[x - 1] = (line[x] & NONDISPLAY) == NONDISPLAY ? ' ' : (char) (line[x] & 0xffff);
			}
			Matcher m = hotspot.matcher(new String(text));
			while (m.find()) {
				for (int x = m.start() + 1; x <= m.end(); x++) {
					line[x] |= HOTSPOT;
				}
			}
		}
	}
}
