/*
 * Passes each broadcast it receives to a new Google Analytics campaign tracking receiver, which
 * handles the install referrer data.
 */
package kz.dorvaro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CampaignTrackingReceiver gaBroadcastReceiver = new CampaignTrackingReceiver();
        gaBroadcastReceiver.onReceive(context, intent);
    }
}
