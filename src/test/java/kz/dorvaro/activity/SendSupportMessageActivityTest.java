/*
 * Robolectric tests of the support message screen against the local ApiServer. The send helper
 * types a message and an e-mail address, clicks commit and waits for the request and its toast. An
 * accepted message shows "Message sent" and closes the screen. A refused one shows the server's
 * first error text unchanged and leaves the screen open.
 */
package kz.dorvaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Support message: sent to the API stand-in, accepted or refused with its first error. */
@RunWith(RobolectricTestRunner.class)
public class SendSupportMessageActivityTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		// A new server is started for each test and stopped in tearDown, so the two tests do not
		// share a port.
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void acceptedMessageSaysSentAndCloses() throws Exception {
		SendSupportMessageActivity activity = send("Calls drop after a minute", "ann@example.com");
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedMessageShowsTheServersFirstErrorAndStays() throws Exception {
		SendSupportMessageActivity activity = send("Calls drop after a minute", "ann-at-example");
		// The toast carries the server's error text, including the e-mail address that was
		// rejected.
		assertEquals("E-mail address 'ann-at-example' is not valid", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	private SendSupportMessageActivity send(String text, String email) throws Exception {
		SendSupportMessageActivity activity = Robolectric.buildActivity(SendSupportMessageActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_message)).setText(text);
		((EditText) activity.findViewById(R.id.et_email)).setText(email);
		activity.findViewById(R.id.btn_commit).performClick();
		// settle waits for the request's AsyncTask and for the main looper, so the toast and the
		// finishing state are final when send returns.
		TestSupport.settle();
		return activity;
	}
}
