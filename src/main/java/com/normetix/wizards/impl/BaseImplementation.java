package com.normetix.wizards.impl;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.normetix.api.SipProfile;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.BasePrefsWizard;

/**
 * An account wizard: the preferences it shows (getBasePreferenceResource), how it fills them from
 * an account and builds the account back from them. Hosted by BasePrefsWizard, which sets parent.
 */
public abstract class BaseImplementation {

	/** The wizard screen hosting this wizard. */
	protected BasePrefsWizard parent;

	public void setParent(BasePrefsWizard parent) {
		this.parent = parent;
	}

	/** Binds the preferences and fills them from account. */
	public abstract void fillLayout(SipProfile account);

	/** Refreshes the preferences' summaries. */
	public abstract void updateDescriptions();

	/** The summary of an empty field. */
	public abstract String getDefaultFieldSummary(String fieldName);

	/** Stores the wizard's SIP settings (codec priorities). */
	public abstract void setDefaultParams(PreferencesWrapper prefs);

	/** True when every required field is filled; marks the ones that are not. */
	public abstract boolean canSave();

	/** Fills account from the preferences and returns it. */
	public abstract SipProfile buildAccount(SipProfile account);

	/** The preferences XML resource of the wizard. */
	public abstract int getBasePreferenceResource();

	/** True when the SIP service must restart to use the saved account. */
	public abstract boolean needRestart();

	@SuppressWarnings("deprecation")
	protected Preference findPreference(String key) {
		return parent.findPreference(key);
	}

	/**
	 * The field's text as summary, or its default summary when empty.
	 */
	protected void setStringFieldSummary(String fieldName) {
		EditTextPreference pref = (EditTextPreference) findPreference(fieldName);
		String text = getText(pref);
		pref.setSummary(TextUtils.isEmpty(text) ? getDefaultFieldSummary(fieldName) : text);
	}

	/**
	 * As setStringFieldSummary, with the text hidden by asterisks.
	 */
	protected void setPasswordFieldSummary(String fieldName) {
		EditTextPreference pref = (EditTextPreference) findPreference(fieldName);
		String text = getText(pref);
		pref.setSummary(TextUtils.isEmpty(text) ? getDefaultFieldSummary(fieldName)
				: text.replaceAll(".", "*"));
	}

	/**
	 * Marks the field's title red when it is not valid.
	 *
	 * @param isEmpty whether the field is empty (not valid)
	 * @return true when the field is valid
	 */
	protected boolean checkField(EditTextPreference edt, boolean isEmpty) {
		String title = edt.getTitle() == null ? "" : edt.getTitle().toString();
		if (isEmpty) {
			SpannableString marked = new SpannableString(title);
			marked.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			edt.setTitle(marked);
			return false;
		}
		edt.setTitle(title);
		return true;
	}

	/** True when the field holds nothing but white space. */
	protected boolean isEmpty(EditTextPreference edt) {
		return getText(edt).trim().length() == 0;
	}

	/** The field's text, "" when unset. */
	protected String getText(EditTextPreference edt) {
		return edt.getText() == null ? "" : edt.getText();
	}
}
