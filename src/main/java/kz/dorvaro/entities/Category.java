/*
 * Maps a catalog category to an ORMLite table and builds categories from server JSON. fromJson
 * unwraps the "value" array inside the top-level "result" object and passes it to fromJsonArray,
 * which makes one Category per element through initFromJson. initFromJson looks up the category's
 * Name by its server id in the database, so names must be stored before categories are parsed. The
 * parse methods only build objects; the stored rows are read through the category DAO by server
 * id, by local id or all at once.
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
public class Category implements IJSONInitializable {

	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name_id";
	public static final String FIELD_LOGO = "androidlogo";
	public static final String FIELD_DEFAULT_LOGO = "defaultlogo";
	public static final String FIELD_SERVER_ID = "serverid";

	// table name in the database
	public static final String TABLE_NAME = "categories";

	/**
	 * Local key generated by the database; it is separate from serverId, which identifies the
	 * record on the server.
	 */
	@DatabaseField(generatedId = true, columnName = FIELD_ID)
	public long id;

	/**
	 * Stored as a non-null foreign reference, so a category whose name lookup returned null cannot
	 * be saved.
	 */
	@DatabaseField(canBeNull = false, columnName = FIELD_NAME, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public Name name;

	/**
	 * Unique and indexed; this is the key used to match categories to server records.
	 */
	@DatabaseField(index = true, unique = true, columnName = FIELD_SERVER_ID)
	public long serverId;

	@DatabaseField(columnName = FIELD_LOGO)
	public String logo;

	@DatabaseField(columnName = FIELD_DEFAULT_LOGO)
	public String defaultLogo;

	public Category() {
	}

	private Category(JSONObject json) throws JSONException, SQLException
	{
		initFromJson(json);
	}

	private void init(Name name, String logo, String defaultLogo, long serverId)
	{
		this.name = name;
		this.logo = logo;
		this.serverId = serverId;
		this.defaultLogo = defaultLogo;
	}

	/**
	 * Null input, empty text, malformed JSON or a database error all give an empty list, with the
	 * error logged. For example {"result":{"value":[]}} also yields an empty list.
	 */
	public static List<Category> fromJson(String json, DBHelper helper)
	{
		List<Category> categories;
		if (json != null && !"".equals(json)) {
			try {
				JSONObject result = new JSONObject(json).getJSONObject("result");
				JSONArray values = result.getJSONArray("value");

				return fromJsonArray(values);

			} catch (JSONException e) {
				Log.e(TABLE_NAME, "JSONException", e);
			} catch (SQLException e) {
				Log.e(TABLE_NAME, "SQLException", e);
			}
			// Reached only after a caught exception, because the try block returns on success.
			categories = new LinkedList<Category>();
		} else {
			categories = new LinkedList<Category>();
		}
		return categories;
	}

	public static List<Category> fromJsonArray(JSONArray values)
			throws JSONException, SQLException
	{
		List<Category> categories = new LinkedList<Category>();

		// A bad element throws out of the loop, so the caller gets no partial list.
		for (int i = 0; i < values.length(); ++i) {
			JSONObject category = values.getJSONObject(i);
			categories.add(new Category(category));
		}
		return categories;
	}

	/**
	 * A database error is logged and an empty list is returned instead of an exception.
	 */
	public static List<Category> getAll(DBHelper helper)
	{
		List<Category> categories = new LinkedList<Category>();
		Dao<Category, Integer> categoryDao = helper.getCategoryDao();
		try {
			categories = categoryDao.queryForAll();
		} catch (SQLException e) {
			Log.e(TABLE_NAME, "SQLException", e);
		}
		return categories;
	}

	/**
	 * Returns the first matching row or null; since serverId is unique, at most one row can match.
	 */
	public static Category getByServerId(DBHelper helper, long id) throws SQLException {
		Dao<Category, Integer> categoryDao = helper.getCategoryDao();
		PreparedQuery<Category> q = categoryDao.queryBuilder().where().eq(FIELD_SERVER_ID, id).prepare();
		return categoryDao.queryForFirst(q);
	}

	public static Category getById(DBHelper helper, long id) throws SQLException {
		Dao<Category, Integer> categoryDao = helper.getCategoryDao();
		PreparedQuery<Category> q = categoryDao.queryBuilder().where().eq(Category.FIELD_ID, id).prepare();
		return categoryDao.queryForFirst(q);
	}

	@Override
	public void initFromJson(JSONObject json)
			throws JSONException, SQLException
	{
		DBHelper helper = DBHelper.getHelper();
		// Reads the keys "nameid", "androidlogo", "defaultlogo" and "id"; any missing key makes
		// the org.json getters throw JSONException.
		long nameId = json.getLong("nameid");

		Name name = Name.getByServerId(helper, nameId);

		init(name,
				json.getString("androidlogo"),
				json.getString("defaultlogo"),
				json.getInt("id"));
	}
}
