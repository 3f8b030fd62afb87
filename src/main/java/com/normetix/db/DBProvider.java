/*
 * A content provider that keeps the SIP accounts in one SQLite table. ACCOUNT_COLUMNS is the
 * single list of columns: it yields both ACCOUNT_FULL_PROJECTION and the CREATE TABLE statement,
 * so a column added there appears in both. URI_MATCHER tells the collection URI apart from a
 * single-row URI. query, update and delete turn a single-row URI into an id condition through
 * where and whereArgs, and insert accepts only the collection URI. The database is opened through
 * the helper on each operation.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.normetix.api.SipProfile;

/**
 * Stores SIP accounts (SipProfile) in an SQLite table behind SipProfile.ACCOUNT_URI
 * (content://kz.dorvaro.pb.db/accounts, one row: .../accounts/&lt;id&gt;).
 */
public class DBProvider extends ContentProvider {

	private static final String DATABASE_NAME = "sip_accounts.db";
	/**
	 * SQLiteOpenHelper runs onCreate when it opens a database that has no version yet.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Codes that URI_MATCHER returns for the collection URI and for the single-row URI.
	 */
	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;

	/** Column names (the SipProfile field names) and their SQL types. */
	private static final String[][] ACCOUNT_COLUMNS = {
			{ SipProfile.FIELD_ID, "INTEGER PRIMARY KEY AUTOINCREMENT" },
			{ "display_name", "TEXT" }, { "wizard", "TEXT" }, { "acc_id", "TEXT" },
			{ "reg_uri", "TEXT" }, { "realm", "TEXT" }, { "username", "TEXT" }, { "data", "TEXT" },
			{ "scheme", "TEXT" }, { "auth_algo", "TEXT" }, { "force_contact", "TEXT" },
			{ "vm_nbr", "TEXT" }, { "rfc5626_instance_id", "TEXT" }, { "rfc5626_reg_id", "TEXT" },
			{ "rtp_bound_addr", "TEXT" }, { "rtp_public_addr", "TEXT" }, { "proxies", "TEXT" },
			{ "datatype", "INTEGER" }, { "transport", "INTEGER" }, { "use_srtp", "INTEGER" },
			{ "use_zrtp", "INTEGER" }, { "publish_enabled", "INTEGER" }, { "reg_timeout", "INTEGER" },
			{ "reg_delay_before_refresh", "INTEGER" }, { "contact_rewrite_method", "INTEGER" },
			{ "try_clean_registers", "INTEGER" }, { "vid_in_auto_show", "INTEGER" },
			{ "vid_out_auto_transmit", "INTEGER" }, { "rtp_port", "INTEGER" },
			{ "rtp_enable_qos", "INTEGER" }, { "rtp_qos_dscp", "INTEGER" }, { "sip_stun_use", "INTEGER" },
			{ "media_stun_use", "INTEGER" }, { "ice_cfg_use", "INTEGER" }, { "ice_cfg_enable", "INTEGER" },
			{ "ipv6_media_use", "INTEGER" }, { "mwi_enabled", "INTEGER" }, { "initial_auth", "INTEGER" },
			{ "allow_contact_rewrite", "INTEGER" }, { "allow_via_rewrite", "INTEGER" },
			{ "use_rfc5626", "INTEGER" } };

	/** Every column of the accounts table. */
	public static final String[] ACCOUNT_FULL_PROJECTION = new String[ACCOUNT_COLUMNS.length];

	static {
		// The projection keeps the order of ACCOUNT_COLUMNS, with the id first.
		for (int i = 0; i < ACCOUNT_COLUMNS.length; i++) {
			ACCOUNT_FULL_PROJECTION[i] = ACCOUNT_COLUMNS[i][0];
		}
	}

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// "#" matches only a numeric segment: accounts/3 gives ACCOUNTS_ID, while accounts/abc
		// gives NO_MATCH.
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds "CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name
			// TEXT, ...)".
			StringBuilder sql = new StringBuilder("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " (");
			for (int i = 0; i < ACCOUNT_COLUMNS.length; i++) {
				// A comma goes before every column except the first.
				sql.append(i == 0 ? "" : ", ").append(ACCOUNT_COLUMNS[i][0]).append(' ').append(ACCOUNT_COLUMNS[i][1]);
			}
			db.execSQL(sql.append(")").toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the database; it opens on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			// Directory type for the collection and item type for one row, matching the two URI
			// codes.
			return "vnd.android.cursor.dir/vnd.kz.dorvaro.pb.account";
		case ACCOUNTS_ID:
			return "vnd.android.cursor.item/vnd.kz.dorvaro.pb.account";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the collection accepts inserts. The row id comes from AUTOINCREMENT or from an id
		// given in the values.
		if (URI_MATCHER.match(uri) != ACCOUNTS) {
			throw new IllegalArgumentException("Cannot insert into URI " + uri);
		}
		long rowId = helper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and the provider then returns null instead
		// of a URI.
		if (rowId < 0) {
			return null;
		}
		// Example: row 5 gives .../accounts/5.
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// where runs before whereArgs and throws on an unknown URI, so no query reaches the
		// database for it.
		return helper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed. For an item URI this is 0 or 1.
		return helper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values,
				where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME,
				where(uri, selection), whereArgs(uri, selectionArgs));
	}

	/**
	 * The caller's selection, narrowed to the row id for an item URI ("id=?" with the id as the
	 * first argument, see whereArgs).
	 */
	private static String where(Uri uri, String selection) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return selection;
		case ACCOUNTS_ID:
			String byId = SipProfile.FIELD_ID + "=?";
			// Example: selection "realm=?" on accounts/3 becomes "id=? AND (realm=?)" with args
			// ["3", realm]. The parentheses keep an OR in the caller's selection inside the id
			// condition.
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		// Collection URIs pass the caller's arguments through unchanged, null included.
		if (URI_MATCHER.match(uri) != ACCOUNTS_ID) {
			return selectionArgs;
		}
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[extra + 1];
		// The id goes first so that it binds to the leading "id=?" placeholder.
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (extra > 0) {
			// The caller's arguments follow in their own order, matching the placeholders inside
			// the parentheses.
			System.arraycopy(selectionArgs, 0, args, 1, extra);
		}
		return args;
	}
}
