/*
 * Holds one MotionEvent and passes each call straight to it, returning its values unchanged.
 */
package dk.jalvilio.tn5250i;

import android.view.MotionEvent;

/**
 * The MotionEvent calls that DotView makes, in one place.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		// Each call makes a new wrapper that keeps a reference to the event itself, not a copy.
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	/**
	 * pointerIndex must lie between 0 and getPointerCount() - 1 of this event.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}

	public long getEventTime() {
		return event.getEventTime();
	}
}
