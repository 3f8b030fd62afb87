/*
 * Hosts SupportFragment in a bare FragmentActivity over the bundled catalog and checks two of its
 * parts: the speed test verdict line and the city spinner. With no server started, a real run of
 * the speed test fails and must give the no-connection verdict. The rating rules are driven by
 * building the fragment's private listener by reflection and handing it measurements directly. The
 * city test watches the preference that marks the current city as picked by hand.
 */
package kz.dorvaro.phonebooth.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.dorvaro.TestSupport;
import kz.dorvaro.activity.SplashActivity;
import kz.dorvaro.entities.City;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.SpeedTestHelper.IOnSpeedTestEventsListener;

/** Settings screen: the speed test verdict drawn from the measured ping and speeds; the city selector. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {
	private SupportFragment fragment;

	@Before
	public void setUp() {
		TestSupport.catalogFromAsset();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragment = new SupportFragment();
		// commitNow runs the transaction at once, so getView is ready in every test.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
	}

	@After
	public void tearDown() {
		TestSupport.resetDatabase();
	}

	@Test
	public void speedTestWithTheServerDownSaysNoConnection() throws Exception {
		TextView button = (TextView) fragment.getView().findViewById(R.id.speed_test);
		button.performClick();
		// The button stays disabled while a test is running.
		assertFalse(button.isEnabled());

		// No server runs here, so the test fails; once it ends the button is enabled again.
		TestSupport.settle();
		assertTrue(button.isEnabled());
		assertVerdict("No internet connection", R.drawable.speed_low, R.color.org_info_low_speed);
	}

	@Test
	public void verdictIsRatedByPingAndTheSlowerSpeed() throws Exception {
		measured(40, 900, 700);
		// A 40 ms ping with 900 KB/s down and 700 KB/s up is rated high.
		assertVerdict("Internet quality: High", R.drawable.speed_high, R.color.org_info_high_speed);
		// a fast ping, a 20 KB/s download
		measured(40, 20, 700);
		// The 20 KB/s download alone drops the verdict to low despite the fast ping and upload.
		assertVerdict("Internet quality: Low", R.drawable.speed_low, R.color.org_info_low_speed);
	}

	@Test
	public void openingKeepsTheCityAndOnlyAnotherPickedOneIsSetByHand() {
		SharedPreferences prefs = fragment.getActivity().getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
		Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.spinner_city_select);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(City.getCurrent().name.localize(), spinner.getSelectedItem());
		// The city shown at start is not a manual choice, so the key is absent altogether, not
		// merely false.
		assertFalse(prefs.contains(SplashActivity.KEY_IS_CURRENT_CITY_SET_MANUALLY));

		// Spinner positions follow City.getAll order, so picking position 2 makes that city
		// current and sets the manual flag.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(City.getAll().get(2).id, City.getCurrent().id);
		assertTrue(prefs.getBoolean(SplashActivity.KEY_IS_CURRENT_CITY_SET_MANUALLY, false));
	}

	/** Hands ping (ms) and speeds (KB/s, sent as the helper's bytes/s) to the fragment's own listener. */
	private void measured(int ping, int downKb, int upKb) throws Exception {
		// The nested class is not static, so its constructor takes the enclosing fragment as its
		// only parameter; setAccessible is needed because it is private.
		Constructor<?> c = Class.forName(SupportFragment.class.getName() + "$SpeedTestEventsListener")
				.getDeclaredConstructor(SupportFragment.class);
		c.setAccessible(true);
		IOnSpeedTestEventsListener listener = (IOnSpeedTestEventsListener) c.newInstance(fragment);
		// Ping, then download, then upload; the verdict is checked only after all three.
		listener.onFinishedPing(ping);
		// KB/s become bytes/s here, e.g. 20 KB/s is sent as 20480.
		listener.onFinishedDown(downKb * 1024f);
		listener.onFinishedUp(upKb * 1024f);
	}

	private void assertVerdict(String text, int iconId, int colorId) {
		TextView result = (TextView) fragment.getView().findViewById(R.id.tv_speed_test_result);
		assertEquals(text, result.getText().toString());
		// The left compound drawable is identified by the resource id it was created from.
		assertEquals(iconId, shadowOf(result.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(fragment.getResources().getColor(colorId), result.getCurrentTextColor());
	}
}
