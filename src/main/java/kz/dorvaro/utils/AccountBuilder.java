/*
 * Fills the given SipProfile in place for the app's single SIP account and returns the same
 * object. The login and password come from the app's private preferences, and the server and proxy
 * come from string resources. The other fields are fixed values.
 */
package kz.dorvaro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;

import kz.dorvaro.pb.R;

public final class AccountBuilder {
	
	private AccountBuilder(){
		
	}

	public final static SipProfile build(Context c, SipProfile account) {
		final String PB_NAME = "PhoneBooth";
		account.display_name = PB_NAME;
		SharedPreferences preferences = c.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
		// Missing credentials default to empty strings, which still produce a profile.
		String login = preferences.getString("ACCOUNT_USR_NAME", "");
		String password = preferences.getString("ACCOUNT_PASSWORD", "");
		account.data = password;
		// For login "alice" and server string S, this gives "alice<sip:" + the encoded "alice" +
		// "@S>".
		account.acc_id = login + "<sip:"
				+ SipUri.encodeUser(login) + "@"
				+ c.getResources().getString(R.string.api_sip_server)
				+ ">";
		account.reg_uri = "";

		account.proxies = new String[] { c.getResources().getString(R.string.api_sip_proxy) };

		account.realm = "*";
		account.username = login;
		account.scheme = "Digest";
		// Marks account.data as holding the password as plain text, not a digest.
		account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		account.initial_auth = false;
		account.auth_algo = "";

		account.publish_enabled = 0;
		account.reg_timeout = 1800;
		account.reg_delay_before_refresh = -1;
		account.contact_rewrite_method = 2;
		account.allow_contact_rewrite = false;

		account.allow_via_rewrite = false;
		account.force_contact = "";

		account.vm_nbr = "";
		account.try_clean_registers = 0;

		account.transport = SipProfile.TRANSPORT_UDP;

		account.mwi_enabled = false;

		account.wizard = "";
		return account;
	}
}
