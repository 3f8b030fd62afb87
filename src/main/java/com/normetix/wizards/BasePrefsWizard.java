/*
 * A Basic wizard is tied to this preference screen. onCreate loads the account whose id SipHome
 * stored and lets the wizard inflate and fill its preferences. While the screen is resumed, a
 * listener refreshes summaries on each edit. The OK menu item runs the save, which inserts or
 * updates the account row and then writes the codec settings.
 */
package com.normetix.wizards;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.ui.SipHome;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.impl.BaseImplementation;
import com.normetix.wizards.impl.Basic;

import kz.dorvaro.pb.R;

/**
 * The account wizard screen: shows the wizard's preferences for the stored SIP account (the one
 * SipHome keeps under KEY_ACCOUNT_ID) and saves it through DBProvider when the wizard can save.
 * Result: RESULT_OK once saved.
 */
public class BasePrefsWizard extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final BaseImplementation wizard = new Basic();
	private SipProfile account;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no stored id, INVALID_ID is passed on; saveAndFinish inserts a new row whenever the
		// built account's id is still INVALID_ID.
		long accountId = getSharedPreferences(SipHome.PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getLong(SipHome.KEY_ACCOUNT_ID, SipProfile.INVALID_ID);
		account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);

		// parent must be set first because the wizard looks up its preferences through it, and
		// those preferences exist only after the next line adds the XML.
		wizard.setParent(this);
		addPreferencesFromResource(wizard.getBasePreferenceResource());
		wizard.fillLayout(account);
		wizard.updateDescriptions();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so summaries refresh only while the screen is in
		// front and the listener does not outlive it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is not checked; any change refreshes every summary.
		wizard.updateDescriptions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// R.id.btn_ok is the id onOptionsItemSelected matches to run the save.
		menu.add(Menu.NONE, R.id.btn_ok, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.btn_ok) {
			saveAndFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only when the wizard can save: stores the account (new ones also under
	 * SipHome.KEY_ACCOUNT_ID) and the wizard's SIP settings, then closes with RESULT_OK.
	 */
	private void saveAndFinish() {
		// canSave has already marked the empty required fields red; returning keeps the screen
		// open so they can be filled.
		if (!wizard.canSave()) {
			return;
		}
		account = wizard.buildAccount(account);
		if (account.id == SipProfile.INVALID_ID) {
			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
			// The new row id is read from the returned URI and committed under KEY_ACCOUNT_ID, so
			// later reads such as CallFragment.placeCall use this account.
			account.id = ContentUris.parseId(uri);
			getSharedPreferences(SipHome.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
					.putLong(SipHome.KEY_ACCOUNT_ID, account.id).commit();
		} else {
			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
					account.getDbContentValues(), null, null);
		}
		// Codec priorities go to PreferencesWrapper's file, which SipService reads when it is
		// created.
		wizard.setDefaultParams(new PreferencesWrapper(this));
		setResult(RESULT_OK);
		finish();
	}
}
