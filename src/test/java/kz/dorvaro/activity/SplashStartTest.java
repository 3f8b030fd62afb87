/*
 * Robolectric tests of the launch path, from the launcher through the handshake with the local
 * ApiServer and through DBUpdateService to the SMS screen. setUp resets the database, starts the
 * server and routes the app's bind to one created DBUpdateService. start() lets a launch run until
 * it is quiet and then stops it as leaving the screen does. The tests cover several cases: a first
 * run that fills the catalog from the asset, applies the server's update and picks the city
 * nearest to the GPS fix; later runs that keep local changes; a missing server; the api.min and
 * api.max system properties, which lead to the update dialog or debug mode; and the retry button.
 */
package kz.dorvaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.dorvaro.Const;
import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.TestSupport;
import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.db.DBUpdateService;
import kz.dorvaro.entities.City;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;
import stub.api.ApiServer;

/** Job 1: the start through the handshake and DBUpdateService to the SMS screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {
	/**
	 * The catalog's last update time as filled from the asset; a different value afterwards shows
	 * that the server's update was applied.
	 */
	private static final String ASSET_TIME = "2015-03-01 12:00:00";
	private Application app;
	private ApiServer server;
	/** Held as the OS holds it: its handler keeps it only weakly. */
	private DBUpdateService service;

	@Before
	public void setUp() throws Exception {
		// The reset comes first, so the launch behaves as a first run with no database helper.
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		server = TestSupport.startServer();
		// the OS's part: the app's bind reaches a created DBUpdateService
		Intent intent = new Intent(app, DBUpdateService.class);
		// The service is kept in a field, because its handler holds it only weakly and it would
		// otherwise be collected.
		service = Robolectric.buildService(DBUpdateService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DBUpdateService.class), service.onBind(intent));
	}

	@After
	public void tearDown() {
		server.stop();
		// The properties are cleared so that the too-old and too-new settings do not carry into
		// later tests.
		System.clearProperty("api.min");
		System.clearProperty("api.max");
		TestSupport.resetDatabase();
	}

	/** Starts the launcher, waits until it is quiet and stops it as leaving the screen does. */
	private SplashActivity start() throws Exception {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		// The first settle lets the handshake and the update finish before the screen is paused
		// and stopped.
		TestSupport.settle();
		c.pause().stop();
		// The second settle lets any work started by stopping finish before the test makes its
		// checks.
		TestSupport.settle();
		return c.get();
	}

	private void assertSmsScreenNext(SplashActivity a) {
		// getNextStartedActivity removes the intent it returns; a test that launches more than
		// once must clear the earlier intents first.
		assertEquals(SmsAuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstRunFillsTheAssetAppliesTheUpdateAndPicksTheNearestCity() throws Exception {
		// another client registered with the service hears the outcome too
		final List<Integer> heard = new ArrayList<Integer>();
		// Registers a second client by sending MSG_REGISTER_CLIENT over the service's binder, with
		// replyTo set to a recording Messenger.
		Message register = Message.obtain(null, DBUpdateService.MSG_REGISTER_CLIENT);
		register.replyTo = TestSupport.recordingMessenger(heard);
		new Messenger(service.onBind(new Intent(app, DBUpdateService.class))).send(register);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location astana = new Location(LocationManager.GPS_PROVIDER);
		astana.setLatitude(51.17);
		astana.setLongitude(71.45);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS provider is enabled, with a last known location at 51.17, 71.45, so that a
		// location is available when the nearest city is chosen.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, astana);

		assertSmsScreenNext(start());

		DBHelper db = DBHelper.getHelper();
		// The update removed organization 103, added 115 and renamed 109.
		assertNull(Organization.getByServerId(db, 103));
		assertNotNull(Organization.getByServerId(db, 115));
		assertEquals("Samal Telecom 4G", Organization.getByServerId(db, 109).name.en);
		assertNotEquals(ASSET_TIME, db.getLastUpdateTime());
		assertEquals(9, City.getCurrent().serverId);
		// The local id differs from server id 9, so the current city is found by its server id and
		// not by its local row id.
		assertNotEquals(9, City.getCurrent().id);
		// The registered client hears exactly one message: populate success.
		assertEquals(Arrays.asList(DBUpdateService.MSG_RESPONSE_DB_POPULATE_SUCCESS), heard);
	}

	@Test
	public void laterStartsOnlyUpdateAndWithoutTheServerGoOnWithLocalData() throws Exception {
		start();
		PhoneBoothApplication.getInstance().setIsFirstRun(false); // done by the SMS screen
		DBHelper db = DBHelper.getHelper();
		Organization org = Organization.getByServerId(db, 104);
		org.setFavorite(true);
		db.getOrganizationDao().update(org);
		// Drops the intent from the first launch, so the next check sees only this launch's SMS
		// screen.
		shadowOf(app).clearNextStartedActivities();

		assertSmsScreenNext(start());
		// The favorite set locally survives the update.
		assertTrue(Organization.getByServerId(db, 104).isFavorite());

		server.stop();
		assertSmsScreenNext(start());
		// Without the server, the launch shows update_fail but still goes on to the SMS screen,
		// and the favorite is kept.
		assertEquals(app.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(Organization.getByServerId(db, 104).isFavorite());
	}

	@Test
	public void tooOldAsksForAnUpdateWhoseOkOpensTheStore() throws Exception {
		System.setProperty("api.min", "11");
		// The activity is built directly instead of through start(), because the update dialog
		// must stay open to be clicked.
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.settle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_update_application), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		// The store is opened on the app's package, kz.dorvaro.pb.
		assertEquals("market://details?id=kz.dorvaro.pb", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void tooNewIsDebugModeWithTheWholeCatalogFromTheTestHost() throws Exception {
		// api.max set to "9" leads to debug mode.
		System.setProperty("api.max", "9");
		assertSmsScreenNext(start());

		assertEquals("!!! DEBUG MODE !!!", ShadowToast.getTextOfLatestToast());
		// In debug mode the API URL is the test host string taken from the resources.
		assertEquals(app.getString(R.string.api_host_test), Const.getApiUrl(app));
		DBHelper db = DBHelper.getHelper();
		assertNull(Organization.getByServerId(db, 103));
		assertNotNull(Organization.getByServerId(db, 115));
		assertNotEquals(ASSET_TIME, db.getLastUpdateTime());
	}

	@Test
	public void debugModeWithoutTheWholeCatalogSaysTheUpdateFailedAndGoesOn() throws Exception {
		System.setProperty("api.max", "9");
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		// the handshake is done once the database is opened; the catalog request follows a second later
		for (int i = 0; i < 500 && ReflectionHelpers.getStaticField(DBHelper.class, "instance") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
		TestSupport.settle();
		assertEquals(app.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
		// The activity is not stopped here; it must still move on to the SMS screen after the
		// failure.
		assertSmsScreenNext(c.get());
	}

	@Test
	public void firstRunWithoutTheServerShowsRetryWhichWorksOnceItIsBack() throws Exception {
		// With the server stopped before a first run, there is no data to go on with, so the retry
		// wrapper shows and no activity starts.
		server.stop();
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.settle();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.repeat_wrapper).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The new server replaces the old one in the field, so tearDown stops the new one.
		server = TestSupport.startServer();
		c.get().findViewById(R.id.btn_repeat).performClick();
		TestSupport.settle();
		assertSmsScreenNext(c.get());
		assertNotNull(Organization.getByServerId(DBHelper.getHelper(), 115));
	}
}
