/*
 * Robolectric tests of BasePrefsWizard, the form that saves a SIP account. Clicking OK on a filled
 * form finishes the form with RESULT_OK and saves a trimmed user name and the password. It stores
 * the new account's id under SipHome.KEY_ACCOUNT_ID and writes a codec priority for SILK. When the
 * form is reopened, its fields are loaded from that stored account, and saving updates the same
 * id. A blank field blocks the save and marks only that field's title.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.ui.SipHome;
import com.normetix.utils.PreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.dorvaro.pb.R;

@RunWith(RobolectricTestRunner.class)
public class BasePrefsWizardTest {

	@SuppressWarnings("deprecation")
	private static EditTextPreference field(BasePrefsWizard wizard, String key) {
		// Casts the preference with the given key; if it is missing, the result is null, and if it
		// is another kind of preference, the cast throws.
		return (EditTextPreference) wizard.findPreference(key);
	}

	private static long storedAccountId(Context c) {
		// Returns SipProfile.INVALID_ID while no account has been saved.
		return c.getSharedPreferences(SipHome.PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getLong(SipHome.KEY_ACCOUNT_ID, SipProfile.INVALID_ID);
	}

	@Test
	public void filledFormSavesTheAccountAndCodecDefaultsThenReopensItAndSavesInPlace() {
		BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
		// The surrounding spaces are trimmed before the save, so the stored user name is "alice".
		field(wizard, "username").setText(" alice ");
		field(wizard, "password").setText("secret");
		// The summary masks the password with one asterisk per character: six for "secret".
		assertEquals("******", field(wizard, "password").getSummary().toString());
		shadowOf(wizard).clickMenuItem(R.id.btn_ok);

		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		long id = storedAccountId(wizard);
		// The full projection loads the password (held in data) and acc_id along with the user
		// name.
		SipProfile account = SipProfile.getProfileFromDbId(wizard, id, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("alice", account.username);
		assertEquals("secret", account.data);
		// Only the start of acc_id is checked; the host after "@" is not asserted.
		assertTrue(account.acc_id.startsWith("<sip:alice@"));
		// Saving also sets a priority of "242" for the narrowband SILK/8000/1 codec.
		assertEquals("242", new PreferencesWrapper(wizard).getCodecPriority("SILK/8000/1", "nb", null));

		// Next time the fields come from the stored account (not from the screen's own
		// preferences), and saving updates that account.
		PreferenceManager.getDefaultSharedPreferences(wizard).edit().clear().commit();
		BasePrefsWizard again = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
		// The user name shown as the summary must come from the stored account, because the form's
		// own preferences were just cleared.
		assertEquals("alice", field(again, "username").getSummary().toString());
		field(again, "password").setText("other");
		shadowOf(again).clickMenuItem(R.id.btn_ok);

		// The stored id is unchanged, so the second save updated the row instead of adding a new
		// one.
		assertEquals(id, storedAccountId(again));
		assertEquals("other", SipProfile.getProfileFromDbId(again, id, DBProvider.ACCOUNT_FULL_PROJECTION).data);
	}

	@Test
	public void blankFieldBlocksTheSaveAndIsMarked() {
		BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
		// A user name of only spaces counts as blank.
		field(wizard, "username").setText("   ");
		field(wizard, "password").setText("secret");
		shadowOf(wizard).clickMenuItem(R.id.btn_ok);

		assertFalse(wizard.isFinishing());
		assertEquals(SipProfile.INVALID_ID, storedAccountId(wizard));
		// Only the blank field's title is turned into a Spanned (styled) title; the filled
		// password title stays plain text.
		assertTrue(field(wizard, "username").getTitle() instanceof Spanned);
		assertFalse(field(wizard, "password").getTitle() instanceof Spanned);
	}
}
