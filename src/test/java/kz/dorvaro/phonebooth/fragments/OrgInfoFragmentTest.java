/*
 * Opens the organization card for server id 104 from the bundled catalog on an account marked as
 * trial, and checks the card's text, favorite, map and GSM call buttons and the ad form the
 * ApiServer serves for it. setUp loads the catalog, starts the server, sets the trial flag, builds
 * OrgInfoActivity with the local organization id and a list position, and then settles so the
 * server's answers are drawn. counters reads the server's per-ad shown and clicked counts by
 * reflection, so the ad test can check what the card reported. The ad test ends by restarting the
 * server on an edited copy of its data and rebuilding the card.
 */
package kz.dorvaro.phonebooth.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import kz.dorvaro.TestSupport;
import kz.dorvaro.activity.orgs.OrgInfoActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;
import stub.api.ApiServer;

/** Organization card (Tulpar Bank, server id 104, with ad 71) on a guest account, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrgInfoFragmentTest {
	private ApiServer server;
	private DBHelper db;
	private Organization tulpar;
	private OrgInfoActivity activity;

	@Before
	public void setUp() throws Exception {
		db = TestSupport.catalogFromAsset();
		server = TestSupport.startServer();
		// The card is opened by local id, so the server id is looked up first.
		tulpar = Organization.getByServerId(db, 104);
		RuntimeEnvironment.getApplication().getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences",
				Context.MODE_PRIVATE).edit().putBoolean("ACCOUNT_IS_TRIAL", true).commit();
		// Position 2 must come back unchanged in the result intent.
		Intent intent = new Intent().putExtra(OrgInfoFragment.KEY_ORG_ID, tulpar.id).putExtra(OrgInfoFragment.KEY_ORG_POSITION, 2);
		activity = Robolectric.buildActivity(OrgInfoActivity.class, intent).setup().get();
		TestSupport.settle();
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.resetDatabase();
	}

	@Test
	public void cardShowsTheOrganizationAndSavesTheFavoriteForTheList() {
		assertEquals("Tulpar Bank", text(R.id.orgName));
		assertEquals("http://www.tulpar-bank.example", text(R.id.tv_organization_url));
		assertEquals(View.GONE, activity.findViewById(R.id.view_has_dtmf_menu).getVisibility());

		activity.findViewById(R.id.btn_favorite).performClick();
		// The favorite is written to the database right away, before the card is left.
		assertTrue(Organization.getById(db, tulpar.id).isFavorite());
		activity.onBackPressed();
		// Going back sets RESULT_OK with dataChanged and the position it was given.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("dataChanged", false));
		assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(OrgInfoFragment.KEY_ORG_POSITION, -1));
	}

	@Test
	public void mapAndGsmCallLeaveTheAppWithTheOrganizationsData() {
		activity.findViewById(R.id.btn_show_on_map).performClick();
		// The coordinates appear twice: as the map center and as the query point labelled with the
		// name.
		assertEquals("geo:43.2567,76.9286?q=43.2567,76.9286(Tulpar Bank)",
				shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.btn_gsm_call).performClick();
		// Lets the confirmation dialog be posted and shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calls over GSM are charged by your operator. Call +77273301004?",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric has no dialer
		assertEquals("Phone calls are not supported on this device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adFormFromTheServerIsShownAndItsClicksAreReported() throws Exception {
		ViewGroup ad = (ViewGroup) activity.findViewById(R.id.ll_ad_wrapper);
		// Ten views for this ad: the header text first, a link at index 1, then form fields
		// addressed by ids from the server data.
		assertEquals(10, ad.getChildCount());
		assertEquals("Tulpar Bank: a deposit at 9% a year", ((TextView) ad.getChildAt(0)).getText().toString());
		// Preselected values come from the served form: a checked radio and two spinners, the
		// second holding an entry under the first one's choice.
		assertEquals(7106, ((RadioGroup) ad.findViewById(7105)).getCheckedRadioButtonId());
		assertEquals("Almaty", ((Spinner) ad.findViewById(7108)).getSelectedItem());
		assertEquals("Abay avenue branch", ((Spinner) ad.findViewById(7109)).getSelectedItem());
		// Showing the card reports one impression.
		assertEquals(1, counters()[0]);

		ad.findViewById(7111).performClick();
		// Submitting with the name empty shows a validation toast.
		assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());
		((EditText) ad.findViewById(7101)).setText("Ann");
		((EditText) ad.findViewById(7102)).setText("7011234567");
		ad.findViewById(7111).performClick();
		// The date parameter depends on the clock, so only the part of the URL before it is
		// checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
				"http://www.tulpar-bank.example/apply?name=Ann&phone=7011234567&date="));
		ad.getChildAt(1).performClick();
		assertEquals("http://www.tulpar-bank.example/deposit", shadowOf(activity).getNextStartedActivity().getDataString());
		// Clicks are reported to the server in the background, so the count is read only after
		// settling.
		TestSupport.settle();
		assertEquals(2, counters()[1]);

		// a spinner linked to one placed after it is left out; the rest of the form still shows
		server.stop();
		Path data = Files.createTempFile("catalog", ".json");
		// Points the second spinner's parent at a view placed after it; the replace needs the data
		// file's exact spacing or the copy stays unchanged.
		Files.write(data, new String(Files.readAllBytes(Paths.get(ApiServer.DEFAULT_DATA)), StandardCharsets.UTF_8)
				.replace("\"parent_id\": 7108", "\"parent_id\": 7110").getBytes(StandardCharsets.UTF_8));
		// The same port as before, so the card reaches the new server.
		server = new ApiServer(ApiServer.DEFAULT_PORT, data.toString());
		server.start();
		activity = Robolectric.buildActivity(OrgInfoActivity.class, activity.getIntent()).setup().get();
		TestSupport.settle();
		ad = (ViewGroup) activity.findViewById(R.id.ll_ad_wrapper);
		// One view fewer: the spinner with the later parent is dropped, while the submit button is
		// still there.
		assertEquals(9, ad.getChildCount());
		assertNull(ad.findViewById(7109));
		assertNotNull(ad.findViewById(7111));
	}

	/** The API stand-in's shown and clicked counts of ad 71. */
	private int[] counters() {
		// adCounters is private and keyed by ad id; each array holds the shown count at index 0
		// and the clicked count at index 1, and get gives null for an ad never counted.
		Map<Long, int[]> counters = ReflectionHelpers.getField(server, "adCounters");
		return counters.get(71L);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
