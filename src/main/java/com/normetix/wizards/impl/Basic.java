/*
 * Account wizard that asks only for a username and password and builds a SIP profile whose other
 * settings are all fixed. fillLayout binds the two preference fields and fills them from an
 * existing profile, so it must run before canSave or buildAccount, which read those fields.
 * canSave requires both fields to be non-empty, and buildAccount then writes the input, a fixed
 * host, proxy and credential scheme, and forced media and registration options into the given
 * profile. setDefaultParams sets codec priorities for both the "wb" and "nb" sets.
 */
package com.normetix.wizards.impl;

import android.preference.EditTextPreference;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;

import java.util.HashMap;

import kz.dorvaro.pb.R;

public class Basic extends BaseImplementation {

	protected static final String THIS_FILE = "Basic W";

	private EditTextPreference accountPassword, accountUserName;

	
	/**
	 * The keys must match those in the preferences XML returned by getBasePreferenceResource and
	 * the keys in SUMMARIES.
	 */
	private void bindFields() {
		accountUserName = (EditTextPreference) findPreference("username");
		accountPassword = (EditTextPreference) findPreference("password");
		
	}

	@Override
	public void fillLayout(final SipProfile account) {
		// Both fields stay null until this call, so every method that reads them depends on
		// fillLayout running first.
		bindFields();
		
		// Only the user part parsed from acc_id is shown, while the password comes straight from
		// the profile's data.
		SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(account.acc_id);
		accountUserName.setText(parsedInfo.userName);
		 accountPassword.setText(account.data);
	}

	/**
	 * Maps each field key to the string resource that getDefaultFieldSummary returns for it.
	 */
	private static HashMap<String, Integer> SUMMARIES = new HashMap<String, Integer>(){
		private static final long serialVersionUID = -5743705263738203615L;

		{
			put("username", R.string.w_basic_username_desc);
			put("password", R.string.w_basic_password_desc);
			
		}
	};

	@Override
	public void updateDescriptions() {
		setStringFieldSummary("username");
		setPasswordFieldSummary("password");
	}
	
	@Override
	public String getDefaultFieldSummary(String fieldName) {
		Integer res = SUMMARIES.get(fieldName);
		if(res != null) {
			return parent.getString(res);
		}
		// Keys without an entry get an empty summary rather than null.
		return "";
	}

	
	@Override
	public void setDefaultParams(PreferencesWrapper prefs) {
		
		// In the "wb" set only SILK/8000 gets a nonzero value (242); every other codec listed is
		// set to "0".
		prefs.setCodecPriority("G729/8000/1", "wb", "0");
		prefs.setCodecPriority("SILK/8000/1", "wb", "242");
		prefs.setCodecPriority("PCMU/8000/1", "wb", "0");
		prefs.setCodecPriority("PCMA/8000/1", "wb", "0");
		prefs.setCodecPriority("G722/16000/1", "wb", "0");
		prefs.setCodecPriority("iLBC/8000/1", "wb", "0");
		prefs.setCodecPriority("speex/8000/1", "wb", "0");
		prefs.setCodecPriority("speex/16000/1", "wb", "0");
		prefs.setCodecPriority("speex/32000/1", "wb", "0");
		prefs.setCodecPriority("GSM/8000/1", "wb", "0");
		prefs.setCodecPriority("SILK/12000/1", "wb", "0");
		prefs.setCodecPriority("SILK/16000/1", "wb", "0");
		prefs.setCodecPriority("SILK/24000/1", "wb", "0");
		
		// The "nb" set matches the "wb" set except that G729 gets "1" instead of "0".
		prefs.setCodecPriority("SILK/8000/1", "nb", "242");
		prefs.setCodecPriority("G729/8000/1", "nb", "1");
		prefs.setCodecPriority("PCMU/8000/1", "nb", "0");
		prefs.setCodecPriority("PCMA/8000/1", "nb", "0");
		prefs.setCodecPriority("G722/16000/1", "nb", "0");
		prefs.setCodecPriority("iLBC/8000/1", "nb", "0");
		prefs.setCodecPriority("speex/8000/1", "nb", "0");
		prefs.setCodecPriority("speex/16000/1", "nb", "0");
		prefs.setCodecPriority("speex/32000/1", "nb", "0");
		prefs.setCodecPriority("GSM/8000/1", "nb", "0");
		prefs.setCodecPriority("SILK/12000/1", "nb", "0");
		prefs.setCodecPriority("SILK/16000/1", "nb", "0");
		prefs.setCodecPriority("SILK/24000/1", "nb", "0");
	}

	@Override
	public boolean canSave() {
		boolean isValid = true;
		// Using &= instead of && makes checkField run for both fields even after the first one
		// fails.
		isValid &= checkField(accountPassword, isEmpty(accountPassword));
		isValid &= checkField(accountUserName, isEmpty(accountUserName));
		return isValid;
	}

	@Override
	public SipProfile buildAccount(SipProfile account) {
		Log.d(THIS_FILE, "begin of save ....");
		// The username is encoded for use inside the URI, while account.username below keeps the
		// raw trimmed text.
		String userName = SipUri.encodeUser( accountUserName.getText().trim());

		
		account.display_name =  "PB";
		// For example, the input "bob" gives an acc_id of the form <sip:bob@host>, with the host
		// fixed in code.
		account.acc_id = "<sip:" + userName + "@" + "203.0.113.10" + ">";

		account.reg_uri = "";

		// This is a single proxy entry built from the same fixed host, on port 5060.
		account.proxies = new String[] { "sip:" + "203.0.113.10" + ":"
				+ "5060" };

		// "*" is passed as the realm instead of a specific name.
		account.realm = "*";
		account.username = getText(accountUserName).trim();
		// This is stored as plain text, which matches the CRED_DATA_PLAIN_PASSWD datatype set
		// below.
		account.data = getText(accountPassword);
		account.scheme = "Digest";
		
		//Force values
		account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		account.transport = SipProfile.TRANSPORT_UDP;
		account.mwi_enabled = false;
		account.use_srtp = 0;
		account.use_zrtp = 0;
		account.initial_auth = false;
		account.auth_algo = "";
		account.publish_enabled = 0;
		account.reg_timeout = 1000;
		account.reg_delay_before_refresh = -1;
		account.contact_rewrite_method = 2;
		account.allow_contact_rewrite = false;
		account.allow_via_rewrite = false;
		account.force_contact = "";
		account.vm_nbr = "";
		account.try_clean_registers = 0;
		account.use_rfc5626 = false;
		account.rfc5626_instance_id = "";
		account.rfc5626_reg_id = "";
		account.vid_in_auto_show = 0;
		account.vid_out_auto_transmit = 0;
		account.rtp_port = -1;
		account.rtp_bound_addr = "";
		account.rtp_public_addr = "";
		account.rtp_enable_qos = 0;
		account.rtp_qos_dscp = 0;
		account.sip_stun_use = 0;
		account.media_stun_use = 0;
		account.ice_cfg_use = 0;
		account.ice_cfg_enable = 0;
		account.ipv6_media_use = 0;
		
		return account;
	}

	@Override
	public int getBasePreferenceResource() {
		return R.xml.w_basic_preferences;
	}

	@Override
	public boolean needRestart() {
		// Saving this wizard's account never asks for a restart.
		return false;
	}

}
