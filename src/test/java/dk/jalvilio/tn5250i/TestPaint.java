package dk.jalvilio.tn5250i;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

import java.util.Arrays;

/**
 * Robolectric's default (LEGACY) graphics measure no glyphs, so tnvt's font metrics would give
 * an empty bitmap: this gives every character a cell of 12 x 24 pixels.
 */
@Implements(Paint.class)
public class TestPaint extends ShadowPaint {

	@Implementation
	protected int getTextWidths(String text, float[] widths) {
		Arrays.fill(widths, 0, text.length(), 12f);
		return text.length();
	}

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		bounds.set(0, -18, 12 * (end - start), 4);
	}
}
