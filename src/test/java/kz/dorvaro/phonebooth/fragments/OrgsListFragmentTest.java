/*
 * Opens OrgsListActivity for a category or a name search and reads the organizations its list
 * holds, for whichever city City.setCurrent last made current. open builds the activity with a
 * category id in the intent and idles the main looper so the list is loaded before it is read.
 * category first turns a category server id into the local id the intent needs. The names helpers
 * map list items to their English names, so list order is part of each check.
 */
package kz.dorvaro.phonebooth.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.dorvaro.TestSupport;
import kz.dorvaro.activity.orgs.OrgsListActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Category;
import kz.dorvaro.entities.City;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;

/** Catalog lists on the bundled catalog: a category or a name search, for the current city. */
@RunWith(RobolectricTestRunner.class)
public class OrgsListFragmentTest {
	private DBHelper db;

	@Before
	public void setUp() {
		db = TestSupport.catalogFromAsset();
	}

	@After
	public void tearDown() {
		TestSupport.resetDatabase();
	}

	@Test
	public void categoryListsTheCitysOrganizationsInOrderPlusTheCountryWideOnes() throws Exception {
		// Banks in the default city, in list order; category 8 shows the same two rows in either
		// city, so those are country-wide.
		assertEquals(Arrays.asList("Tulpar Bank", "Alatau Bank", "Dala Bank"), names(category(5)));
		assertEquals(Arrays.asList("Aqjol Mobile", "Samal Telecom"), names(category(8)));
		ListView taxi = category(11);
		assertEquals(0, taxi.getCount());
		// An empty list shows the hint with the category's name in quotes.
		assertEquals("No organizations in \"Taxi\" for your city",
				((TextView) taxi.getRootView().findViewById(R.id.tv_empty_view_hint)).getText().toString());

		// Lists opened after the switch follow the new city, and the bank category is empty there.
		City.setCurrent(City.getByServerId(db, 9));
		assertEquals(Arrays.asList("Esil Taxi"), names(category(11)));
		assertEquals(Arrays.asList("Aqjol Mobile", "Samal Telecom"), names(category(8)));
		assertEquals(0, category(5).getCount());
	}

	@Test
	public void searchFindsOrganizationsByNameInTheCurrentCityAndCountryWide() throws Exception {
		OrgsListActivity activity = open(-2L);
		// The search view lives in the options menu's action item, not in the layout.
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
		ListView list = (ListView) activity.findViewById(R.id.callList);

		// The list filters without submitting the query, and case does not matter: BANK finds all
		// three banks.
		search.setQuery("BANK", false);
		assertEquals(Arrays.asList("Tulpar Bank", "Alatau Bank", "Dala Bank"), names(list));
		// A Cyrillic query also finds the three banks, so names in another language are matched
		// too.
		search.setQuery("банк", false);
		assertEquals(3, list.getCount());
		// Digits in a name match as well.
		search.setQuery("1414", false);
		assertEquals(Arrays.asList("Citizen line 1414"), names(list));
		// An organization of another city is not found until that city is current.
		search.setQuery("esil", false);
		assertEquals(0, list.getCount());

		City.setCurrent(City.getByServerId(db, 9));
		search.setQuery("tax", false);
		assertEquals(Arrays.asList("Esil Taxi"), names(list));
	}

	@Test
	public void rowStarTogglesTheFavoriteInTheDatabase() {
		ListView list = category(5);
		Organization tulpar = (Organization) list.getItemAtPosition(0);
		// The star in the first row's view toggles the stored favorite; a second click clears it,
		// leaving no favorites.
		list.getChildAt(0).findViewById(R.id.tbtn_favorite).performClick();
		assertTrue(Organization.getById(db, tulpar.id).isFavorite());
		assertEquals(Arrays.asList("Tulpar Bank"), names(Organization.getFavorites(db)));

		list.getChildAt(0).findViewById(R.id.tbtn_favorite).performClick();
		assertEquals(0, Organization.getFavorites(db).size());
	}

	private ListView category(long serverId) {
		try {
			// The lookup's SQLException becomes an AssertionError so callers need no throws
			// clause.
			return (ListView) open(Category.getByServerId(db, serverId).id).findViewById(R.id.callList);
		} catch (java.sql.SQLException e) {
			throw new AssertionError(e);
		}
	}

	private static OrgsListActivity open(long categoryId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrgsListActivity.class)
				.putExtra(OrgsListFragment.KEY_CATEGORY_ID, categoryId);
		OrgsListActivity activity = Robolectric.buildActivity(OrgsListActivity.class, intent).setup().get();
		// Lets posted loading finish before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static List<String> names(ListView list) {
		List<Organization> orgs = new ArrayList<Organization>();
		// getCount covers every item in the adapter, not only the laid-out rows.
		for (int i = 0; i < list.getCount(); i++)
			orgs.add((Organization) list.getItemAtPosition(i));
		return names(orgs);
	}

	private static List<String> names(List<Organization> orgs) {
		List<String> names = new ArrayList<String>();
		for (Organization org : orgs)
			names.add(org.name.en);
		return names;
	}
}
