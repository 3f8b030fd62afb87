package kz.dorvaro.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import kz.dorvaro.pb.R;

/**
 * Tells a horizontal swipe of a list row from a scroll or a tap. The row follows the finger and
 * slides back on release; a swipe over a third of the row's width, or a fling, reports the row's
 * position to onSwipeRight or onSwipeLeft. Other touches go on to the list untouched, so taps still
 * reach its item click listener. Rows holding R.id.headerTitle_notSwipable (history day headers)
 * are not swiped.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {
	private final ListView mListView;
	private final OnSwipeCallback mCallback;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;

	private boolean mEnabled = true;

	private float mDownX;
	private float mDownY;
	private int mDownPosition = AdapterView.INVALID_POSITION;
	private View mDownView;
	private VelocityTracker mVelocityTracker;
	private boolean mSwiping;
	/**
	 * Set once the finger moved vertically first: the list scrolls and this gesture is no swipe.
	 */
	private boolean mScrolling;

	public interface OnSwipeCallback {
		void onSwipeLeft(ListView listView, int[] reverseSortedPositions);

		void onSwipeRight(ListView listView, int[] reverseSortedPositions);

		/**
		 * A horizontal swipe of a row has started. Every begin is followed by onSwipeLeft or
		 * onSwipeRight, with no positions when the swipe was not far enough.
		 */
		void onSwipeBegin();
	}

	public SwipeListViewTouchListener(ListView listView, OnSwipeCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mListView = listView;
		mCallback = callback;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				reset();
				if (!mEnabled)
					return false;
				int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
				if (position == AdapterView.INVALID_POSITION)
					return false;
				View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
				if (row == null || row.findViewById(R.id.headerTitle_notSwipable) != null)
					return false;
				mDownView = row;
				mDownPosition = position;
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				// The list still gets the down, so a tap or a scroll works as usual.
				return false;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null || mScrolling)
					return false;
				mVelocityTracker.addMovement(event);
				float deltaX = event.getRawX() - mDownX;
				float deltaY = event.getRawY() - mDownY;
				if (!mSwiping) {
					if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
						mSwiping = true;
						mListView.requestDisallowInterceptTouchEvent(true);
						// Cancels the list's own handling of this gesture (pressed row, tap).
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						mListView.onTouchEvent(cancel);
						cancel.recycle();
						mCallback.onSwipeBegin();
					} else if (Math.abs(deltaY) > mSlop) {
						mScrolling = true;
						return false;
					}
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					return true;
				}
				return false;
			}

			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker == null)
					return false;
				if (!mSwiping) {
					reset();
					return false;
				}
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				float deltaX = event.getRawX() - mDownX;
				float velocityX = mVelocityTracker.getXVelocity();
				float velocityY = mVelocityTracker.getYVelocity();
				boolean swiped = Math.abs(deltaX) > mDownView.getWidth() / 3
						|| (Math.abs(velocityX) >= mMinFlingVelocity
							&& Math.abs(velocityX) <= mMaxFlingVelocity
							&& Math.abs(velocityY) < Math.abs(velocityX)
							&& (velocityX > 0) == (deltaX > 0));
				int[] positions = swiped ? new int[] { mDownPosition } : new int[0];
				mDownView.animate().translationX(0);
				reset();
				if (deltaX > 0) {
					mCallback.onSwipeRight(mListView, positions);
				} else {
					mCallback.onSwipeLeft(mListView, positions);
				}
				return true;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (mSwiping) {
					mDownView.animate().translationX(0);
					reset();
					mCallback.onSwipeLeft(mListView, new int[0]);
					return false;
				}
				reset();
				return false;
			}
		}
		return false;
	}

	private void reset() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mDownView = null;
		mDownPosition = AdapterView.INVALID_POSITION;
		mSwiping = false;
		mScrolling = false;
	}
}
