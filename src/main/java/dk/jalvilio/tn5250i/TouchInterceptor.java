package dk.jalvilio.tn5250i;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView in which a row held for a long press and dragged onto another row calls
 * DropListener.drop(from, to); the list stays still meanwhile. A finger that moves on at once
 * scrolls the list, and a touch that stays on its row stays a click.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private boolean mDragging = false;
	private float mDownY;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pos;
			mDragging = false;
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// the first move past the touch slop decides: a drag after a long press, else a scroll
			if (!mDragging && mDragPos != INVALID_POSITION
					&& Math.abs(ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mDragging = ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout();
				if (!mDragging) mDragPos = INVALID_POSITION;
			}
			if (mDragging) return true;
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			mDragPos = INVALID_POSITION;
			if (mDragging) {
				// a drop, not a click
				mDragging = false;
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				if (mDropListener != null && pos != INVALID_POSITION && pos != from) mDropListener.drop(from, pos);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
