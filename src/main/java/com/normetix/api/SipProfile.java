/*
 * Maps one SIP account between a plain object and a row of the accounts provider.
 * getProfileFromDbId queries the row by its item URI and hands the cursor to fillFromCursor, which
 * reads only the columns the projection returned and keeps the current field value for every other
 * column. getDbContentValues goes the other way: it writes every field under its column name for
 * insert or update. Proxies are stored as one joined text column and split again on read. Booleans
 * are stored as integers and read back as true when nonzero.
 */
package com.normetix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account as stored by com.normetix.db.DBProvider. Columns carry the names of the fields;
 * proxies are stored joined by PROXIES_SEPARATOR.
 */
public class SipProfile {

	public static final String AUTHORITY = "kz.dorvaro.pb.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	/**
	 * The collection URI, used for inserting and for listing every account.
	 */
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	/**
	 * Item URIs are built by appending an id to this base, e.g. id 3 gives .../accounts/3, which
	 * the provider narrows to that row.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

	/**
	 * Marks a profile that is not stored. getProfileFromDbId returns it for a missing row, and
	 * getDbContentValues then leaves the id out so the database assigns one.
	 */
	public static final long INVALID_ID = -1;
	public static final String FIELD_ID = "id";
	/**
	 * The separator is a regular-expression metacharacter, so the split on read escapes it.
	 */
	public static final String PROXIES_SEPARATOR = "|";

	/** Credential data (field data) is the plain password. */
	public static final int CRED_DATA_PLAIN_PASSWD = 0;
	public static final int TRANSPORT_UDP = 1;

	/**
	 * Stays INVALID_ID when no row was found, which is how callers tell a missing account from a
	 * loaded one.
	 */
	public long id = INVALID_ID;
	public String display_name;
	public String wizard;
	public String acc_id;
	public String reg_uri;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public String auth_algo;
	public String force_contact;
	public String vm_nbr;
	public String rfc5626_instance_id;
	public String rfc5626_reg_id;
	public String rtp_bound_addr;
	public String rtp_public_addr;
	/**
	 * Null when the stored column is NULL or was not in the projection.
	 */
	public String[] proxies;
	public int datatype;
	public int transport;
	public int use_srtp;
	public int use_zrtp;
	public int publish_enabled;
	public int reg_timeout;
	public int reg_delay_before_refresh;
	public int contact_rewrite_method;
	public int try_clean_registers;
	public int vid_in_auto_show;
	public int vid_out_auto_transmit;
	public int rtp_port;
	public int rtp_enable_qos;
	public int rtp_qos_dscp;
	public int sip_stun_use;
	public int media_stun_use;
	public int ice_cfg_use;
	public int ice_cfg_enable;
	public int ipv6_media_use;
	/**
	 * These five are written as 1 or 0 and read back as true for any nonzero value.
	 */
	public boolean mwi_enabled;
	public boolean initial_auth;
	public boolean allow_contact_rewrite;
	public boolean allow_via_rewrite;
	public boolean use_rfc5626;

