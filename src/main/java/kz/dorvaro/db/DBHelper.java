/*
 * Owns the app's single ORMLite SQLite database: a reference-counted shared helper, table
 * creation, a per-class DAO cache, and loading catalog data from JSON. Callers pair DBHelper.init
 * with release and use getHelper in between. Full loads drop and recreate every table, then insert
 * DTMF menus, sub-menus and choices, check the menus, and insert names, images, cities,
 * categories, organizations and contacts in one transaction before picking the current city from
 * stored coordinates. Incremental update applies per-entity deleted, added and updated lists in
 * the same order inside one transaction and records the server's dateTime as the last update time.
 */
package kz.dorvaro.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import kz.dorvaro.entities.Category;
import kz.dorvaro.entities.City;
import kz.dorvaro.entities.Contact;
import kz.dorvaro.entities.HistoryItem;
import kz.dorvaro.entities.IJSONInitializable;
import kz.dorvaro.entities.Image;
import kz.dorvaro.entities.KeyValuePair;
import kz.dorvaro.entities.Name;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.menu.DtmfChoice;
import kz.dorvaro.menu.DtmfMenu;
import kz.dorvaro.menu.DtmfSubMenu;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.AssetsHelper;
import kz.dorvaro.utils.GpsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Any increase over an installed database's version makes onUpgrade discard all tables and
     * reload them from the bundled assets.
     */
    private static final int DATABASE_VERSION = 1121;

    private static final String DATABASE_NAME = "PhoneBoothDB.db";

    /**
     * Per-entity DAO cache filled lazily by getCachedDao; a class whose DAO failed to build gets
     * no entry, so the next call tries again.
     */
    private HashMap<Class<?>, Dao<?, ?>> daos = new HashMap<Class<?>, Dao<?, ?>>();

    private static final String THIS_FILE = "DBHelper";

	private Context context;
	
	/**
	 * Keeps the context for reading preferences, string resources and assets during population.
	 */
	public DBHelper(Context context) throws PackageManager.NameNotFoundException {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		this.context = context;
	}

	private static DBHelper instance = null;
	/**
	 * Number of init calls not yet matched by release; the shared helper is closed only when it
	 * falls back to zero.
	 */
	private static int instanceCount = 0;
	private static Object locker = new Object();
	
	/**
	 * Each call must be matched by one release; the first call obtains the helper from
	 * OpenHelperManager, later calls only raise the count.
	 */
	public static synchronized void init(Context context){
		if (instance == null){
			synchronized (locker) {
				if (instance == null){
					instance = OpenHelperManager.getHelper(context, DBHelper.class);
				}
			}
		}
		instanceCount++;
	}
	
	/**
	 * When the last holder releases, the helper is closed, handed back to OpenHelperManager and
	 * cleared, so getHelper throws until init runs again.
	 */
	public static synchronized void release(){
		instanceCount--;
		if(instanceCount == 0){
			synchronized (locker) {
				if (instanceCount == 0) {
					instance.close();
					OpenHelperManager.releaseHelper();
					instance = null;
				}
			}
		}
	}
	
	public static DBHelper getHelper(){
		if (instance == null){
			throw new IllegalStateException("DBHelper should be inited with DBHelper.init(context) before using");
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Upgrading from any older version drops every table, history included, rebuilds the
		// schema and reloads the bundled asset data.
		if (oldVersion < newVersion) {
			dropTables(connectionSource);
			createTables(connectionSource);	
			populateFromAssets();
		}
	}

	private void createTables(ConnectionSource connectionSource) {
		// A failure here is only logged, so tables created before the failing one remain and the
		// later ones are absent.
		try {
			TableUtils.createTable(connectionSource, Category.class);
			
			TableUtils.createTable(connectionSource, DtmfMenu.class);
			TableUtils.createTable(connectionSource, DtmfSubMenu.class);
			TableUtils.createTable(connectionSource, DtmfChoice.class);
			
			TableUtils.createTable(connectionSource, City.class);
			TableUtils.createTable(connectionSource, Contact.class);
			TableUtils.createTable(connectionSource, HistoryItem.class);
			TableUtils.createTable(connectionSource, Image.class);
			TableUtils.createTable(connectionSource, Name.class);
			TableUtils.createTable(connectionSource, Organization.class);
			TableUtils.createTable(connectionSource, KeyValuePair.class);
		} catch (SQLException e) {
			Log.e("DBHelper", "SQLException", e);
		}
	}

	private void dropTables(ConnectionSource connectionSource){
		try {
			// The true flag tells ORMLite to ignore errors, such as a table that does not exist.
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, DtmfMenu.class, true);
			TableUtils.dropTable(connectionSource, DtmfSubMenu.class, true);
			TableUtils.dropTable(connectionSource, DtmfChoice.class, true);
			TableUtils.dropTable(connectionSource, City.class, true);
			TableUtils.dropTable(connectionSource, Contact.class, true);	
			TableUtils.dropTable(connectionSource, HistoryItem.class, true);
			TableUtils.dropTable(connectionSource, Image.class, true);
			TableUtils.dropTable(connectionSource, Name.class, true);
			TableUtils.dropTable(connectionSource, Organization.class, true);
			TableUtils.dropTable(connectionSource, KeyValuePair.class, true);
		} catch (SQLException e) {
			Log.e("DBHelper", "SQLException", e);
		}
	}
	
	public Dao<Category, Integer> getCategoryDao(){
		return getCachedDao(Category.class);
	}

	public Dao<City, Integer> getCityDao(){
		return getCachedDao(City.class);
	}

	public Dao<Contact, Integer> getContactDao(){
		return getCachedDao(Contact.class);
	}

	public Dao<HistoryItem, Integer> getHistoryDao(){
		return getCachedDao(HistoryItem.class);
	}
	
	public Dao<Name, Integer> getNameDao(){
		return getCachedDao(Name.class);
	}

	public Dao<Organization, Integer> getOrganizationDao(){
		return getCachedDao(Organization.class);
	}
	
	public Dao<DtmfMenu, Integer> getDtmfMenuDao(){
		return getCachedDao(DtmfMenu.class);
	}

	public Dao<DtmfSubMenu, Integer> getDtmfSubMenuDao(){
		return getCachedDao(DtmfSubMenu.class);
	}
	
	public Dao<DtmfChoice, Integer> getDtmfChoiceDao(){
		return getCachedDao(DtmfChoice.class);
	}
	
	public Dao<Image, Integer> getImageDao(){
		return getCachedDao(Image.class);
	}
	
	public Dao<KeyValuePair, Integer> getKeyValuePairDao() {
		return getCachedDao(KeyValuePair.class);
	}
	
	/**
	 * Returns the cached DAO for the class or builds one with getDao; on SQLException it logs and
	 * returns null.
	 */
	private <D extends Dao<T, ?>, T> D getCachedDao(Class<T> clazz) {
		D dao;
		if (!daos.containsKey(clazz)){
			dao = null;
			try {
				dao = (D)getDao(clazz);
				daos.put(clazz, dao);
			} catch (SQLException e) {
				Log.e("DBHelper", "SQLException", e);
			}
		}else{
			dao = (D)daos.get(clazz);			
		}
		return dao;
	}

	public boolean populateFromAssets(){
		// Starts from empty tables, then loads the JSON bundle whose asset path is held in a
		// string resource.
		dropTables(connectionSource);
		createTables(connectionSource);		
		String jsonString = getTextFromAssets(R.string.assets_json_all_separated);
		return populate(jsonString);
	}
	
	public boolean populateFromJson(String allJson){
		dropTables(connectionSource);
		createTables(connectionSource);		
		return populate(allJson);
	}
	
	/**
	 * Returns true only when the whole transaction commits; ORMLite rolls back on any exception
	 * from the callable and rethrows non-SQL ones wrapped as SQLException, so JSON errors also
	 * yield false.
	 */
	private boolean populate(final String jsonString) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(getConnectionSource(),
					new Callable<Void>() {
						public Void call() throws Exception {						
							JSONObject root = new JSONObject(jsonString);
							// Refuses to load over a database that already holds a last update
							// time; the exception aborts the transaction.
							if (getLastUpdateTime() != null){
								throw new IllegalStateException("Database already populated from assets");
							}
							// The three DTMF tables are filled before checkAllDtmfMenus runs over
							// the stored menus.
							createCollection(DtmfMenu.fromJsonArray(root.getJSONArray(JSON_KEY_DTMF_MENU)), DtmfMenu.class);
							createCollection(DtmfSubMenu.fromJsonArray(root.getJSONArray(JSON_KEY_DTMF_SUB_MENU)), DtmfSubMenu.class);
							createCollection(DtmfChoice.fromJsonArray(root.getJSONArray(JSON_KEY_DTMF_CHOICE)), DtmfChoice.class);
							checkAllDtmfMenus();
							createCollection(Name.fromJsonArray(root.getJSONArray(JSON_KEY_NAME)), Name.class);
							createCollection(Image.fromJsonArray(root.getJSONArray(JSON_KEY_RESOURCES)), Image.class);
							createCollection(City.fromJsonArray(root.getJSONArray(JSON_KEY_CITY)), City.class);
							createCollection(Category.fromJsonArray(root.getJSONArray(JSON_KEY_CATEGORY)), Category.class);
							createCollection(Organization.fromJsonArray(root.getJSONArray(JSON_KEY_ORGANIZATION)), Organization.class);
							createCollection(Contact.fromJsonArray(root.getJSONArray(JSON_KEY_CONTACT)), Contact.class);
							
							// The bundle's dateTime becomes the stored last update time; when no
							// location is stored, setCurrentCityFromPrefs needs at least one city,
							// otherwise its RuntimeException rolls the whole load back.
							setLastUpdateTime(root.getString(JSON_KEY_UPDATE_TIME));
							setCurrentCityFromPrefs();
							return null;
						}
					});
			result = true;
		} catch (SQLException e) {			
			Log.e("DBHelper", "Failed to populate DB", e);
			result = false;
		}
		return result;
	}
		
	/**
	 * Refills the catalog from the per-entity responses, in the order populate stores them.
	 */
	public void populateFromJson(final String categoryJson,
			final String cityJson, final String contactJson, final String nameJson,
			final String organizationJson, final String dtmfMenuJson, final String dtmfSubMenuJson, final String dtmfChoiceJson, final String resourcesJson) {
		// Tables are dropped and recreated outside the transaction, so a failed load leaves them
		// empty; failures are only logged, and unlike populate no update time is written.
		dropTables(connectionSource);
		createTables(connectionSource);
		try {
			TransactionManager.callInTransaction(getConnectionSource(),
					new Callable<Void>() {
						public Void call() throws Exception {
							// Each fromJson parses its own response; the four parsers given
							// DBHelper.this run after the DTMF, name and image rows are stored.
							createCollection(DtmfMenu.fromJson(dtmfMenuJson), DtmfMenu.class);
							createCollection(DtmfSubMenu.fromJson(dtmfSubMenuJson), DtmfSubMenu.class);
							createCollection(DtmfChoice.fromJson(dtmfChoiceJson), DtmfChoice.class);
							checkAllDtmfMenus();
							createCollection(Name.fromJson(nameJson), Name.class);
							createCollection(Image.fromJson(resourcesJson), Image.class);
							createCollection(City.fromJson(cityJson, DBHelper.this), City.class);
							createCollection(Category.fromJson(categoryJson, DBHelper.this), Category.class);
							createCollection(Organization.fromJson(organizationJson, DBHelper.this), Organization.class);
							createCollection(Contact.fromJson(contactJson, DBHelper.this), Contact.class);
							setCurrentCityFromPrefs();
							return null;
						}
					});
		} catch (SQLException e) {
			Log.e("DBHelper", "Failed to populate DB", e);
		}
	}

	private static final String JSON_KEY_DTMF_MENU = "dtmfmenu";
	private static final String JSON_KEY_CONTACT = "contact";
	private static final String JSON_KEY_ORGANIZATION = "organization";
	private static final String JSON_KEY_CATEGORY = "category";
	private static final String JSON_KEY_CITY = "city";
	private static final String JSON_KEY_NAME = "name";
	/**
	 * Keys of each per-entity object in an update payload: deleted holds server ids, added holds
	 * entity JSON, updated holds entity JSON carrying an id.
	 */
	private static final String JSON_KEY_DELETED = "deleted";
	private static final String JSON_KEY_ADDED = "added";
	private static final String JSON_KEY_UPDATED = "updated";
	private static final String JSON_KEY_DTMF_CHOICE = "dtmfchoice";
	private static final String JSON_KEY_DTMF_SUB_MENU = "dtmfsubmenu";
	private static final String JSON_KEY_UPDATE_TIME = "dateTime";
	private static final String JSON_KEY_RESOURCES = "resources";
	
	/**
	 * Names of static methods looked up by reflection on entity classes, as
	 * getByServerId(DBHelper, long) and fromJsonArray(JSONArray).
	 */
	public static final String METHOD_GET_BY_SERVER_ID_NAME  = "getByServerId";
	public static final String METHOD_INIT_FROM_JSON_ARRAY_NAME  = "fromJsonArray";
	
	/**
	 * Inserts items one by one through the cached DAO; on failure the log names the 1-based
	 * position of the failing item, e.g. 3 for the third, and the exception is rethrown so the
	 * enclosing transaction rolls back.
	 */
	private <T> void createCollection(Iterable<T> collection, Class<T> clazz) throws SQLException{
		Log.i("PhoneBoothDB.db", "Create Collection for " + clazz.getName());
		Dao<T, Integer> dao = getCachedDao(clazz);
		int count = 0;
		try{
			for (T item : collection) {
				++count;
				dao.create(item);
			}
		}catch(SQLException e){
			Log.e("DBHelper", "On Create: " + "SQLException on number: " + count, e);
			throw e;
		}
		Log.i("DBHelper", "Created collection with size:" + count);
	}
	
	/**
	 * Returns null both when the key is missing and when the lookup throws SQLException.
	 */
	public String getLastUpdateTime() {
		try {		
			KeyValuePair time = KeyValuePair.byKey("last_update_date_time");
			if (time != null)
				return time.value;
		} catch (SQLException e) {
			Log.e("DBHelper", "SQLException", e);
		}
		return null;
	}
		
	private String getTextFromAssets(int pathId){
		return AssetsHelper.getTextFromAssets(context, context.getString(pathId));
	}
	
	/** Returns whether the update was applied; on a bad payload or a failed transaction nothing changes. */
	public boolean update(String updJson) {
		try {
			// The root is parsed before the transaction starts, so malformed JSON returns false
			// before any table is touched.
			final JSONObject root = new JSONObject(updJson);
			
			TransactionManager.callInTransaction(getConnectionSource(),
				new Callable<Void>() {
					public Void call() throws Exception {						
						Log.i("DBHelper", "Begin transaction");
						// DtmfSubMenu deletions match a column named serverId, the other entities
						// a column named serverid.
						deleteCreateUpdate(root, DtmfMenu.class, "serverid", JSON_KEY_DTMF_MENU);
						deleteCreateUpdate(root, DtmfSubMenu.class, "serverId", JSON_KEY_DTMF_SUB_MENU);
						deleteCreateUpdate(root, DtmfChoice.class, "serverid", JSON_KEY_DTMF_CHOICE);
						checkAllDtmfMenus();
						
						deleteCreateUpdate(root, Name.class, "serverid", JSON_KEY_NAME);
						deleteCreateUpdate(root, Image.class, "serverid", JSON_KEY_RESOURCES);
						deleteCreateUpdate(root, City.class, "serverid", JSON_KEY_CITY);
						deleteCreateUpdate(root, Category.class, "serverid", JSON_KEY_CATEGORY);
						deleteCreateUpdate(root, Organization.class, "serverid", JSON_KEY_ORGANIZATION);
						// History rows must go before contacts, because the subquery finds them
						// through the local ids of contacts still present.
						deleteUnnecessaryHistory(root);
						deleteCreateUpdate(root, Contact.class, "serverid", JSON_KEY_CONTACT);
						
						// Stored only after every entity succeeded; a missing dateTime throws and
						// rolls everything back.
						setLastUpdateTime(root.getString(JSON_KEY_UPDATE_TIME));
						return null;
					}
				}); 
			Log.i("DBHelper", "Transaction success");
			return true;
		} catch (JSONException e) {
			Log.e("DBHelper", "JSONException", e);
		} catch (SQLException e) {
			Log.e("DBHelper", "Transaction FAILED", e);
		}
		return false;
	}
	
	/**
	 * Applies one entity's changes in a fixed order: delete by server id, insert the added array
	 * through the class's static fromJsonArray, then update existing rows; reflection failures
	 * become IllegalArgumentException, which aborts the transaction.
	 */
	private <T extends IJSONInitializable> void deleteCreateUpdate(JSONObject root, Class<T> clazz,
			String serverIdField, String arrayKey)
			throws JSONException, SQLException { 
		try {		
			Method fromJsonArrayStaticMethod = clazz.getMethod(METHOD_INIT_FROM_JSON_ARRAY_NAME, JSONArray.class);
			// The payload must hold an object under this key with deleted, added and updated
			// arrays, else JSONException aborts the update.
			JSONObject json = root.getJSONObject(arrayKey);
			deleteEntities(json, clazz, serverIdField);
			createCollection((List<T>) fromJsonArrayStaticMethod.invoke(null, json.getJSONArray(JSON_KEY_ADDED)), clazz);
			updateEntities(json, clazz);
		} catch (NoSuchMethodException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		} catch (IllegalArgumentException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		}
	}
	
	private <T> void deleteEntities(JSONObject entitiesRoot, Class<T> clazz, String serverIdField) throws JSONException, SQLException {
		Log.i("DBHelper", "Delete for " + clazz.getName());
		JSONArray deleted = entitiesRoot.getJSONArray(JSON_KEY_DELETED);
		if (deleted.length() > 0){
			Dao<T, Integer> dao = getCachedDao(clazz);
			DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
			List<Long> deletedIds = new ArrayList<Long>(deleted.length());
			for (int i = 0; i < deleted.length(); ++i){
				long serverId = deleted.getLong(i);
				deletedIds.add(serverId);				
				Log.i("DBHelper", "Deleted with serverId:" + serverId);
			}
			// One statement covers all ids, e.g. deleted [5, 9] becomes a delete where the server
			// id column is in (5, 9).
			deleteBuilder.where().in(serverIdField, deletedIds);
			deleteBuilder.delete();
		} else {
			Log.i("DBHelper", "No entities to delete");
		}
		Log.i("DBHelper", "Deleting success");
	}
	
	/**
	 * Deletes history rows that point at contacts the payload deletes; nothing happens when the
	 * contact deleted array is empty.
	 */
	private void deleteUnnecessaryHistory(JSONObject root) throws JSONException, SQLException{
		JSONArray deletedContacts = root.getJSONObject(JSON_KEY_CONTACT).getJSONArray(JSON_KEY_DELETED);
		if (deletedContacts.length() > 0){
			Dao<Contact, Integer> contactDao = getContactDao();
			Dao<HistoryItem, Integer> historyDao = getHistoryDao();
			QueryBuilder<Contact, Integer> queryBuilder = contactDao.queryBuilder();
			queryBuilder.selectColumns("id");
			// Builds serverid = first OR serverid = next, e.g. [3, 7] selects local ids of
			// contacts with server id 3 or 7; this query then serves as the IN subquery on
			// contactid.
			Where<Contact, Integer> where = queryBuilder.where();
			where.eq("serverid", deletedContacts.getLong(0));
			for (int i = 1; i < deletedContacts.length(); ++i){
				long contactServerId = deletedContacts.getLong(i);
				where.or().eq("serverid", contactServerId);
			}
			DeleteBuilder<HistoryItem, Integer> deleteBuilder = historyDao.deleteBuilder();
			deleteBuilder.where().in("contactid", queryBuilder);
			deleteBuilder.delete();
		}
	}
	
	private <T extends IJSONInitializable> void updateEntities(JSONObject entitiesRoot, Class<T> clazz) throws JSONException, SQLException {
		Log.i("DBHelper", "Update for " + clazz.getName());
		Dao<T, ?> dao = getCachedDao(clazz);
		try {
			// Each entity class must declare a static getByServerId(DBHelper, long); the row for
			// every updated id must already exist locally before initFromJson overwrites its
			// fields and the DAO saves it.
			Method getByServerIdStaticMethod = clazz.getMethod(METHOD_GET_BY_SERVER_ID_NAME, DBHelper.class, long.class);
			JSONArray updated = entitiesRoot.getJSONArray(JSON_KEY_UPDATED);
			if (updated.length() > 0){
				for (int i = 0; i < updated.length(); ++i){		
					JSONObject json = updated.getJSONObject(i); 
					long serverId = json.getLong("id");
					T current = (T)getByServerIdStaticMethod.invoke(null, this, serverId);
					current.initFromJson(json);
					dao.update(current);				
					Log.i("DBHelper", "Updated with serverId: " + serverId);
				}
			}else{
				Log.i("DBHelper", "No names to update");
			}
		} catch (NoSuchMethodException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		} catch (IllegalArgumentException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			Log.e("DBHelper", "Entity has no some methods"); 
			throw new IllegalArgumentException(e);
		}
		Log.i("DBHelper", "Updating success");
	}
	
	/**
	 * Loads every stored menu and calls init on it; callers run this only after menus, sub-menus
	 * and choices are all inserted.
	 */
	private void checkAllDtmfMenus() throws SQLException{
		Dao<DtmfMenu, Integer> dao = getDtmfMenuDao();
		List<DtmfMenu> menus = dao.queryForAll();
		for (DtmfMenu menu: menus){
			menu.init();
		}
	}
	
	/**
	 * A null time is ignored, leaving any earlier stored value.
	 */
	private void setLastUpdateTime(String time) throws SQLException{
		if (time != null){
			KeyValuePair.createOrUpdate(this, "last_update_date_time", time);
		}
	}
	
	/**
	 * Missing coordinates default to 0.0, which setCurrentCity treats as no location, falling back
	 * to the first city.
	 */
	private void setCurrentCityFromPrefs() {
		SharedPreferences prefs = context.getSharedPreferences(
				"kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
		String latStr = prefs.getString("CURRENT_LATITUDE", "0.0");
		String lonStr = prefs.getString("CURRENT_LONGITUDE", "0.0");
		setCurrentCity(Double.parseDouble(latStr),
				Double.parseDouble(lonStr));
	}
	
	/**
	 * Uses the first city City.getAll returns; an empty table throws RuntimeException, which
	 * inside a load transaction rolls it back.
	 */
	private void setDefaultCityFirst() throws SQLException {
		Log.e("DBHelper", "Set default city first");
		List<City> cities = City.getAll();
		if (cities.isEmpty()){
			throw new RuntimeException("Cities is empty!");
		}
		City.setCurrent(cities.get(0));
	}
	
	/**
	 * With a real location but no city having coordinates, findNearestCity returns null and the
	 * current city stays unchanged; SQL errors are printed, not thrown.
	 */
	private void setCurrentCity(double latitude, double longitude) {
		if (latitude == 0.0 && longitude == 0.0) {
			try {
				setDefaultCityFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return;
		}

		City nearCity = findNearestCity(latitude, longitude);

		if (nearCity != null) {
			try {
				City.setCurrent(nearCity);
			} catch (SQLException e) {
				e.printStackTrace();			
			}
		}
	}
	
	/**
	 * Linear scan keeping the closest city by GpsHelper.calcDistance; the strict less-than keeps
	 * the earlier city on ties. Returns null for a (0, 0) location or when no city has
	 * coordinates.
	 */
	public static City findNearestCity(double latitude, double longitude){
		City nearCity = null;
		if (latitude == 0.0 && longitude == 0.0){
			return nearCity;
		}

		List<City> cities = City.getAll();
		for (City city : cities) {
			// cities without coordinates are skipped
			if (city.longitude != 0.0 || city.latitude != 0.0) {
				if (nearCity != null) {
					// The distance to the best city so far is recomputed on each iteration rather
					// than kept.
					double nearCityDistance = GpsHelper.calcDistance(latitude,
							longitude, nearCity.latitude, nearCity.longitude);
					double distance = GpsHelper.calcDistance(latitude,
							longitude, city.latitude, city.longitude);
					if (distance < nearCityDistance) {
						nearCity = city; 
					}
				} else {
					nearCity = city;
				}				
			}
		}
		return nearCity;
	}
}
