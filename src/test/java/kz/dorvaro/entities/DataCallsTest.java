/*
 * Runs Organization.getBy, Organization.getAllBy and HistoryItem.deleteAllByOrgId on the catalog
 * that TestSupport.catalogFromAsset loads and returns the helper for; tearDown resets the database
 * after each test.
 */
package kz.dorvaro.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import kz.dorvaro.TestSupport;
import kz.dorvaro.db.DBHelper;

/** Job 19: Organization.getBy / getAllBy and HistoryItem.deleteAllByOrgId on the bundled catalog. */
@RunWith(RobolectricTestRunner.class)
public class DataCallsTest {
	private Application app;
	private DBHelper db;

	@Before
	public void setUp() {
		db = TestSupport.catalogFromAsset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestSupport.resetDatabase();
	}

	@Test
	public void getByAndGetAllByTakeTheSelectionsValuesAsParameters() throws Exception {
		// Selections compare local ids, so category server id 5 is turned into its local id first.
		String banks = String.valueOf(Category.getByServerId(db, 5).id);
		// The placeholders take the array's values in order: the category id, then "0".
		List<Organization> orgs = Organization.getAllBy(app, "categoryid = ? AND snrequired = ?", new String[] { banks, "0" });
		assertEquals(2, orgs.size());
		assertEquals("Tulpar Bank", orgs.get(0).name.en);
		assertEquals("Dala Bank", orgs.get(1).name.en);

		assertEquals("Alatau Bank", Organization.getBy(app, "serverid = ?", new String[] { "102" }).name.en);
		// The quoted string is bound as a plain value, so it matches no row and getBy returns
		// null.
		assertNull(Organization.getBy(app, "website = ?", new String[] { "' OR '1'='1" }));
	}

	@Test
	public void deleteAllByOrgIdDeletesOnlyThatOrganizationsHistory() throws Exception {
		Contact tulpar = Contact.getByServerId(db, 504), alatau = Contact.getByServerId(db, 502);
		db.getHistoryDao().create(new HistoryItem(tulpar, 1000, 20));
		db.getHistoryDao().create(new HistoryItem(tulpar, 2000, 20));
		db.getHistoryDao().create(new HistoryItem(alatau, 3000, 20));

		// The organization's local id is passed, not its server id; only history of contacts
		// belonging to it goes.
		HistoryItem.deleteAllByOrgId(app, tulpar.organization.id);

		List<HistoryItem> left = HistoryItem.getAll(db);
		assertEquals(1, left.size());
		assertEquals(alatau.id, left.get(0).contact.id);
	}
}
