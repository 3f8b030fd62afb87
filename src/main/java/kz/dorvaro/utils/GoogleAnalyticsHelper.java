package kz.dorvaro.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import kz.dorvaro.PhoneBoothApplication;

public class GoogleAnalyticsHelper {

    /**
     * Send any hit you want
     *
     * @param c Context of your application
     * @param builder MapBuilder with you data
     */
    public static void send(Context c, MapBuilder builder) {
        // In debug mode no hits are sent at all.
        if (!PhoneBoothApplication.getInstance().isDebugMode()) {
            EasyTracker easyTracker = EasyTracker.getInstance(c);
            easyTracker.send(builder.build());
        }
    }

    /**
     * Send ScreenView hit to Google Analytics.
     *
     * @param c Context of your application
     * @param screenName name of the screen to report
     */
    public static void sendView(Context c, String screenName) {
        if (!PhoneBoothApplication.getInstance().isDebugMode()) {
            Tracker easyTracker = EasyTracker.getInstance(c);
            // screen name field
            easyTracker.set("&cd", screenName);
            easyTracker.send(MapBuilder.createAppView()
                    .build());
        }
    }

}
