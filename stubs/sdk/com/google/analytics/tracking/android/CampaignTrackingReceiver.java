/*
 * Stand-in for the Google Analytics v3 receiver
 * com.google.analytics.tracking.android.CampaignTrackingReceiver: takes the install-referrer
 * broadcast and logs its campaign, the "referrer" extra (android.util.Log, tag "GoogleAnalytics"),
 * instead of storing it for the next hit.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent == null ? null : intent.getStringExtra("referrer");
		if (referrer == null)
			Log.w(Tracker.TAG, "campaign: no referrer in " + intent);
		else
			Log.i(Tracker.TAG, "campaign (install referrer): " + referrer);
	}
}
