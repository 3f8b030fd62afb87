/*
 * Robolectric tests of free calls made on a trial account named guest7001. setUp fills the
 * database from the catalog asset, writes the guest credentials into SipHome's preferences and
 * routes the app's bind for SipService.ACTION to one created SipService. Each test starts calls
 * from the organization card, the DTMF screen, the call history or a swipe on the organization
 * list. It then checks the calls recorded by SipEngine, the history rows, the
 * "key_free_call_count" preference, the started activities and the toasts. tearDown restores the
 * default time zone and drops the static database helper, so no test sees another's history, zone
 * or call count.
 */
package com.normetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.engine.SipEngine;
import com.normetix.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Future;

import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.Const;
import kz.dorvaro.TestSupport;
import kz.dorvaro.activity.FeedbackActivity;
import kz.dorvaro.activity.orgs.OrgInfoActivity;
import kz.dorvaro.activity.orgs.OrgsListActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Category;
import kz.dorvaro.entities.Contact;
import kz.dorvaro.entities.HistoryItem;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.menu.DtmfMenu;
import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.HistoryExpandableFragment;
import kz.dorvaro.phonebooth.fragments.OrgInfoFragment;
import kz.dorvaro.phonebooth.fragments.OrgsListFragment;
import stub.api.ApiServer;

