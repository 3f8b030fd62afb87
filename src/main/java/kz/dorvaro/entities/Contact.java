/*
 * Maps phone contacts, each tied to an organization and a city, to an ORMLite table and builds
 * them from server JSON. initFromJson resolves the city and organization by their server ids in
 * the database, so both must be stored first. It reads optional coordinates and passes everything
 * to init, which normalises the phone number and copies the city's server id into cityId. fromJson
 * and fromJsonArray only build objects; getByServerId and getFirstBy read stored contacts, the
 * latter returning null instead of throwing.
 */
package kz.dorvaro.entities;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.dorvaro.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Contact implements IJSONInitializable {

	public static final String TABLE_NAME = "contacts";
	public static final String FIELD_PHONE = "phone";
	public static final String FIELD_LATITUDE = "latitude";
	public static final String FIELD_LONGITUDE = "longitude";
	public static final String FIELD_GSM_PHONE = "gsmphone";
	public static final String FIELD_MENU_ID = "menuid";
	public static final String FIELD_SERVER_ID = "serverid";
	public static final String FIELD_CITY_ID = "cityid";
	public static final String FIELD_ORG_ID = "organizationid";
	public static final String CLASS_FIELD_ORGANIZATION = "organization";
	public static final String LOG_TAG = "Contact";

	@DatabaseField(generatedId = true)
	public long id;

	@DatabaseField(columnName = FIELD_LATITUDE)
	public double latitude;

	@DatabaseField(columnName = FIELD_LONGITUDE)
	public double longitude;

	/**
	 * Indexed non-null foreign column "organizationid" holding the organization reference;
	 * HistoryItem.deleteAllByOrgId filters contacts on this column. Auto-refresh follows foreign
	 * objects up to three levels deep.
	 */
	@DatabaseField(index = true, columnName = FIELD_ORG_ID, canBeNull = false, foreignAutoRefresh = true, foreign = true, maxForeignAutoRefreshLevel = 3)
	public Organization organization;

	@DatabaseField(columnName = FIELD_GSM_PHONE)
	public String gsmPhone;

	@DatabaseField(columnName = FIELD_PHONE, index = true)
	public String phone;

	/**
	 * Foreign reference to the local city row, while cityId separately keeps the city's server id.
	 */
	@DatabaseField(canBeNull = false, foreignAutoRefresh = true, foreign = true)
	public City city;

	/**
	 * Filled from the "dtmfmenuid" key.
	 */
	@DatabaseField(columnName = FIELD_MENU_ID)
	public long dtmfMenuId;

	@DatabaseField(columnName = FIELD_SERVER_ID, index = true, unique = true)
	public long serverId;

	/**
	 * Server id of the city, copied in init, so queries can filter on it in this column without
	 * going through the foreign city.
	 */
	@DatabaseField(columnName = FIELD_CITY_ID)
	public long cityId;

	public Contact() {
	}

	private Contact(JSONObject json) throws JSONException, SQLException
	{
		initFromJson(json);
	}

	private void init(String phone, String gsmPhone, City city, Organization organization,
	                  long dtmfMenuId, long serverId, double latitude, double longitude)
	{
		// Spaces are removed, so "+7 727 123" is stored as "+7727123"; phone is indexed, and
		// lookups through getFirstBy(FIELD_PHONE, ...) must use the same space-free form.
		this.phone = phone.replace(" ", "");
		this.gsmPhone = gsmPhone;
		this.city = city;
		this.organization = organization;
		this.dtmfMenuId = dtmfMenuId;
		this.serverId = serverId;
		this.longitude = longitude;
		this.latitude = latitude;
		// city must be non-null. When City.getByServerId finds no row it returns null, and this
		// line throws NullPointerException, which fromJson's catch blocks do not handle, so it
		// escapes to the caller.
		this.cityId = city.serverId;
	}

	/**
	 * Null, empty or malformed input, or a database error, gives an empty list with the error
	 * logged.
	 */
	public static List<Contact> fromJson(String json, DBHelper helper)
	{
		List<Contact> contacts;
		if (json != null && !"".equals(json)) {
			try {
				JSONObject result = new JSONObject(json).getJSONObject("result");
				JSONArray values = result.getJSONArray("value");

				return fromJsonArray(values);

			} catch (JSONException e) {
				Log.e(LOG_TAG, "JSONException", e);
			} catch (SQLException e) {
				Log.e(LOG_TAG, "SQLException", e);
			}
			contacts = new LinkedList<Contact>();
		} else {
			contacts = new LinkedList<Contact>();
		}
		return contacts;
	}

	/**
	 * Any element that fails to parse aborts the whole list.
	 */
	public static List<Contact> fromJsonArray(JSONArray values)
			throws JSONException, SQLException
	{
		List<Contact> contacts = new LinkedList<Contact>();

		for (int i = 0; i < values.length(); ++i) {
			JSONObject json = values.getJSONObject(i);
			contacts.add(new Contact(json));
		}
		return contacts;
	}

	/**
	 * @param dbHelper current database helper.
	 * @param serverId server id to search by.
	 * @return contact with given server id.
	 * @throws java.sql.SQLException throws in case of database error.
	 */
	public static Contact getByServerId(DBHelper dbHelper, long serverId) throws SQLException {
		Dao<Contact, Integer> contactDao = dbHelper.getContactDao();
		PreparedQuery<Contact> query = contactDao.queryBuilder().where().eq(FIELD_SERVER_ID, serverId).prepare();
		return contactDao.queryForFirst(query);
	}

	/**
	 * fieldName must be a column name such as FIELD_PHONE; returns null both when nothing matches
	 * and when the query fails.
	 */
	public static Contact getFirstBy(DBHelper dbHelper, String fieldName, Object value)
	{
		Contact contact = null;
		try {
			Dao<Contact, Integer> contactDao = dbHelper.getContactDao();
			PreparedQuery<Contact> query = contactDao.queryBuilder().where().eq(fieldName, value).prepare();
			contact = contactDao.queryForFirst(query);
		} catch (SQLException e) {
			Log.e(LOG_TAG, "SQLException", e);
		}
		return contact;
	}

	@Override
	public void initFromJson(JSONObject json)
			throws JSONException, SQLException
	{
		DBHelper dbHelper = DBHelper.getHelper();

		// Both ids are server ids and are resolved to local rows below.
		long cityServerId = json.getLong("cityid");
		long organizationServerId = json.getLong("organizationid");

		City city = City.getByServerId(dbHelper, cityServerId);
		Organization organization = Organization.getByServerId(dbHelper, organizationServerId);

		double lat = 0;
		double lon = 0;

		// "geoLocation" is optional: when absent the contact gets 0, 0; when present, both
		// coordinates are required or JSONException is thrown.
		JSONObject geoLocation = json.optJSONObject("geoLocation");
		if (geoLocation != null) {
			lat = geoLocation.getDouble("latitude");
			lon = geoLocation.getDouble("longitude");
		}

		// The JSON "id" becomes serverId; the local id is assigned by the database.
		init(json.getString("phone"),
				json.getString("gsmphone"),
				city,
				organization,
				json.getLong("dtmfmenuid"),
				json.getLong("id"),
				lat,
				lon);
	}

}
