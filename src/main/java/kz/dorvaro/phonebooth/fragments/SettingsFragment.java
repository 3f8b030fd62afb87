/*
 * Shows the static settings layout as a tab-managed fragment; refresh and the tab-manager hook do
 * nothing.
 */
package kz.dorvaro.phonebooth.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kz.dorvaro.pb.R;
import kz.dorvaro.tabs.FragmentsTabsManager;

public class SettingsFragment extends Fragment implements IManagedFragment {
	private TextView titleView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The title view is labelled only if the tab manager passed it in before the view was
		// created; a later setTitleView leaves it unchanged.
		if (titleView != null) {
			titleView.setText(R.string.settings);
		}
		
		View v = inflater.inflate(R.layout.settings_layout, container, false);

		return v;
	}

	

	@Override
	public void refresh() {
		
	}



	@Override
	public void setTitleView(TextView tv) {
		titleView = tv;	
	}



	@Override
	public void assignManager(FragmentsTabsManager tabManager, int tabId) {
		//not using
	}
}