/** Jobs 5 (SIP account), 8, 9, 11, 12: free calls on the guest account through the SIP engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreeCallTest {
	/**
	 * Remote URI that the tests expect for calls to the organization with server id 107; the
	 * in-call screen shows that organization as "Aqjol Mobile".
	 */
	private static final String AQJOL = "<sip:88000801007@127.0.0.1>";
	private Application app;
	private SharedPreferences prefs;
	private DBHelper db;
	/**
	 * The default time zone as it was before the test, kept so tearDown can put it back after the
	 * history test replaces it.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		// catalogFromAsset resets the static helper before filling it, so every server id looked
		// up below (107, 504, 507, category 8) comes from the bundled asset.
		db = TestSupport.catalogFromAsset();
		zone = TimeZone.getDefault();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(SipHome.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the service and SipHome read these credentials within
		// the same test.
		prefs.edit().putString(SipHome.KEY_ACCOUNT_USER_NAME, "guest7001").putString(SipHome.KEY_ACCOUNT_PASSWORD, "pw")
				.putBoolean(SipHome.KEY_ACCOUNT_IS_TRIAL, true).commit();
		// the OS's part: binds by action reach one created SipService
		Intent intent = new Intent(SipService.ACTION).setPackage(app.getPackageName());
		// A single service instance is created here, and every matching bind gets the binder it
		// returns.
		SipService service = Robolectric.buildService(SipService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, SipService.class), service.onBind(intent));
	}

	@After
	public void tearDown() {
		// Restoring the zone is needed because historyGroupsByLocalDay... sets a made-up zone as
		// the JVM default.
		TimeZone.setDefault(zone);
		// Resetting the database also drops the history rows and city that this test wrote.
		TestSupport.resetDatabase();
	}

	/** The account part of SipHome.onResume (Robolectric refuses its start of the service by action). */
	private void resumeMainScreen() {
		// Calls the private static method with the application as its only Context argument, so
		// that it creates or reuses the account row for the stored credentials.
		ReflectionHelpers.callStaticMethod(SipHome.class, "postStartSipService",
				ReflectionHelpers.ClassParameter.from(Context.class, app));
	}

	private static SipEngine.Call lastCall() {
		// Every call the engine has made so far, in order; the last entry is the newest.
		List<SipEngine.Call> calls = SipEngine.getInstance().getCalls();
		// Returns null when no call was made, so a test can compare the result with == to prove
		// that a click added no call.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** The in-call screen the SIP service opened for the last call. */
	private InCallActivity inCallScreen() {
		// getNextStartedActivity removes the intent it returns, so each call's screen must be
		// taken exactly once and in order.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the service's own intent, so it gets the call's extras; idling
		// afterwards runs the work it posted, so its views are filled before they are read.
		InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static String text(View root, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not found under root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void cardCallEndsInHistoryAndFeedback() throws Exception {
		// The account step runs twice, and the count of 1 below shows that the second run reuses
		// the account instead of adding a second row.
		resumeMainScreen();
		resumeMainScreen();
		Cursor accounts = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		assertEquals(1, accounts.getCount());
		accounts.close();

		// The card is opened with the local id of the organization with server id 107, not with
		// the server id itself.
		Intent card = new Intent(app, OrgInfoActivity.class)
				.putExtra(OrgInfoFragment.KEY_ORG_ID, Organization.getByServerId(db, 107).id);
		ActivityController<OrgInfoActivity> controller = Robolectric.buildActivity(OrgInfoActivity.class, card).setup();
		// Idles the looper so the card finishes its posted loading before the free-call button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().findViewById(R.id.btn_free_call).performClick();
		SipEngine.Call call = lastCall();
		// The local URI is built from the stored user name, which is used both as the display part
		// and as the SIP user.
		assertEquals("guest7001<sip:guest7001@127.0.0.1>", call.localUri);
		assertEquals(AQJOL, call.remoteUri);

		InCallActivity screen = inCallScreen();
		assertEquals("Aqjol Mobile", text(screen.getWindow().getDecorView(), R.id.tv_call_organization));
		// Hanging up must end the call and do three things: write one history row for contact 507,
		// add 1 to the free-call count, and open feedback with the remote URI.
		screen.findViewById(R.id.btn_hang_up).performClick();
		assertEquals(SipEngine.STATE_DISCONNECTED, call.state);
		List<HistoryItem> history = HistoryItem.getAll(db);
		assertEquals(1, history.size());
		assertEquals(507, history.get(0).contact.serverId);
		assertEquals(1, prefs.getInt("key_free_call_count", 0));
		// The feedback intent is read from the in-call screen, not from the application, because
		// that screen is the one that starts it.
		Intent feedback = shadowOf(screen).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(AQJOL, feedback.getStringExtra("key_remote_phone"));
	}

	@Test
	public void aGuestCallLeftWithBackCountsOnceAndTheSixthIsRefused() throws Exception {
		resumeMainScreen();
		Intent card = new Intent(app, OrgInfoActivity.class)
				.putExtra(OrgInfoFragment.KEY_ORG_ID, Organization.getByServerId(db, 107).id);
		ActivityController<OrgInfoActivity> controller = Robolectric.buildActivity(OrgInfoActivity.class, card).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Makes exactly MAX_FREE_CALLS_COUNT calls; after call i, the count must be i.
		for (int i = 1; i <= Const.MAX_FREE_CALLS_COUNT; i++) {
			controller.get().findViewById(R.id.btn_free_call).performClick();
			InCallActivity screen = inCallScreen();
			// Back finishes the in-call screen without hanging up, so the call stays active.
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
			// the screen opened again for the same call
			Robolectric.buildActivity(InCallActivity.class, screen.getIntent()).setup();
			// The screen was created twice for call i, yet the count is i, so a call is counted
			// once and not once per screen.
			assertEquals(i, prefs.getInt("key_free_call_count", 0));
			// Pausing and resuming the card mirrors a return to it before the next call.
			controller.pause().resume();
		}
		SipEngine.Call before = lastCall();
		controller.get().findViewById(R.id.btn_free_call).performClick();
		// Identity comparison: a refused click appends no new Call to the engine's list.
		assertTrue(before == lastCall());
		assertEquals(app.getString(R.string.need_sms_auth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dtmfChoiceSendsItsCodeAndMovesOnWhileTimeoutsFollowTheSuspendAction() {
		// Calls the engine directly, bypassing the account and the service, with the same URIs
		// that a card call uses, so the in-call screen opens on the DTMF menu.
		SipEngine.getInstance().makeCall("guest7001<sip:guest7001@127.0.0.1>", AQJOL);
		InCallActivity screen = inCallScreen();
		View root = screen.getWindow().getDecorView();
		ListView choices = (ListView) screen.findViewById(R.id.lv_dtmf_choices);
		assertEquals("Aqjol Mobile: main menu", text(root, R.id.tv_dtmf_title));

		// Position 0 is the first choice; its code "1" is the only digit sent, so the call's DTMF
		// log reads "1".
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		assertEquals("1", lastCall().dtmfLog.toString());
		assertEquals("Tariffs and services", text(root, R.id.tv_dtmf_title));
		assertEquals("Back to main menu", choices.getItemAtPosition(1));
		// 42 suspends to 41 after 8 s; 41 repeats itself
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		assertEquals("Aqjol Mobile: main menu", text(root, R.id.tv_dtmf_title));
		// A second 8000 ms leaves the title unchanged, because the main menu's timeout leads back
		// to itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		assertEquals("Aqjol Mobile: main menu", text(root, R.id.tv_dtmf_title));

		DtmfMenu menu = DtmfMenu.getByServerId(db, 31);
		// init is called before go, and after init the current submenu is "41", as the catch block
		// below shows.
		menu.init();
		try {
			// Index 2 is a third choice, which this menu lacks; the IllegalArgumentException must
			// leave the current submenu unchanged.
			menu.go(2);
			throw new AssertionError("no third choice");
		} catch (IllegalArgumentException e) {
			assertEquals("41", menu.getCurrentSubMenu().getId());
		}
	}

	@Test
	public void feedbackNeedsBothRatingsAndARefusalSaysNotSent() throws Exception {
		// Starts the local ApiServer; the finally block stops it even when an assertion fails, so
		// its port is free for the next test.
		ApiServer server = TestSupport.startServer();
		try {
			FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
					new Intent(app, FeedbackActivity.class).putExtra("key_remote_phone", AQJOL)).setup().get();
			View send = screen.findViewById(R.id.btn_send_feedback);
			((RatingBar) screen.findViewById(R.id.ratingBar1)).setRating(4);
			// With only one of the two ratings set, the send button stays disabled.
			assertFalse(send.isEnabled());
			((RatingBar) screen.findViewById(R.id.ratingBar2)).setRating(5);
			assertTrue(send.isEnabled());

			// no call made: no contact id, which the server refuses
			send.performClick();
			// settle waits for the request's AsyncTask and the toast it posts.
			TestSupport.settle();
			assertEquals(app.getString(R.string.feedback_not_sent), ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());

			// The contact id lives on the application object; a call would normally set it, and
			// 507 is Aqjol's contact.
			PhoneBoothApplication.getInstance().setContactId(507);
			send.performClick();
			TestSupport.settle();
			assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
			assertTrue(screen.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void historyGroupsByLocalDayNewestFirstAndKeepsClosedGroups() throws Exception {
		long now = System.currentTimeMillis();
		// a zone in which it is now 01:00 local: midnight local and midnight UTC differ
		TimeZone.setDefault(new SimpleTimeZone((int) (3600000L - now % 86400000L), "T"));
		Contact aqjol = Contact.getByServerId(db, 507);
		Contact tulpar = Contact.getByServerId(db, 504);
		// The rows are inserted out of time order, so the group order checked below has to come
		// from sorting, not from insertion.
		db.getHistoryDao().create(new HistoryItem(tulpar, now - 17 * 86400000L, 60000));
		db.getHistoryDao().create(new HistoryItem(aqjol, now - 30 * 60000L, 60000));
		db.getHistoryDao().create(new HistoryItem(tulpar, now - 2 * 3600000L, 60000));

		ExpandableListView list = history();
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Today", list.getExpandableListAdapter().getGroup(0));
		assertEquals("Yesterday", list.getExpandableListAdapter().getGroup(1));
		// The oldest group is labelled with the default date format, in the zone set above.
		assertEquals(DateFormat.getDateInstance().format(now - 17 * 86400000L),
				list.getExpandableListAdapter().getGroup(2));
		list.collapseGroup(1);
		// history() builds a new activity and fragment, so group 1 staying collapsed shows that
		// this state outlives the fragment instance.
		assertFalse(history().isGroupExpanded(1));
	}

	@Test
	public void aHistoryRowTappedWhileClearingReloadsOpensItsOwnOrganization() throws Exception {
		Contact tulpar = Contact.getByServerId(db, 504);
		// A single history row, dated now, that belongs to the Tulpar contact (server id 504).
		db.getHistoryDao().create(new HistoryItem(tulpar, System.currentTimeMillis(), 60000));
		ExpandableListView list = history();
		// The fragment is found under android.R.id.content, where history() added it.
		HistoryExpandableFragment fragment = (HistoryExpandableFragment) ((FragmentActivity) list.getContext())
				.getSupportFragmentManager().findFragmentById(android.R.id.content);

		// Choosing "clear history" starts a reload of the list through the fragment's AsyncTask.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_clear_history));
		// the reload has read the empty history but not yet shown it
		Future<?> load = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "mInitAsyncTask"), "mFuture");
		// Polls every 10 ms, with no timeout.
		while (!load.isDone())
			Thread.sleep(10);
		// Flat position 1 is the first call row below the "Today" header at position 0, which is
		// still showing the stale data.
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The click must open the organization of the row that was tapped, passed under
		// "ORG_INFO_ORG_ID"; −1 means the extra is missing.
		assertEquals(tulpar.organization.id, shadowOf(app).getNextStartedActivity().getLongExtra("ORG_INFO_ORG_ID", -1));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling delivers the reload result, so the list then shows no groups.
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	private ExpandableListView history() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so settle can wait for the loading it
		// starts.
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new HistoryExpandableFragment()).commitNow();
		TestSupport.settle();
		return (ExpandableListView) activity.findViewById(R.id.callList);
	}

	@Test
	public void rightSwipeOnAnOrganizationRowCallsIt() throws Exception {
		resumeMainScreen();
		Intent intent = new Intent(app, OrgsListActivity.class)
				.putExtra(OrgsListFragment.KEY_CATEGORY_ID, Category.getByServerId(db, 8).id);
		OrgsListActivity activity = Robolectric.buildActivity(OrgsListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.callList);
		SipEngine.Call before = lastCall();

		// A left swipe on the first row must not start a call.
		swipe(list, list.getChildAt(0), false);
		assertTrue(before == lastCall());
		swipe(list, list.getChildAt(0), true);
		assertEquals(AQJOL, lastCall().remoteUri);
		// The call started by the swipe is already in STATE_CONFIRMED in the engine.
		assertEquals(SipEngine.STATE_CONFIRMED, lastCall().state);

		// the card's gate holds for a swipe too: no trial calls left, no call
		prefs.edit().putInt("key_free_call_count", Const.MAX_FREE_CALLS_COUNT).commit();
		before = lastCall();
		swipe(list, list.getChildAt(0), true);
		assertTrue(before == lastCall());
		assertEquals(app.getString(R.string.need_sms_auth), ShadowToast.getTextOfLatestToast());
	}

	/** A finger dragged across most of the row. */
	private static void swipe(ListView list, View row, boolean right) {
		// Touch height: the row's vertical middle, in the list's coordinates.
		float y = row.getTop() + row.getHeight() / 2f;
		// Starts at 15 % and ends at 85 % of the row's width, in the swipe's direction. For a 480
		// px row, a right swipe runs from x 72 to x 408.
		float from = row.getWidth() * (right ? 0.15f : 0.85f), to = row.getWidth() * (right ? 0.85f : 0.15f);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		// The finger lifts 16 ms after the last move, at the end point.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, to, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
