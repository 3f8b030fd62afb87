/*
 * Checks FragmentsTabsManager with two tabs in a host laid out with activity_main: pushing onto a
 * tab, popping with back, and restoring the stacks and active tab through shared preferences.
 * start builds a manager under the name main with the same preferences each time, adds both tabs
 * with a fresh view each and calls onResume, so a start after onPause reads what the earlier
 * manager saved. shown idles the main looper so queued transactions have run before content_frame
 * is read.
 */
package kz.dorvaro.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.SettingsFragment;

/** Two tabs, SettingsFragment and a ListFragment, in a host with the app's content_frame. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTabsManagerTest {

	private FragmentActivity host;
	private SharedPreferences prefs;
	private TextView title;
	private View[] tabViews;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.setContentView(R.layout.activity_main);
		// Every manager started in a test shares these preferences, which is what lets the restore
		// test work.
		prefs = host.getSharedPreferences("tabs", 0);
		title = new TextView(host);
	}

	private FragmentsTabsManager start() {
		FragmentsTabsManager tabs = new FragmentsTabsManager("main", host.getSupportFragmentManager(), prefs);
		tabs.setTitleView(title);
		// New tab views for each start; clicks must go to the views of the latest manager.
		tabViews = new View[] { new View(host), new View(host) };
		tabs.addTab(SettingsFragment.class, tabViews[0], null).addTab(ListFragment.class, tabViews[1], null);
		tabs.onResume(host, prefs);
		return tabs;
	}

	/** The fragment in the content frame, once the transactions ran. */
	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void pushShowsTheTopThenBackPopsGoesHomeAndLeaves() {
		FragmentsTabsManager tabs = start();
		assertTrue(shown() instanceof SettingsFragment);
		assertTrue(shown().isVisible());
		assertEquals("Settings", title.getText().toString());

		Fragment pushed = new SettingsFragment();
		tabs.pushFragment(pushed, 1);
		// Pushing onto tab 1 makes it the active tab.
		assertEquals(1, tabs.getActiveTab());
		assertSame(pushed, shown());

		// back gives false while it handles the press itself: first it pops to the tab's root,
		// then it returns to the home tab; it gives true only at home with nothing left to pop.
		assertFalse(tabs.back());
		assertTrue(shown() instanceof ListFragment);
		assertFalse(tabs.back());
		assertTrue(tabs.isAtHome());
		assertTrue(shown() instanceof SettingsFragment);
		assertTrue(tabs.back());
	}

	@Test
	public void tabStacksAndActiveTabAreRestoredAfterPause() {
		FragmentsTabsManager tabs = start();
		tabs.pushFragment(new SettingsFragment(), 1);
		// Switching to tab 0 before pausing means tab 0 is saved as active, while tab 1 keeps its
		// pushed fragment.
		tabViews[0].performClick();
		tabs.onPause();

		FragmentsTabsManager restored = start();
		assertEquals(0, restored.getActiveTab());
		assertTrue(shown() instanceof SettingsFragment);
		tabViews[1].performClick();
		// Tab 1 comes back with the pushed fragment on top, and back pops it to the tab's root.
		assertTrue(shown() instanceof SettingsFragment);
		assertSame(restored.getActiveTabFragment(), shown());
		assertFalse(restored.back());
		assertTrue(shown() instanceof ListFragment);
	}
}
