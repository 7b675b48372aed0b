package dk.jalvilio.tn5250i;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView in which a row dragged onto another row calls DropListener.drop(from, to); a touch
 * that stays on its row stays a click.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;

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
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			mDragPos = INVALID_POSITION;
			if (mDropListener != null && from != INVALID_POSITION && pos != INVALID_POSITION && pos != from) {
				// a drop, not a click
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				mDropListener.drop(from, pos);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
