/*
 * Contract for entities that fill their own fields from one server JSON object.
 */
package kz.dorvaro.entities;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONInitializable {
	public void initFromJson(JSONObject json) throws JSONException, SQLException;
}
