/*
 * Tells a fragment when horizontal swiping is turned on or off.
 */
package kz.dorvaro.phonebooth.fragments;

public interface ISwipeFragment {
	public void onChangeHorizontalSwipeState (boolean isHorizontalSwipeEnabled);
}
