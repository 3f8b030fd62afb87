/*
 * Checks DBHelper's catalog loading against a local ApiServer: populateFromJson fed per-entity
 * responses cut from the server's combined catalog document, and update applying a server change
 * set on top of the bundled assets. DBHelper.init must run before getHelper hands back the helper,
 * and TestSupport.resetDatabase runs both before and after each test so no rows carry over.
 */
package kz.dorvaro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import kz.dorvaro.TestSupport;
import kz.dorvaro.entities.City;
import kz.dorvaro.entities.Contact;
import kz.dorvaro.entities.HistoryItem;
import kz.dorvaro.entities.Organization;
import stub.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private ApiServer server;
	private DBHelper db;

	/** A GET to the API stand-in. */
	private static JSONObject get(String path) throws Exception {
		// The fixed address and port must match where the server started in setUp listens.
		try (InputStream in = new URL("http://127.0.0.1:18080" + path).openStream()) {
			// The \\A delimiter makes Scanner return the whole body as one token; an empty body
			// throws NoSuchElementException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		server = TestSupport.startServer();
		DBHelper.init(RuntimeEnvironment.getApplication());
		db = DBHelper.getHelper();
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.resetDatabase();
	}

	private static String value(JSONObject all, String key) throws Exception {
		// Wraps one array of the combined document in a result/value envelope, e.g. the "city"
		// array becomes {"result":{"value":[...]}}; a missing key throws JSONException.
		return new JSONObject().put("result", new JSONObject().put("value", all.getJSONArray(key))).toString();
	}

	@Test
	public void populateFromJsonFillsTheCatalogFromTheNinePerEntityResponses() throws Exception {
		JSONObject all = get("/api/catalog/all");
		db.populateFromJson(value(all, "category"), value(all, "city"), value(all, "contact"), value(all, "name"),
				value(all, "organization"), value(all, "dtmfmenu"), value(all, "dtmfsubmenu"),
				value(all, "dtmfchoice"), value(all, "resources"));

		assertEquals(all.getJSONArray("organization").length(), db.getOrganizationDao().countOf());
		assertEquals(all.getJSONArray("contact").length(), db.getContactDao().countOf());
		assertEquals(2, db.getDtmfSubMenuDao().countOf());
		// The contact must come back with its city and organization filled in as linked objects,
		// not only their ids.
		Contact taxi = Contact.getByServerId(db, 513);
		assertEquals(9, taxi.city.serverId);
		assertEquals("Esil Taxi", taxi.organization.name.en);
		assertEquals(31, Contact.getByServerId(db, 507).dtmfMenuId);
		// no stored location: the first city is current
		assertEquals(17, City.getCurrent().serverId);
	}

	@Test
	public void anUpdateThatDeletesAContactDeletesItsHistoryToo() throws Exception {
		db.populateFromAssets();
		Contact gone = Contact.getByServerId(db, 503), kept = Contact.getByServerId(db, 502);
		// One history row for a contact the update removes and one for a contact it keeps.
		db.getHistoryDao().create(new HistoryItem(gone, 1000, 20));
		db.getHistoryDao().create(new HistoryItem(kept, 2000, 20));

		// update takes the change set as a JSON string, not a parsed object.
		db.update(get("/api/catalog/update?dateTime=2015-03-01%2012:00:00").toString());

		assertNull(Contact.getByServerId(db, 503));
		assertNull(Organization.getByServerId(db, 103));
		assertNotNull(Organization.getByServerId(db, 115));
		// Only the kept contact's row survives, so deleting the contact removed its history as
		// well.
		assertEquals(1, db.getHistoryDao().countOf());
		assertEquals(kept.id, db.getHistoryDao().queryForAll().get(0).contact.id);
	}
}
