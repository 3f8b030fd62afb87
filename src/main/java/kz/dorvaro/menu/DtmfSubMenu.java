/*
 * Represents one node of the DTMF tree: a titled sub-menu with activation and suspend delays, an
 * ordered list of choices, and the rule for where to go next. The choices list is not persisted.
 * DtmfMenu.init fills it through addChoice, and go and timeout return only string ids, which
 * DtmfMenu resolves in its own map. Instances come from ORMLite, from the convenience
 * constructors, or from JSON. In the JSON case the string id is also parsed into the numeric
 * serverId that getByServerId searches.
 */
package kz.dorvaro.menu;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.IJSONInitializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для отображения суб-меню
 * из которого пользователь выбирает свой выбор
 * <p/>
 * id - Идентификатор меню
 * title - Описание от менюшки
 * activationDelay - Время ожидания DTFM символа
 * suspendDelay - Если выбор не сделан, значит мы ошибочно попали в это меню
 * suspendAction - Куда перейти
 */
@DatabaseTable
public class DtmfSubMenu implements IJSONInitializable {
    public static final String CLASS_FIELD_PARENT = "parent";

    public static final String FIELD_ID = "id";
    public static final String FIELD_STR_ID = "strid";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_ACT_DELAY = "activationdelay";
    /**
     * getByServerId queries by this exact column name, which is spelled differently from the
     * serverid columns of the other two tables.
     */
    public static final String FIELD_SERVER_ID = "serverId";

    /** Delays in milliseconds, as the sub-menus' own activation and suspend delays are. */
    public static final long DELAY_SHORT = 1000L; // предустановки
    public static final long DELAY_MEDIUM = 2000L;
    public static final long DELAY_LONG = 3000L;

    /**
     * The generated row id, separate from the string id that DtmfMenu and the choices refer to.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    private long _id;

    /**
     * The id that choices match through currentSubMenuId and subMenuId; from JSON it must be
     * decimal text, because initFromJson parses it into serverId.
     */
    @DatabaseField(columnName = FIELD_STR_ID)
    private String id;

    @DatabaseField(columnName = FIELD_TITLE)
    private String title;

    @DatabaseField(columnName = FIELD_ACT_DELAY)
    private long activationDelay;

    @DatabaseField(columnName = FIELD_SERVER_ID, index = true, unique = true)
    private long serverId;


    @DatabaseField
    private long suspendDelay;

    /**
     * The sub-menu id that timeout goes to; an empty string means stay in this sub-menu.
     */
    @DatabaseField
    private String suspendAction;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private DtmfMenu parent;

    /**
     * Not persisted, so a loaded sub-menu starts empty until DtmfMenu.init adds its choices;
     * insertion order fixes the indexes used by getChoice and go.
     */
    private List<DtmfChoice> choices = new ArrayList<>();

    public DtmfSubMenu() {

    }

    public DtmfSubMenu(String id, String title) {
        // Suspend delay 0 and an empty suspendAction make timeout return this sub-menu's own id;
        // parent and serverId stay unset.
        init(id, title, DELAY_SHORT, 0, "");
    }

    public DtmfSubMenu(String id, String title, long activationDelay) {
        init(id, title, activationDelay, 0, "");
    }

    private DtmfSubMenu(JSONObject obj) throws JSONException, SQLException {
        initFromJson(obj);
    }

    private void init(String id, String title, long activationDelay,
                      long suspendDelay, String suspendAction) {
        this.id = id;
        this.title = title;
        this.activationDelay = activationDelay;
        this.suspendDelay = suspendDelay;
        this.suspendAction = suspendAction;
    }

    /**
     * Добавляет сделанный выбор
     *
     * @param choice
     * @return DtmfSubMenu для возможности цепочки выборов
     */
    public DtmfSubMenu addChoice(DtmfChoice choice) {
        // Duplicates are accepted and get separate indexes; only null is rejected.
        checkChoice(choice);
        choices.add(choice);
        return this;
    }

    /**
     * Возвращает сделанный выбор в текущей суб-меню
     *
     * @param idx Индекс пункта в текущем суб-меню
     */
    public DtmfChoice getChoice(int idx) {
        // Indexes start at 0; -1 or choices.size() throw IllegalArgumentException rather than
        // IndexOutOfBoundsException.
        checkChoiceIndex(idx);
        return choices.get(idx);
    }

