/*
 * Stores string settings as key/value rows in an ORMLite table, with lookup by key and an
 * insert-or-update. createOrUpdate first loads any existing row through byKey. It then either
 * changes that row's value or builds a new pair, and passes the result to the DAO's
 * createOrUpdate.
 */
package kz.dorvaro.entities;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import kz.dorvaro.db.DBHelper;

@DatabaseTable
public class KeyValuePair {
    public static final String TAG = KeyValuePair.class.getName();

    public static final String KEY_LAST_UPDATE_TIME = "last_update_date_time";
    public static final String KEY_SIP_LOGIN = "sip_login";
    public static final String KEY_SIP_PASSWORD = "sip_password";

    public static final String FIELD_KEY = "key";

    /**
     * The column is unique and indexed, so there is at most one row per key, and byKey can take
     * the first match as the only one.
     */
    @DatabaseField(columnName = FIELD_KEY, index = true, unique = true)
    public String key;

    /**
     * The column is created NOT NULL, so a null value passed to createOrUpdate is rejected when
     * the row is written.
     */
    @DatabaseField(canBeNull = false)
    public String value;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public KeyValuePair() {

    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns null when no row has this key.
     */
    public static KeyValuePair byKey(String key) throws SQLException {
        DBHelper dbHelper = DBHelper.getHelper();
        final Dao<KeyValuePair, Integer> dao = dbHelper.getKeyValuePairDao();
        PreparedQuery<KeyValuePair> query = dao.queryBuilder()
            .where().eq(FIELD_KEY, key)
                .prepare();
        return dao.queryForFirst(query);
    }

    public static KeyValuePair createOrUpdate(String key, String value) throws SQLException {
        return createOrUpdate(DBHelper.getHelper(), key, value);
    }


    public static KeyValuePair createOrUpdate(DBHelper dbHelper, String key, String value) throws SQLException {
        // Values may hold credentials, so only the key is logged
        Log.e(TAG, "create or update KeyValuePair: " + key);
        final Dao<KeyValuePair, Integer> dao = dbHelper.getKeyValuePairDao();

        // Reusing the stored row keeps its generated id, so the DAO updates it instead of
        // inserting a second row that the unique key column would reject.
        KeyValuePair keyValuePair = byKey(key);
        if (keyValuePair == null) {
            keyValuePair = new KeyValuePair(key, value);
        } else {
            keyValuePair.value = value;
        }
        dao.createOrUpdate(keyValuePair);
        return keyValuePair;
    }
}
