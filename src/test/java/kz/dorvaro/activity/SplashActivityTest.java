/*
 * Checks that the launcher screen starts under the app's own PhoneBoothApplication, with its
 * layout, its string resources and an action bar.
 */
package kz.dorvaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.pb.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherStartsWithTheAppsOwnApplicationAndResources() {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// The check runs after the activity is set up, so it covers the application that
		// Robolectric created for this test.
		assertTrue(RuntimeEnvironment.getApplication() instanceof PhoneBoothApplication);
		assertTrue(activity.findViewById(R.id.btn_repeat) != null);
		assertEquals("PhoneBooth", activity.getString(R.string.app_name));
		assertTrue(activity.getActionBar() != null);
	}
}