    public List<DtmfChoice> getChoices() {
        // Returns the live list, so changes made by a caller alter this sub-menu's choices and
        // their indexes.
        return choices;
    }

    /**
     * Переходит на следующее суб-меню. При работе
     * с пользователем было бы неплохо вывести на него информацию
     * о новой суб-менюшке, выведя List<DtmfChoice>
     *
     * @param idx новый выбор
     * @return ссылку на новую суб-менюху
     */
    public String go(int idx) {
        // Пытаемся найти выбор по индексу
        checkChoiceIndex(idx);
        // The returned id is not checked here; DtmfMenu.go checks that it exists. With one choice
        // leading to "3", go(0) returns "3" and go(1) throws.
        DtmfChoice choice = choices.get(idx);

        return choice.subMenuId;
    }

    public String timeout() {
        // For example, with id "4", an empty suspendAction returns "4" and suspendAction "2"
        // returns "2". A null suspendAction is returned as null, which DtmfMenu.timeout rejects as
        // an unknown sub-menu.
        return "".equals(suspendAction) ? id : suspendAction;
    }

    //=================================================================
    //  Internals
    //=================================================================
    private void checkChoiceIndex(int idx) {
        // Both bounds are checked, so only 0 to size minus 1 pass.
        if ((idx >= choices.size()) || (idx < 0)) throw new IllegalArgumentException("Choice not found");
    }

    private void checkChoice(DtmfChoice choice) {
        if (choice == null) throw new IllegalArgumentException("Choice must not be null");
    }

    //=================================================================
    //  Getters
    //=================================================================
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getActivationDelay() {
        return activationDelay;
    }

    public long getSuspendDelay() {
        return suspendDelay;
    }

    public String getSuspendAction() {
        return suspendAction;
    }

    //=================================================================
    //  IJSONInitializable
    //=================================================================
    public static List<DtmfSubMenu> fromJson(String data) {
        List<DtmfSubMenu> result;
        // Null, empty or unparsable input gives an empty list; the catch blocks here handle only
        // JSON and SQL errors.
        if ((data == null) || ("".equals(data))) {
            result = new LinkedList<>();
        } else {
            try {
                JSONObject main = new JSONObject(data);
                JSONArray arr = main.getJSONObject("result").getJSONArray("value");
                result = fromJsonArray(arr);
            } catch (JSONException e) {
                Log.e("DtmfSubMenu", "JSONException", e);
                result = new LinkedList<>();
            } catch (SQLException e) {
                Log.e("DtmfSubMenu", "SQLException", e);
                result = new LinkedList<>();
            }
        }

        return result;
    }

    /**
     * Exceptions propagate, so one bad element aborts the whole array.
     */
    public static List<DtmfSubMenu> fromJsonArray(JSONArray arr) throws JSONException, SQLException {
        List<DtmfSubMenu> result = new LinkedList<>();
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject obj = arr.getJSONObject(i);
            DtmfSubMenu submenu = new DtmfSubMenu(obj);
            result.add(submenu);
        }

        return result;
    }

    @Override
    public void initFromJson(JSONObject obj) throws JSONException, SQLException {
        this.id = obj.getString("id");
        // A non-numeric id throws NumberFormatException, which fromJson does not catch; an id of
        // "12" gives serverId 12.
        this.serverId = Long.parseLong(this.id);
        this.title = obj.getString("title");
        this.activationDelay = obj.getLong("activationdelay");
        this.suspendDelay = obj.getLong("suspenddelay");
        this.suspendAction = obj.getString("suspendaction");
        // If the menu with this server id is not stored yet, parent stays null, and the non-null
        // parent column rejects the row on save.
        parent = DtmfMenu.getByServerId(DBHelper.getHelper(), obj.getLong("dtmfmenuid"));
    }

    /**
     * Returns the first row with this server id, or null when none matches or the query fails; the
     * error is logged.
     */
    public static DtmfSubMenu getByServerId(DBHelper dbHelper, long serverId) {
        DtmfSubMenu result = null;
        try {
            Dao<DtmfSubMenu, Integer> dao = dbHelper.getDtmfSubMenuDao();
            PreparedQuery<DtmfSubMenu> query = dao.queryBuilder().where().eq(FIELD_SERVER_ID, serverId).prepare();
            result = dao.queryForFirst(query);
        } catch (SQLException e) {
            Log.e("DtmfSubMenu", "SQLException", e);
        }
        return result;
    }
}