	/**
	 * Reads the account with the given id through the provider. When none is stored (or id is
	 * INVALID_ID) the result is an empty profile whose id is INVALID_ID.
	 */
	public static SipProfile getProfileFromDbId(Context context, long id, String[] projection) {
		// Every call returns a new object whose fields hold their defaults until a row is read.
		SipProfile profile = new SipProfile();
		// No query is made for INVALID_ID; the empty profile is the answer.
		if (id == INVALID_ID) {
			return profile;
		}
		// A null projection returns every column, since the provider passes it straight to
		// SQLiteDatabase.query.
		Cursor c = context.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id), projection, null, null, null);
		// ContentResolver.query may return null. The profile then stays empty with id INVALID_ID.
		if (c != null) {
			try {
				// With no matching row, moveToFirst is false and nothing is filled.
				if (c.moveToFirst()) {
					profile.fillFromCursor(c);
				}
			} finally {
				// The cursor is closed in finally, so it is released even if filling throws.
				c.close();
			}
		}
		return profile;
	}

	/**
	 * Field values by column name; the id only when the account is already stored.
	 */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		// Leaving out the id lets AUTOINCREMENT pick one on insert. A stored profile keeps its own
		// id in the values.
		if (id != INVALID_ID) {
			cv.put(FIELD_ID, id);
		}
		cv.put("display_name", display_name);
		cv.put("wizard", wizard);
		cv.put("acc_id", acc_id);
		cv.put("reg_uri", reg_uri);
		cv.put("realm", realm);
		cv.put("username", username);
		cv.put("data", data);
		cv.put("scheme", scheme);
		cv.put("auth_algo", auth_algo);
		cv.put("force_contact", force_contact);
		cv.put("vm_nbr", vm_nbr);
		cv.put("rfc5626_instance_id", rfc5626_instance_id);
		cv.put("rfc5626_reg_id", rfc5626_reg_id);
		cv.put("rtp_bound_addr", rtp_bound_addr);
		cv.put("rtp_public_addr", rtp_public_addr);
		// Example: {"a", "b"} is stored as "a|b". A null array stores NULL. An empty array stores
		// "", which reads back as an empty array.
		cv.put("proxies", proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		cv.put("datatype", datatype);
		cv.put("transport", transport);
		cv.put("use_srtp", use_srtp);
		cv.put("use_zrtp", use_zrtp);
		cv.put("publish_enabled", publish_enabled);
		cv.put("reg_timeout", reg_timeout);
		cv.put("reg_delay_before_refresh", reg_delay_before_refresh);
		cv.put("contact_rewrite_method", contact_rewrite_method);
		cv.put("try_clean_registers", try_clean_registers);
		cv.put("vid_in_auto_show", vid_in_auto_show);
		cv.put("vid_out_auto_transmit", vid_out_auto_transmit);
		cv.put("rtp_port", rtp_port);
		cv.put("rtp_enable_qos", rtp_enable_qos);
		cv.put("rtp_qos_dscp", rtp_qos_dscp);
		cv.put("sip_stun_use", sip_stun_use);
		cv.put("media_stun_use", media_stun_use);
		cv.put("ice_cfg_use", ice_cfg_use);
		cv.put("ice_cfg_enable", ice_cfg_enable);
		cv.put("ipv6_media_use", ipv6_media_use);
		// A Boolean put into ContentValues is stored by SQLite as 1 or 0.
		cv.put("mwi_enabled", mwi_enabled);
		cv.put("initial_auth", initial_auth);
		cv.put("allow_contact_rewrite", allow_contact_rewrite);
		cv.put("allow_via_rewrite", allow_via_rewrite);
		cv.put("use_rfc5626", use_rfc5626);
		return cv;
	}

	/**
	 * Only the columns present in the cursor (the query's projection) are read.
	 */
	private void fillFromCursor(Cursor c) {
		// Each helper falls back to the field's current value, so columns outside the projection
		// leave fields unchanged. For a fresh profile those are the defaults.
		id = getLong(c, FIELD_ID, id);
		display_name = getString(c, "display_name", display_name);
		wizard = getString(c, "wizard", wizard);
		acc_id = getString(c, "acc_id", acc_id);
		reg_uri = getString(c, "reg_uri", reg_uri);
		realm = getString(c, "realm", realm);
		username = getString(c, "username", username);
		data = getString(c, "data", data);
		scheme = getString(c, "scheme", scheme);
		auth_algo = getString(c, "auth_algo", auth_algo);
		force_contact = getString(c, "force_contact", force_contact);
		vm_nbr = getString(c, "vm_nbr", vm_nbr);
		rfc5626_instance_id = getString(c, "rfc5626_instance_id", rfc5626_instance_id);
		rfc5626_reg_id = getString(c, "rfc5626_reg_id", rfc5626_reg_id);
		rtp_bound_addr = getString(c, "rtp_bound_addr", rtp_bound_addr);
		rtp_public_addr = getString(c, "rtp_public_addr", rtp_public_addr);
		// The fallback is null rather than the current array, so an absent or NULL column leaves
		// proxies as they were.
		String joinedProxies = getString(c, "proxies", null);
		if (joinedProxies != null) {
			// TextUtils.split takes a regular expression, so the separator is escaped: "a|b" gives
			// ["a", "b"]. An unescaped "|" would match the empty string and split between every
			// character.
			proxies = TextUtils.split(joinedProxies, "\\" + PROXIES_SEPARATOR);
		}
		datatype = getInt(c, "datatype", datatype);
		transport = getInt(c, "transport", transport);
		use_srtp = getInt(c, "use_srtp", use_srtp);
		use_zrtp = getInt(c, "use_zrtp", use_zrtp);
		publish_enabled = getInt(c, "publish_enabled", publish_enabled);
		reg_timeout = getInt(c, "reg_timeout", reg_timeout);
		reg_delay_before_refresh = getInt(c, "reg_delay_before_refresh", reg_delay_before_refresh);
		contact_rewrite_method = getInt(c, "contact_rewrite_method", contact_rewrite_method);
		try_clean_registers = getInt(c, "try_clean_registers", try_clean_registers);
		vid_in_auto_show = getInt(c, "vid_in_auto_show", vid_in_auto_show);
		vid_out_auto_transmit = getInt(c, "vid_out_auto_transmit", vid_out_auto_transmit);
		rtp_port = getInt(c, "rtp_port", rtp_port);
		rtp_enable_qos = getInt(c, "rtp_enable_qos", rtp_enable_qos);
		rtp_qos_dscp = getInt(c, "rtp_qos_dscp", rtp_qos_dscp);
		sip_stun_use = getInt(c, "sip_stun_use", sip_stun_use);
		media_stun_use = getInt(c, "media_stun_use", media_stun_use);
		ice_cfg_use = getInt(c, "ice_cfg_use", ice_cfg_use);
		ice_cfg_enable = getInt(c, "ice_cfg_enable", ice_cfg_enable);
		ipv6_media_use = getInt(c, "ipv6_media_use", ipv6_media_use);
		// The current boolean is turned into 0 or 1 as the fallback, then compared with 0.
		mwi_enabled = getInt(c, "mwi_enabled", mwi_enabled ? 1 : 0) != 0;
		initial_auth = getInt(c, "initial_auth", initial_auth ? 1 : 0) != 0;
		allow_contact_rewrite = getInt(c, "allow_contact_rewrite", allow_contact_rewrite ? 1 : 0) != 0;
		allow_via_rewrite = getInt(c, "allow_via_rewrite", allow_via_rewrite ? 1 : 0) != 0;
		use_rfc5626 = getInt(c, "use_rfc5626", use_rfc5626 ? 1 : 0) != 0;
	}

	private static String getString(Cursor c, String column, String defaultValue) {
		// getColumnIndex returns -1 for a column the cursor does not contain.
		int i = c.getColumnIndex(column);
		// A column that is present but NULL gives null, not the default.
		return i < 0 ? defaultValue : c.getString(i);
	}

	private static int getInt(Cursor c, String column, int defaultValue) {
		int i = c.getColumnIndex(column);
		return i < 0 ? defaultValue : c.getInt(i);
	}

	/**
	 * Used only for the id, which is an INTEGER PRIMARY KEY and may exceed the int range.
	 */
	private static long getLong(Cursor c, String column, long defaultValue) {
		int i = c.getColumnIndex(column);
		return i < 0 ? defaultValue : c.getLong(i);
	}
}
