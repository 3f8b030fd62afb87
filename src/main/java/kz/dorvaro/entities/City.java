/*
 * Maps cities with coordinates to an ORMLite table, parses them from server JSON like the other
 * entities, and keeps a process-wide current city. The current city is cached in a static volatile
 * field and persisted as its server id in KeyValuePair under KEY_CURRENT_CITY. setCurrent updates
 * both under one lock, while getCurrent fills the cache from the store on first use. Parsing
 * resolves each city's Name by server id, so names must already be stored.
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
public class City implements IJSONInitializable {
	public @DatabaseField(generatedId = true) long id;
	/**
	 * Non-null foreign reference; a city whose name lookup returned null cannot be saved.
	 */
	public @DatabaseField(foreign = true, canBeNull = false, foreignAutoCreate = true, foreignAutoRefresh = true) Name name;
	/**
	 * Unique server id; this value, not the local id, is what setCurrent persists.
	 */
	public @DatabaseField(unique = true, index = true, columnName = FIELD_SERVER_ID) long serverId;
	public @DatabaseField(columnName = FIELD_LATITUDE) double latitude;
	public @DatabaseField(columnName = FIELD_LONGITUDE) double longitude;

	public static final String FIELD_SERVER_ID = "serverid";
	public static final String FIELD_LATITUDE = "latitude";
	public static final String FIELD_LONGITUDE = "longitude";
	public static final String FIELD_NAME_ID = "nameid";

	// current kazakhstan id on server
	public static final long KAZAKHSTAN_SERVER_ID = 3;

	public static final String TAG = City.class.getName();
	/**
	 * The key is the class name followed by "_current".
	 */
	public static final String KEY_CURRENT_CITY = TAG + "_current";

	/**
	 * Null means not yet loaded or no stored city was found; in the second case every getCurrent
	 * call queries the store again.
	 */
	private static volatile City currentCity;
	private static final Object currentCitySemaphore = new Object();

	public City() {
	}

	private City(JSONObject json, DBHelper helper) throws JSONException, SQLException
	{
		initFromJson(json);
	}

	/**
	 * Same contract as the other entities: null, empty, malformed or failing input gives an empty
	 * list and a log entry.
	 */
	public static List<City> fromJson(String json, DBHelper helper)
	{
		List<City> cities;
		if (json != null && !"".equals(json)) {
			try {
				JSONObject result = new JSONObject(json).getJSONObject("result");
				JSONArray values = result.getJSONArray("value");

				return fromJsonArray(values);

			} catch (JSONException e) {
				Log.e(TAG, "JSONException", e);
			} catch (SQLException e) {
				Log.e(TAG, "SQLException", e);
			}
			cities = new LinkedList<City>();
		} else {
			cities = new LinkedList<City>();
		}
		return cities;
	}

	public static List<City> fromJsonArray(JSONArray values)
			throws JSONException, SQLException
	{
		List<City> cities = new LinkedList<City>();

		DBHelper dbHelper = DBHelper.getHelper();

		// One malformed element aborts the whole parse; the exception propagates to fromJson.
		for (int i = 0; i < values.length(); ++i) {
			JSONObject json = values.getJSONObject(i);
			cities.add(new City(json, dbHelper));
		}
		return cities;
	}

	public static City getByServerId(DBHelper helper, long id) throws SQLException {
		Dao<City, Integer> cityDao = helper.getCityDao();
		PreparedQuery<City> q = cityDao.queryBuilder().where().eq(FIELD_SERVER_ID, id).prepare();
		return cityDao.queryForFirst(q);
	}

	/**
	 * On a database error the failure is logged and an empty list is returned.
	 */
	public static List<City> getAll() {
		List<City> cities;
		try {
			DBHelper helper = DBHelper.getHelper();
			Dao<City, Integer> cityDao = helper.getCityDao();
			cities = cityDao.queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, "Can not get all cities", e);
			cities = new LinkedList<City>();
		}
		return cities;
	}

	@Override
	public void initFromJson(JSONObject json)
			throws JSONException, SQLException
	{
		// Reads "nameid", "id", "latitude" and "longitude"; a missing key throws JSONException.
		long nameId = json.getLong(FIELD_NAME_ID);
		name = Name.getByServerId(DBHelper.getHelper(), nameId);

		serverId = json.getLong("id");
		latitude = json.getDouble(FIELD_LATITUDE);
		longitude = json.getDouble(FIELD_LONGITUDE);
	}

	/**
	 * city must be non-null, since its serverId is read. The cache is set before the write, so a
	 * failing write leaves the new city cached in this process but not persisted.
	 */
	public static void setCurrent(City city) throws SQLException
	{
		synchronized (currentCitySemaphore) {
			currentCity = city;
			KeyValuePair.createOrUpdate(KEY_CURRENT_CITY, String.valueOf(city.serverId));
		}
	}

	public static City getCurrent() {
		// Double-checked lazy load; the field is volatile, so the unlocked read sees a city that
		// another thread set.
		if (currentCity == null) {
			synchronized (currentCitySemaphore) {
				if (currentCity == null) {
					currentCity = getCurrentFromDB();
				}
			}
		}
		return currentCity;
	}

	/**
	 * Returns null when the stored value is not a number, the query fails or no city has that
	 * server id.
	 */
	private static City getCurrentFromDB() {
		City c = null;
		try {
			// The stored value is a server id, so the lookup goes by serverId rather than by local
			// id.
			long cityId = Long.parseLong(KeyValuePair.byKey(KEY_CURRENT_CITY).value);
			DBHelper helper = DBHelper.getHelper();
			c = City.getByServerId(helper, cityId);
		} catch (SQLException e) {
			Log.e(TAG, "Can not get current city", e);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Can not get current city", e);
		}
		return c;
	}
}
