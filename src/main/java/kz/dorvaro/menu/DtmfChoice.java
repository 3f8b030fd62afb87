/*
 * Holds one selectable option of a DTMF menu: its key code, its label, the sub-menu it is shown in
 * and the sub-menu it leads to, stored through ORMLite. Choices come from the public constructor
 * or from server JSON, where fromJson unwraps result.value and fromJsonArray builds one choice per
 * element. Each parsed choice finds its parent menu in the database through
 * DtmfMenu.getByServerId, so menus have to be stored before their choices are parsed.
 * DtmfMenu.init later groups stored choices into sub-menus by currentSubMenuId, and DtmfSubMenu.go
 * returns subMenuId as the next sub-menu.
 */
package kz.dorvaro.menu;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.IJSONInitializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для обработки
 * выбранного значения
 * Это класс для формального
 * описания выбора.
 * <p/>
 * Описание:
 * name - Описание выбора для пользователя
 * dtmfCode - код выбора
 * subMenuId - идентификатор подменю, в которое мы перемещаемся
 * после данного выбора
 */
@DatabaseTable
public class DtmfChoice implements IJSONInitializable {
    public static final String CLASS_FIELD_PARENT = "parent";

    public static final String FIELD_SERVER_ID = "serverid";

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The id assigned by the server; the unique index means a second insert with the same server
     * id fails instead of duplicating the row, and getByServerId searches this column.
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, index = true, unique = true)
    private long serverId;

    @DatabaseField
    public String name; // Описание выбора
    @DatabaseField
    public int dtmfCode; // Код в DTMF

    @DatabaseField
    public String subMenuId; // Идентификатор суб-меню, куда переходим

    @DatabaseField
    public String currentSubMenuId; // текущий идентификатор subMenu

    /**
     * DtmfMenu's collectionChoices names this field as its foreign field, so renaming it breaks
     * that collection; foreignAutoRefresh loads the whole menu whenever a choice is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private DtmfMenu parent;

    /**
     * ORMLite needs this no-argument constructor to create objects when reading rows.
     */
    public DtmfChoice() {

    }

    /**
     * Constructor
     *
     * @param name  Описание выбора, выводится пользователю
     * @param dtmfCode  Код кнопки, инициирующий выбор
     * @param subMenuId Номер суб-меню куда мы перейдем
     */
    public DtmfChoice(String name, int dtmfCode, String subMenuId) {
        // currentSubMenuId, parent and serverId keep their defaults, so such a choice can go
        // straight to DtmfSubMenu.addChoice but not through DtmfMenu.init, which calls equals on
        // currentSubMenuId.
        this.name = name;
        this.dtmfCode = dtmfCode;
        this.subMenuId = subMenuId;
    }

    private DtmfChoice(JSONObject obj) throws JSONException, SQLException {
        initFromJson(obj);
    }

    public static List<DtmfChoice> fromJson(String data) {
        List<DtmfChoice> result;
        // Null or empty input gives an empty list; a JSON or SQL error is logged and also gives an
        // empty list, dropping any choices already parsed.
        if ((data == null) || ("".equals(data))) {
            result = new LinkedList<>();
        } else {
            try {
                JSONObject main = new JSONObject(data);
                JSONArray arr = main.getJSONObject("result").getJSONArray("value");
                result = fromJsonArray(arr);
            } catch (JSONException e) {
                Log.e("DtmfChoice", "JSONException", e);
                result = new LinkedList<>();
            } catch (SQLException e) {
                Log.e("DtmfChoice", "SQLException", e);
                result = new LinkedList<>();
            }
        }

        return result;
    }

    /**
     * Exceptions propagate to the caller, and the list keeps the order of the array.
     */
    public static List<DtmfChoice> fromJsonArray(JSONArray arr) throws JSONException, SQLException {
        List<DtmfChoice> result = new LinkedList<>();
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject obj = arr.getJSONObject(i);
            DtmfChoice choice = new DtmfChoice(obj);
            result.add(choice);
        }

        return result;
    }

    @Override
    public void initFromJson(JSONObject obj) throws JSONException, SQLException {
        // Every key is read with a required getter, so a missing key throws JSONException and
        // aborts the whole array.
        this.name = obj.getString("name");
        this.dtmfCode = obj.getInt("dtmfcode");
        this.subMenuId = obj.getString("nextdtmfsubmenuid");
        this.currentSubMenuId = obj.getString("dtmfsubmenuid"); // текущий идентификатор subMenu
        // If no stored menu has this server id, getByServerId returns null and parent stays null;
        // the non-null parent column then rejects the choice when it is saved.
        this.parent = DtmfMenu.getByServerId(DBHelper.getHelper(), obj.getLong("dtmfmenuid"));
        this.serverId = obj.getLong("id");
    }

    /**
     * Returns the first row with this server id, or null when none matches or the query fails.
     */
    public static DtmfChoice getByServerId(DBHelper dbHelper, long serverId) {
        DtmfChoice result = null;
        try {
            Dao<DtmfChoice, Integer> dao = dbHelper.getDtmfChoiceDao();
            PreparedQuery<DtmfChoice> query = dao.queryBuilder().where().eq(FIELD_SERVER_ID, serverId).prepare();
            result = dao.queryForFirst(query);
        } catch (SQLException e) {
            Log.e("DtmfChoice", "SQLException", e);
        }
        return result;
    }
}
