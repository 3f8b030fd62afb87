package kz.dorvaro.phonebooth.fragments;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Toast;

import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;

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
	
	/**
	 * A swipe calls only past the card's gates: the SMS sign-in or a trial call left, then the
	 * social sign-in where the organization needs it (a trial account passes that one).
	 */
	protected void placeGatedCall(Organization org) {
		if (!SmsAuthActivity.isSmsAuthPassedTrial(getActivity())) {
			Toast.makeText(getActivity(), R.string.need_sms_auth, Toast.LENGTH_LONG).show();
		} else if (!isSocialAuthPassed(org)) {
			Toast.makeText(getActivity(), R.string.need_social_auth, Toast.LENGTH_LONG).show();
		} else {
			placeCall(org.getPhone());
		}
	}
	
	private void setActivitySliderEnabled(boolean enabled) {
		Activity activity = getActivity();
		if (activity instanceof ISliderManager) 
			((ISliderManager)activity).setSliderEnabled(enabled);
	}
}
