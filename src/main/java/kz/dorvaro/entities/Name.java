/*
 * Holds a name in English, Russian and Kazakh, parsed from server JSON and stored in an ORMLite
 * table. fromJson unwraps the response envelope and hands its array to fromJsonArray. That method
 * builds each Name through the private constructor, initFromJson and init. init also fills
 * lowerAggregate, a lowercase join of the three texts that Organization.getAllByName searches with
 * LIKE. toString returns the inherited localize() result, and getEn, getRu and getKz override the
 * base class's accessors.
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
import kz.dorvaro.utils.L10nHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Name extends L10nHelper.Localizable implements IJSONInitializable {
	/**
	 * Column for the lowercase "ru kz en" string, matched by substring in
	 * Organization.getAllByName.
	 */
	public static final String FIELD_NAME_LOWER_AGGREGATE = "lowerAggregate";

    public static final String TABLE_NAME = "names";
	public static final String FIELD_SERVER_ID = "serverid";
	public static final String FIELD_EN = "en";
    public static final String FIELD_KZ = "kz";
    public static final String FIELD_RU = "ru";
    
	@DatabaseField(generatedId = true)
	public long id;
	
	@DatabaseField(columnName = FIELD_EN) 
	public String en;
	
	@DatabaseField(columnName = FIELD_RU) 
	public String ru;
	
	@DatabaseField(columnName = FIELD_KZ) 
	public String kz;

	@DatabaseField(columnName = FIELD_NAME_LOWER_AGGREGATE, index = true)
	public String lowerAggregate;
	
	/**
	 * The server's id, unique per row; Organization stores it in nameId and matches nameId against
	 * this column.
	 */
	@DatabaseField(columnName = FIELD_SERVER_ID, index = true, unique = true) 
	public long serverId;

    public Name() {
        
    }
	
	private Name(JSONObject json) throws JSONException, SQLException {
		initFromJson(json);
	}
	
	private void init(String en, String ru, String kz, long serverId) {
		this.en = en;
		this.ru = ru;
		this.kz = kz;
		// The order is ru, kz, en, separated by spaces; for example en "Bank", ru "Банк", kz
		// "Банк" gives "банк банк bank". All three texts must be non-null because each is
		// lowercased.
		this.lowerAggregate = String.format("%s %s %s",
				ru.toLowerCase(), kz.toLowerCase(), en.toLowerCase());
		this.serverId = serverId;
	}

    public static List<Name> fromJson(final String response) {
    	// A null or empty response gives an empty list without any parsing.
    	if (response == null || "".equals(response)) {
    		return new LinkedList<Name>();
    	}
    	
        try {
        	final JSONObject contents = new JSONObject(response);
            // Expects {"result":{"value":[...]}}; a missing key throws JSONException, which is
            // caught below.
            final JSONArray values = contents.getJSONObject("result").getJSONArray("value");
            return Name.fromJsonArray(values);
        } catch (JSONException je) {
            Log.e(TABLE_NAME, "JSONException", je);
        } catch (SQLException se) {
        	Log.e(TABLE_NAME, "SQLException", se);
        }
        return new LinkedList<Name>();
    }

	@Override
	public void initFromJson(JSONObject name) throws JSONException, SQLException {
		// serverId comes from the JSON "id" key, not from the locally generated id.
		init(
		    name.getString(FIELD_EN),
		    name.getString(FIELD_RU),
		    name.getString(FIELD_KZ),
		    name.getLong("id")
		); 
	}
    
    public static List<Name> fromJsonArray(JSONArray array) throws JSONException, SQLException {
    	List<Name> result = new LinkedList<Name>();
    	for (int i = 0; i < array.length(); i++) {
    		JSONObject json = array.getJSONObject(i);
    		// Nothing is saved here; the list only holds the parsed objects.
    		result.add(new Name(json));
    	}
    	
    	return result;
    }
    
    /**
     * Returns null when no row has this server id.
     */
    public static Name getByServerId(DBHelper dbHelper, long serverId) throws SQLException {
		final Dao<Name, Integer> dao = dbHelper.getNameDao();
		PreparedQuery<Name> query = dao.queryBuilder()
			.where().eq(FIELD_SERVER_ID, serverId)
				.prepare();
		return dao.queryForFirst(query);
	}

	@Override
	public String toString() {
		return localize(); 
	}

    /**
     * Unlike lowerAggregate, this keeps the original case and puts English first.
     */
    public String getGluedString() {
        return String.format("%s %s %s", en, ru, kz);
    }

    @Override
    public String getEn() {
        return en;
    }

    @Override
    public String getRu() {
        return ru;
    }

    @Override
    public String getKz() {
        return kz;
    }
}
