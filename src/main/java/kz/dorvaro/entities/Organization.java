/*
 * Models an organization as an ORMLite row with a name, logo, category and an eagerly loaded
 * contact list. It is parsed from server JSON and looked up in several ways. initFromJson resolves
 * nameid, resourceid and categoryid through getByServerId on rows already in the database, so
 * Name, Image and Category must be stored before organizations are parsed. Contact accessors read
 * only the first contact in the collection and throw IllegalStateException when there is none. The
 * static queries filter by category, phone, name text, favorite flag or a raw selection. The
 * category and name searches keep only organizations with contacts in the current city or the
 * Kazakhstan-wide city, unless the current city is itself the Kazakhstan-wide one.
 */
package kz.dorvaro.entities;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kz.dorvaro.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Organization implements IJSONInitializable {
    public static final String TABLE_NAME = "organizations";
    public static final String FIELD_LOGO = "logo";
    public static final String FIELD_ORDER = "order";
    public static final String FIELD_FAVORITE = "favorite";
    public static final String FIELD_SOCIAL_AUTH_REQUIRED = "snrequired";
    public static final String FIELD_WEBSITE = "website";
    public static final String FIELD_SERVER_ID = "serverid";
    public static final String FIELD_CATEGORY_ID = "categoryid";
    public static final String FIELD_NAME_ID = "nameid";
    public static final String FIELD_ID = "id";
    public static final String FIELD_DTMF_MENU_ID = "dtmfmenuid";

    public static final long FAVORITE = 1;
    public static final long NOT_FAVORITE = 0;

    public static final long SOCIAL_AUTH_REQUIRED = 1;
    public static final long SOCIAL_AUTH_NOT_REQUIRED = 0;

    /**
     * The name is refreshed up to three levels deep on load, and foreignAutoCreate lets ORMLite
     * insert a Name whose id is not yet set when the organization is saved.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    public Name name;

    /**
     * Holds Name.serverId, not the local Name id; getAllByName matches it against
     * Name.FIELD_SERVER_ID. Being unique, each name belongs to at most one organization.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_NAME_ID, index = true, unique = true)
    public long nameId;

    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    public long id;

    @DatabaseField(columnName = FIELD_SERVER_ID, index = true, unique = true)
    public long serverId;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, columnName = FIELD_LOGO)
    private Image logo;

    @DatabaseField(columnName = FIELD_WEBSITE, canBeNull = true)
    private String webSite;

    /**
     * Required; getLogo falls back to this category's defaultLogo.
     */
    @DatabaseField(foreign = true, canBeNull = false, columnName = FIELD_CATEGORY_ID, foreignAutoRefresh = true)
    public Category category;
    
    /**
     * Eager, so contacts are loaded with the organization; "first contact" means the first one
     * this collection iterates.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "organization")
	public ForeignCollection<Contact> contacts;

    @DatabaseField(columnName = FIELD_ORDER)
    public int order;

    /**
     * 1 means favorite and 0 means not; the column is indexed for getFavorites. initFromJson
     * always sets NOT_FAVORITE.
     */
    @DatabaseField(columnName = FIELD_FAVORITE, index = true)
    public long favorite = NOT_FAVORITE;

    /**
     * Only the value 1 counts as required in isSocialAuthRequired.
     */
    @DatabaseField(columnName = FIELD_SOCIAL_AUTH_REQUIRED)
    public long socialAuthRequired;

    /**
     * Has no DatabaseField annotation, so it is not persisted; hasDtmfMenu reads the first
     * contact's dtmfMenuId instead.
     */
    public long dtmfMenuId = 0;

	public Organization() {
        
    }
	
	private Organization(JSONObject json) throws JSONException, SQLException {
		initFromJson(json);
	}
	
	private void init(Name name, Image logo, Category category,
                      long serverId, long favorite, int order, long socialNetAuthRequired,
                      String webSite) {
		this.name = name;
        // The name must be non-null here, since its serverId is read; a name lookup that found no
        // row ends in a NullPointerException.
        this.nameId = name.serverId;
		this.logo = logo;
		this.category = category;
		this.serverId = serverId;
		this.favorite = favorite;
		this.order = order;
        this.socialAuthRequired = socialNetAuthRequired;
        this.webSite = webSite;
	}

    public String getPhone() {
        // The iterator is closed in finally so its database cursor is released even when this
        // throws; a failure to close is only logged.
        CloseableIterator<Contact> iterator = contacts.closeableIterator();
        Contact contact;
        try {
            if (!iterator.hasNext()) {
                throw new IllegalStateException("Organization has no contacts");
            }
            contact = iterator.next();
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                Log.e(TABLE_NAME, "SQLException", e);
            }
        }

        // Phone of the first contact only.
        return contact.phone;
    }

    public String getGsmPhone() {
        CloseableIterator<Contact> iterator = contacts.closeableIterator();
        Contact contact;
        try {
            if (!iterator.hasNext()) {
                throw new IllegalStateException("Organization has no contacts");
            }
            contact = iterator.next();
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                Log.e(TABLE_NAME, "SQLException", e);
            }
        }

        // GSM phone of the first contact only.
        return contact.gsmPhone;
    }

    public GeoPoint getLocation() {
        CloseableIterator<Contact> iterator = contacts.closeableIterator();
        try {
            if (!iterator.hasNext()) {
                throw new IllegalStateException("Organization has no contacts");
            }
            Contact contact = iterator.next();
            // (0, 0) is treated as no location, so null is returned; for example (43.2, 0.0) gives
            // a point, but (0.0, 0.0) gives null.
            if (contact.latitude != 0d || contact.longitude != 0d) {
                return new GeoPoint(contact.latitude, contact.longitude);
            }
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                Log.e(TABLE_NAME, "SQLException", e);
            }
        }

        return null;
    }

    public Contact getFirstContact() {
        CloseableIterator<Contact> iterator = contacts.closeableIterator();
        try {
            if (!iterator.hasNext()) {
                throw new IllegalStateException("Organization has no contacts");
            }
            // Throws if the collection is empty; the cursor is closed before the contact is handed
            // back.
            return iterator.next();
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                Log.e(TABLE_NAME, "SQLException", e);
            }
        }
    }

    public boolean isFavorite() {
        return favorite == FAVORITE;
    }

    public boolean hasDtmfMenu() {
        // True when the first contact has a non-zero dtmfMenuId; throws if the organization has no
        // contacts.
        return getFirstContact().dtmfMenuId != 0;
    }

    public void inverseFavorite() {
        // Any value other than 1 becomes 1, and 1 becomes 0.
        favorite = favorite == FAVORITE ? NOT_FAVORITE : FAVORITE;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite ? FAVORITE : NOT_FAVORITE;
    }

    public String getLogo() {
        String logo = this.logo == null ? "" : this.logo.localize();
        // A missing logo or an empty localized text both fall back to the category default; for
        // example a null logo returns category.defaultLogo.
        return "".equals(logo) ? category.defaultLogo : logo;
    }

    public boolean isSocialAuthRequired() {
        return socialAuthRequired == SOCIAL_AUTH_REQUIRED;
    }

    public String getWebSite() {
        return this.webSite;
    }

    /**
     * Uses the same {"result":{"value":[...]}} envelope as Name.fromJson; any JSON or SQL error
     * yields an empty list.
     */
    public static List<Organization> fromJson(final String response, DBHelper dbHelper) {
        try {
            final JSONObject contents = new JSONObject(response);
            final JSONArray values = contents.getJSONObject("result").getJSONArray("value");
            return Organization.fromJsonArray(values);
        } catch (JSONException je) {
            Log.e(TABLE_NAME, "JSONException", je);
        } catch (SQLException se) {
            Log.e(TABLE_NAME, "SQLException", se);
        }
        return new LinkedList<Organization>();
    }

    public static List<Organization> fromJsonArray(JSONArray array) throws JSONException, SQLException {
        List<Organization> result = new LinkedList<Organization>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject orgJson = array.getJSONObject(i);
            // Each element needs its Name, Image and Category already stored, because initFromJson
            // looks them up.
            result.add(new Organization(orgJson));
        }

        return result;
    }

    /**
     * Matches the local generated id; returns null both when no row matches and on an SQL error.
     */
    public static Organization getById(DBHelper dbHelper, long organizationId) {
        try {
            final Dao<Organization, Integer> organizationDao = dbHelper.getOrganizationDao();
            final PreparedQuery<Organization> orgsQuery = organizationDao.queryBuilder()
                    .where().eq(FIELD_ID, organizationId)
                    .prepare();
            return organizationDao.queryForFirst(orgsQuery);
        } catch (SQLException e) {
            Log.e(TABLE_NAME, "SQLException", e);
        }

        return null;
    }

    /**
     * Matches the server id and returns null when absent; SQL errors propagate to the caller.
     */
    public static Organization getByServerId(DBHelper dbHelper, long serverId) throws SQLException {
        final Dao<Organization, Integer> dao = dbHelper.getOrganizationDao();
        PreparedQuery<Organization> query = dao.queryBuilder()
                .where().eq(FIELD_SERVER_ID, serverId)
                .prepare();
        return dao.queryForFirst(query);
    }

    public static List<Organization> getAllByCategory(DBHelper dbHelper, long categoryId) {
        Log.i(Organization.TABLE_NAME, "getAllByCategory id="+categoryId);
        List<Organization> result = new ArrayList<Organization>();
        try {
            final Dao<Category, Integer> categoryDao = dbHelper.getCategoryDao();
            final QueryBuilder<Category, Integer> parentCategoryQb = categoryDao.queryBuilder();
            // The subquery returns the _id of the category whose _id equals categoryId, so the IN
            // below keeps organizations whose categoryid holds that id.
            parentCategoryQb.selectColumns("_id");
            parentCategoryQb.where().eq("_id", categoryId);

            final Dao<Organization, Integer> organizationDao = dbHelper.getOrganizationDao();
            final QueryBuilder<Organization, Integer> orgsQueryBuilder = organizationDao.queryBuilder();
            orgsQueryBuilder.where().in(Organization.FIELD_CATEGORY_ID, parentCategoryQb);
            // Ascending by the order column; the city filter below keeps this order.
            orgsQueryBuilder.orderBy(Organization.FIELD_ORDER, true);

            List<Organization> orgs = orgsQueryBuilder.query();

            // Organizations of the Kazakhstan-wide city are shown in every city
            if (City.KAZAKHSTAN_SERVER_ID != City.getCurrent().serverId) {
                // The first contact's city is compared by local id for the current city and by
                // server id for the Kazakhstan-wide city.
                long currentCityId = City.getCurrent().id;
                for (Organization org : orgs) {
                    // Organizations without contacts are skipped, since getFirstContact would
                    // throw for them.
                    if (org.contacts.size() == 0)
                        continue;

                    // Only the first contact decides; an organization whose first contact lies in
                    // another city that is not Kazakhstan-wide is dropped.
                    if (org.getFirstContact().city.id == currentCityId
                            || org.getFirstContact().city.serverId == City.KAZAKHSTAN_SERVER_ID) {
                        result.add(org);
                    }
                }
            } else {
                // In the Kazakhstan-wide city every organization of the category is returned,
                // including those without contacts.
                result = orgs;
            }
        } catch (SQLException e) {
            // On an error the method returns whatever result held when the exception was thrown,
            // which is empty if the query itself failed.
            Log.e("Organization", "SQLException", e);
        }

        return result;
    }

    public static Organization getByPhone(DBHelper dbHelper, String phone) {
        Organization result = null;
        try {
            final Dao<Contact, Integer> dao = dbHelper.getContactDao();

            QueryBuilder<Contact, Integer> qb = dao.queryBuilder();
            // Selects only the organizationid of contacts whose phone equals the given string
            // exactly, so it can feed the IN below.
            qb.selectColumns("organizationid");
            qb.where().eq("phone", phone);

            final Dao<Organization, Integer> organizationDao = dbHelper.getOrganizationDao();
            final QueryBuilder<Organization, Integer> organizationQueryBuilder = organizationDao.queryBuilder();
            organizationQueryBuilder.where().in(Organization.FIELD_ID, qb);
            // Returns the first matching organization; null when none matches or on an SQL error.
            result = organizationQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e("Organization", "SQLException", e);
        }

        return result;
    }

    public static List<Organization> getAllByName(DBHelper dbHelper, String name) {
        List<Organization> result = new ArrayList<Organization>();
        // A null or empty name returns an empty list without querying.
        if (TextUtils.isEmpty(name)) {
			return new ArrayList<Organization>();
        }

		try {
            name = name.replace("'", "''");
            final City currentCity = City.getCurrent();
            final Dao<Name, Integer> namesDao = dbHelper.getNameDao();

            final QueryBuilder<Name, Integer> namesQueryBuilder = namesDao.queryBuilder();
            namesQueryBuilder.selectColumns(Name.FIELD_SERVER_ID);
            // Substring match on the lowercase aggregate; for example "Bank" becomes "%bank%",
            // which matches "банк банк bank".
            namesQueryBuilder.where().like(Name.FIELD_NAME_LOWER_AGGREGATE, "%" + name.toLowerCase() + "%");

            final Dao<Organization, Integer> organizationDao = dbHelper.getOrganizationDao();
            final QueryBuilder<Organization, Integer> orgsQueryBuilder = organizationDao.queryBuilder();
            // Only ids are selected so this query can serve as the IN subquery for contacts.
            orgsQueryBuilder.selectColumns(FIELD_ID);
            orgsQueryBuilder.where().in(Organization.FIELD_NAME_ID, namesQueryBuilder);
            orgsQueryBuilder.orderBy(Organization.FIELD_ORDER, true);

            final Dao<Contact, Integer> contactDao = dbHelper.getContactDao();
            final QueryBuilder<Contact, Integer> contactsQueryBuilder = contactDao.queryBuilder();
            // In the Kazakhstan-wide city every contact of a matching organization counts;
            // otherwise the conditions on the contact's cityid column are added.
            if (City.KAZAKHSTAN_SERVER_ID == currentCity.serverId) {
                contactsQueryBuilder.where().in("organizationid", orgsQueryBuilder);
            } else {
                contactsQueryBuilder.where()
                        .eq("cityid", currentCity.serverId)
                        .or()
                        .eq("cityid", City.KAZAKHSTAN_SERVER_ID)
                        .and()
                        .in("organizationid", orgsQueryBuilder);
            }

            List<Contact> contacts = contactsQueryBuilder.query();

            // Adds one entry per matching contact, so an organization with several matching
            // contacts appears several times, in the order the contact query returns them.
            for (Contact c : contacts) {
                result.add(c.organization);
            }

		} catch (SQLException e) {
			Log.e("Organization", "SQLException", e);
		}

		return result;
	}

    public static List<Organization> getFavorites(DBHelper dbHelper) {
        List<Organization> result = new LinkedList<Organization>();
        try {
            final Dao<Organization, Integer> dao = dbHelper.getOrganizationDao();
            PreparedQuery<Organization> query = dao.queryBuilder()
                    .where().eq(FIELD_FAVORITE, FAVORITE).prepare();
            // Returns every row whose favorite column equals 1, in no set order.
            result = dao.query(query);
        } catch (SQLException e) {
            Log.e("Organization", "SQLException", e);
        }

        return result;
    }

    public static List<Organization> getAll(DBHelper dbHelper) {
        List<Organization> result = new LinkedList<Organization>();
        try {
            final Dao<Organization, Integer> dao = dbHelper.getOrganizationDao();
            PreparedQuery<Organization> query = dao.queryBuilder().prepare();
            // Returns all rows, unfiltered and unordered.
            result = dao.query(query);
        } catch (SQLException e) {
            Log.e("Organization", "SQLException", e);
        }

        return result;
    }

    public static Organization getBy(Context context, String selection, String[] selectionArgs) {
        // Returns the first row by ascending order, or null when nothing matches.
        List<Organization> all = getAllBy(context, selection, selectionArgs);
        return all.isEmpty() ? null : all.get(0);
    }

	/**
	 * selection is a raw where clause on the organization columns; each ? takes the next of args.
	 */
	public static List<Organization> getAllBy(Context context, String selection, String[] args) {
        List<Organization> result = new LinkedList<Organization>();
        // Each call pairs init with release in finally, so the helper is released even when the
        // query fails.
        DBHelper.init(context);
        try {
            // A null args array means no bound arguments; each string is bound as a STRING
            // SelectArg, in order, to the ? marks in selection.
            SelectArg[] selectArgs = new SelectArg[args == null ? 0 : args.length];
            for (int i = 0; i < selectArgs.length; i++) {
                selectArgs[i] = new SelectArg(SqlType.STRING, args[i]);
            }
            final Dao<Organization, Integer> dao = DBHelper.getHelper().getOrganizationDao();
            // Results are ascending by the order column; on an SQL error an empty list is
            // returned.
            result = dao.queryBuilder().orderBy(FIELD_ORDER, true).where().raw(selection, selectArgs).query();
        } catch (SQLException e) {
            Log.e("Organization", "SQLException", e);
        } finally {
            DBHelper.release();
        }
		return result;
	}

    @Override
	public void initFromJson(JSONObject json) throws JSONException, SQLException {
        // Uses the global helper for all three lookups.
        DBHelper dbHelper = DBHelper.getHelper();
		// A missing JSON key throws JSONException; an unknown nameid makes init throw, while an
		// unknown resourceid leaves the logo null so getLogo falls back to the category.
		init(
		        Name.getByServerId(dbHelper, json.getLong("nameid")),
		        Image.getByServerId(dbHelper, json.getLong("resourceid")),
		        Category.getByServerId(dbHelper, json.getLong("categoryid")),
		        json.getLong("id"),
		        NOT_FAVORITE,
		        json.getInt("order"),
		        json.getLong("snrequired"),
                json.getString("website")
		); 
	}

    /**
     * Immutable coordinate pair created only by getLocation; as an inner class it needs an
     * Organization instance.
     */
    public class GeoPoint {
        private double latitude;
        private double longitude;

        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
