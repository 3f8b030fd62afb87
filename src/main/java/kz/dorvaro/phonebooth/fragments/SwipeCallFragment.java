package kz.dorvaro.phonebooth.fragments;

import android.app.Activity;
import android.widget.ListView;

import kz.dorvaro.widget.ISliderManager;
import kz.dorvaro.widget.SwipeListViewTouchListener;

public class SwipeCallFragment extends CallFragment implements ISwipeFragment, SwipeListViewTouchListener.OnSwipeCallback {
	private SwipeListViewTouchListener touchListener = null;
	
	/**
	 * Attaches a swipe listener to the list, with this fragment as its callback; it is kept in
	 * touchListener so onChangeHorizontalSwipeState can turn swiping on and off.
	 */
	public void setSwipeListenerForListView(ListView listView) {
		touchListener = new SwipeListViewTouchListener(listView, this);
		listView.setOnTouchListener(touchListener);
	}
	
	@Override
	public void onChangeHorizontalSwipeState(boolean canSwipe) {
		if (touchListener != null)
			touchListener.setEnabled(canSwipe);
	}
	
	@Override
	public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
		setActivitySliderEnabled(true);
	}
	@Override
	public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
		setActivitySliderEnabled(true);
	}
	
	/**
	 * Disables the activity slider while a list row is being swiped, so the two gestures do not
	 * compete; a swipe to either side turns it back on.
	 */
	@Override
	public void onSwipeBegin() {
		setActivitySliderEnabled(false);
	}
	
	private void setActivitySliderEnabled(boolean enabled) {
		Activity activity = getActivity();
		if (activity instanceof ISliderManager) 
			((ISliderManager)activity).setSliderEnabled(enabled);
	}
}
