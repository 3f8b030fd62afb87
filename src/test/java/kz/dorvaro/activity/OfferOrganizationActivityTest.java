/*
 * Robolectric tests of the screen that proposes a new organization. The text it gets through
 * KEY_SEARCHED_TEXT is sent to the local ApiServer; when the server accepts it, the screen shows
 * "Message sent" and closes. An empty field is stopped at once with "Please type a message". Text
 * made only of spaces goes through the send path, ends with "Message not sent" and leaves the
 * screen open. setUp loads the catalog and starts the server, and tearDown stops the server and
 * drops the database.
 */
package kz.dorvaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kz.dorvaro.TestSupport;
import kz.dorvaro.pb.R;
import stub.api.ApiServer;

/** Offer organization: the typed text and the current city sent to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferOrganizationActivityTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		// The catalog is loaded before any screen is built, so the current city is taken from it.
		TestSupport.catalogFromAsset();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.resetDatabase();
	}

	@Test
	public void searchedTextIsOfferedAndTheScreenCloses() throws Exception {
		Intent intent = new Intent().putExtra(OfferOrganizationActivity.KEY_SEARCHED_TEXT, "Esil Taxi");
		OfferOrganizationActivity activity = Robolectric.buildActivity(OfferOrganizationActivity.class, intent).setup().get();
		// The commit click is made without typing anything, so the text sent is the one prefilled
		// from the extra.
		activity.findViewById(R.id.btn_commit).performClick();
		// settle waits for the HTTP request and for the toast posted with its result.
		TestSupport.settle();
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyTextIsNotSentAndBlankTextIsRefused() throws Exception {
		OfferOrganizationActivity activity = Robolectric.buildActivity(OfferOrganizationActivity.class).setup().get();
		activity.findViewById(R.id.btn_commit).performClick();
		// The toast is read without settling, so this check happens before any request is made.
		assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.et_org_name)).setText("   ");
		activity.findViewById(R.id.btn_commit).performClick();
		TestSupport.settle();
		// This toast comes only after settling, so it is the result of a request sent in the
		// background.
		assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
