/*
 * Drives the SMS sign-in screens, the guest (skip) path and the social profile screen under
 * Robolectric against a local ApiServer, and checks what ends up in the SipHome preferences file.
 * setUp creates one AuthService and maps its binder into the shadow application, so a bindService
 * for that intent from any screen reaches the same instance; it also resets the static Facebook
 * active session. sendSms builds the SMS screen and taps send. signIn then takes the recorded
 * start of the code screen, runs that screen by hand and hands its result back to the SMS screen,
 * because Robolectric neither starts activities nor delivers results by itself. tearDown undoes
 * the server and system property changes the tests make.
 */
package kz.dorvaro.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.normetix.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.dorvaro.TestSupport;
import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.activity.auth.sms.WaitForCodeActivity;
import kz.dorvaro.pb.R;
import kz.dorvaro.service.AuthService;
import stub.api.ApiServer;

/** Jobs 2-4: SMS sign-in and the guest account through AuthService, then the social profile post. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private Application app;
	/**
	 * Started fresh for each test; smsScreenMistakes stops it and starts a replacement, so
	 * tearDown always stops whichever one is current.
	 */
	private ApiServer server;
	/**
	 * The account name, password, trial flag and entered phone number are all asserted by reading
	 * this file directly.
	 */
	private SharedPreferences prefs;
	private AuthService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The tests assert on values the screens write, so this name must be the one the screens
		// use.
		prefs = app.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
		server = TestSupport.startServer();
		// the OS's part: the screens' bind reaches one created AuthService
		Intent intent = new Intent(app, AuthService.class);
		// Only onCreate runs here; the shadow mapping on the next line routes the screens'
		// bindService calls to this instance.
		service = Robolectric.buildService(AuthService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, AuthService.class), service.onBind(intent));
		// Session holds a static active session; clearing it by reflection keeps one test's
		// session from being seen by the next.
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
	}

	@After
	public void tearDown() {
		server.stop();
		// These properties are process-wide, so clearing them keeps the social profiles set in one
		// test out of later tests.
		System.clearProperty("stub.facebook.profile");
		System.clearProperty("stub.vk.profile");
	}

	/**
	 * Every click in these tests goes through here so that TestSupport.settle runs before any
	 * assertion on what the click started.
	 */
	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		TestSupport.settle();
	}

	/**
	 * The cast accepts an EditText as well, since it extends TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The SMS screen with the number typed and "send SMS" tapped (the code screen is not started). */
	private ActivityController<SmsAuthActivity> sendSms(String phone, boolean force) throws Exception {
		// force becomes the key_is_force_show_sms_auth extra; the guest test passes true to reopen
		// the SMS screen once an account already exists.
		ActivityController<SmsAuthActivity> sms = Robolectric.buildActivity(SmsAuthActivity.class,
				new Intent(app, SmsAuthActivity.class).putExtra("key_is_force_show_sms_auth", force)).setup();
		TestSupport.settle();
		((EditText) sms.get().findViewById(R.id.et_phone_number)).setText(phone);
		click(sms.get(), R.id.btn_send_sms);
		return sms;
	}

	/** Sends the SMS, then on the code screen (the SMS screen stopped under it) enters wrong codes and the right one. */
	private void signIn(ActivityController<SmsAuthActivity> sms, String... wrongCodes) throws Exception {
		// The recorded start is consumed on reading, so it can be taken only once per send; the
		// same intent is reused at the end as the request in receiveResult.
		Intent next = shadowOf(sms.get()).getNextStartedActivityForResult().intent;
		assertEquals(WaitForCodeActivity.class.getName(), next.getComponent().getClassName());
		// Pausing and stopping mirrors the SMS screen going under the code screen; it is restarted
		// only after the code screen has set its result.
		sms.pause().stop();
		WaitForCodeActivity code = Robolectric.buildActivity(WaitForCodeActivity.class, next).setup().get();
		TestSupport.settle();
		// The stored number is the 10 typed digits, so typing 7011234567 shows "+7 7011234567".
		assertEquals("An SMS code will be sent to +7 " + prefs.getString(SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, ""),
				text(code, R.id.phone_text));
		// Each wrong code must show the invalid-code error and keep the screen open; an empty
		// string counts as a wrong code.
		for (String wrong : wrongCodes) {
			((EditText) code.findViewById(R.id.et_sms_code)).setText(wrong);
			click(code, R.id.btn_ok);
			assertEquals(app.getString(R.string.error_invalid_code), text(code, R.id.tv_error_text));
			assertFalse(code.isFinishing());
		}
		// Codes are kept under the full number, 7 plus the stored digits, e.g. 77011234567.
		String number = "7" + prefs.getString(SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, "");
		((EditText) code.findViewById(R.id.et_sms_code)).setText(server.smsCode(number));
		click(code, R.id.btn_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
		// The SMS screen is brought back before the result arrives, in the order the system would
		// use; passing the original intent lets it match the result to its request.
		sms.restart().resume();
		TestSupport.settle();
		shadowOf(sms.get()).receiveResult(next, Activity.RESULT_OK, null);
	}

	@Test
	public void smsCodeSignsInAfterEmptyAndWrongCodesThenTheSocialStep() throws Exception {
		// another client registered with the service hears every answer too
		final List<Integer> heard = new ArrayList<Integer>();
		// The recording messenger stores the what code of each message the service sends to it,
		// apart from any screen.
		service.registerClient(TestSupport.recordingMessenger(heard));
		ActivityController<SmsAuthActivity> sms = sendSms("7011234567", false);
		signIn(sms, "", "99999");
		// Two wrong codes gave only one invalid-code answer, so the empty code is rejected before
		// it reaches the service.
		assertEquals(Arrays.asList(AuthService.MSG_RESPONSE_SMS_CODE_SUCCESS,
				AuthService.MSG_RESPONSE_AUTH_FAIL_INVALID_CODE, AuthService.MSG_RESPONSE_AUTH_SUCCESS), heard);

		// The user name is the full 11-digit number; the password is generated, so only its length
		// of 10 is fixed.
		assertEquals("77011234567", prefs.getString("ACCOUNT_USR_NAME", ""));
		assertEquals(10, prefs.getString("ACCOUNT_PASSWORD", "").length());
		assertFalse(prefs.getBoolean("ACCOUNT_IS_TRIAL", true));
		// After SMS sign-in the social profile screen is started and the SMS screen finishes.
		assertEquals(SocialAuthActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sms.get().isFinishing());
	}

	@Test
	public void smsScreenMistakes() throws Exception {
		SmsAuthActivity sms = sendSms("701123", false).get();
		// Six digits give the wrong-number error on the screen.
		assertEquals(app.getString(R.string.error_wrong_number), text(sms, R.id.tv_error_text));
		server.stop();
		((EditText) sms.findViewById(R.id.et_phone_number)).setText("7011234567");
		click(sms, R.id.btn_send_sms);
		// With the server stopped, a valid 10-digit number gives the network error instead.
		assertEquals(app.getString(R.string.error_network), text(sms, R.id.tv_error_text));

		server = TestSupport.startServer();
		((EditText) sms.findViewById(R.id.et_phone_number)).setText("701123456");
		// This button checks the length itself and reports by toast rather than in the error text;
		// nine digits fail.
		click(sms, R.id.btn_have_sms);
		assertEquals("The phone number must have 10 digits", ShadowToast.getTextOfLatestToast());
		((EditText) sms.findViewById(R.id.et_phone_number)).setText("7011234567");
		click(sms, R.id.btn_have_sms);
		// With 10 digits the code screen opens at once; the server holds no code for the number,
		// so no SMS was requested.
		assertEquals(WaitForCodeActivity.class.getName(),
				shadowOf(sms).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(server.smsCode("77011234567"));
	}

	@Test
	public void guestAccountThenSmsSignInRegistersIt() throws Exception {
		// No force extra here, so the screen opens as on first launch.
		ActivityController<SmsAuthActivity> sms = Robolectric.buildActivity(SmsAuthActivity.class).setup();
		TestSupport.settle();
		click(sms.get(), R.id.btn_skip);
		sms.pause().stop().destroy();
		String guest = prefs.getString("ACCOUNT_USR_NAME", "");
		String password = prefs.getString("ACCOUNT_PASSWORD", "");
		// The guest name and password are kept to compare after the later SMS sign-in.
		assertTrue(guest, guest.startsWith("guest"));
		assertTrue(prefs.getBoolean("ACCOUNT_IS_TRIAL", false));
		assertTrue(prefs.getBoolean(SocialAuthActivity.KEY_SKIP_REGISTRATION, false));
		// Skipping marks registration as skipped and goes straight to SipHome.
		assertEquals(SipHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the card's "SMS sign-in" for a guest: the server turns the guest account into the number's
		signIn(sendSms("7017770022", true));
		// The name and password are unchanged and the trial flag is cleared, so the server
		// converted the guest account rather than creating a new one.
		assertEquals(guest, prefs.getString("ACCOUNT_USR_NAME", ""));
		assertEquals(password, prefs.getString("ACCOUNT_PASSWORD", ""));
		assertFalse(prefs.getBoolean("ACCOUNT_IS_TRIAL", true));
	}

	@Test
	public void socialProfileRefusedIsClearedAcceptedIsKept() throws Exception {
		signIn(sendSms("7015550011", false));
		// the stored number no longer matches the signed-in account: the server refuses the profile
		prefs.edit().putString(SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, "7015550099").commit();
		System.setProperty("stub.facebook.profile", "id=100001;name=Ann Lee");
		SocialAuthActivity social = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
		click(social, R.id.fb_login_button);
		assertEquals(app.getString(R.string.error_wrong_number), ShadowToast.getTextOfLatestToast());
		// A refused profile shows the wrong-number toast and leaves an empty string under the key;
		// with a null default, a removed key would fail this check.
		assertEquals("", prefs.getString(SocialAuthActivity.KEY_EXTRA_INFO, null));

		// Restores the number the account was signed in with, so the server accepts the next
		// profile.
		prefs.edit().putString(SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, "7015550011").commit();
		System.setProperty("stub.vk.profile", "id=12345;first_name=Ann");
		// Drops earlier recorded starts so the check below sees only what this screen starts.
		shadowOf(app).clearNextStartedActivities();
		social = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
		click(social, R.id.vk_login_button);
		String profile = prefs.getString(SocialAuthActivity.KEY_EXTRA_INFO, "");
		// The stored profile is JSON holding the network type and the profile id.
		assertTrue(profile, profile.contains("\"social_net_type\":\"vk\"") && profile.contains("12345"));
		// An accepted profile leads to SipHome and the social screen finishes.
		assertEquals(SipHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(social.isFinishing());
	}

	@Test
	public void socialScreenOpenedFromTheCardWithAProfileStoredGoesBackToTheCard() {
		// stored as soon as the network answers, before the server has the profile
		prefs.edit().putString(SocialAuthActivity.KEY_EXTRA_INFO, "{\"social_net_type\":\"vk\"}").commit();
		SocialAuthActivity social = Robolectric.buildActivity(SocialAuthActivity.class,
				new Intent(app, SocialAuthActivity.class).putExtra(SocialAuthActivity.KEY_MANUAL_AUTH, true)).setup().get();
		// A non-empty stored profile plus KEY_MANUAL_AUTH makes the screen finish during setup
		// without starting anything.
		assertTrue(social.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
