/*
 * Holds the root of a DTMF navigation tree in ORMLite and keeps an in-memory cursor over its
 * sub-menus. A menu read from the database must run init. init sorts the eagerly loaded choices
 * into their sub-menus, registers each sub-menu in subMenus under its string id, and points
 * current at the rootId sub-menu. go and timeout then move current to the id the current sub-menu
 * returns. Every navigation method throws IllegalStateException while current is unset or when the
 * target id is not registered. fromJson and fromJsonArray build unsaved menus that carry only
 * rootId and serverId.
 */
package kz.dorvaro.menu;

import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.IJSONInitializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Главный класс, в который входят все суб-меню.
 * DtmfMenu.chooseFirstSubMenu указывает на первое меню, с которого
 * начинается взаимодействие.
 */
@DatabaseTable
public class DtmfMenu implements IJSONInitializable {
    private static final String TAG = "DtmfMenu";

    public static final String FIELD_ID = "id";

    public static final String FIELD_SERVER_ID = "serverid";

    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    private long id;

    /**
     * A unique server id; DtmfChoice and DtmfSubMenu find their parent through it by calling
     * getByServerId.
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, index = true, unique = true)
    private long serverId;

    /**
     * The string id of the sub-menu where navigation starts; init passes it to chooseFirstSubMenu.
     */
    @DatabaseField
    public String rootId;

    /**
     * Both collections are filled only when ORMLite reads the menu, so init works only on a menu
     * loaded from the database. A menu built from JSON has them null.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "parent")
    private ForeignCollection<DtmfChoice> collectionChoices;

    @ForeignCollectionField(eager = true, foreignFieldName = "parent")
    private ForeignCollection<DtmfSubMenu> collectionSubMenus;

    /**
     * Not persisted; it is keyed by DtmfSubMenu.getId, not by row id, and is filled only through
     * addSubMenu.
     */
    private Map<String, DtmfSubMenu> subMenus;
    /**
     * Null until chooseFirstSubMenu succeeds; checkCurrent guards every method that reads it.
     */
    private DtmfSubMenu current;

    public DtmfMenu() {
        // ORMLite leaves non-column fields alone, so the map has to be created here for loaded
        // menus.
        subMenus = new HashMap<>();
    }

    private DtmfMenu(JSONObject obj) throws JSONException, SQLException {
        subMenus = new HashMap<>();
        initFromJson(obj);
    }

    /**
     * Each choice joins the sub-menu whose id equals its currentSubMenuId; a choice that matches
     * no sub-menu is dropped. Calling init twice throws IllegalArgumentException, because every
     * sub-menu id is already registered.
     */
    public void init() {
        // Copied once, so the inner loop scans a plain array for each sub-menu instead of walking
        // the collection again.
        DtmfChoice[] choices = collectionChoices.toArray(new DtmfChoice[0]);

        CloseableIterator<DtmfSubMenu> iterator = collectionSubMenus.closeableIterator();
        // The finally block closes the iterator even when addSubMenu throws for a null or
        // duplicate id.
        try {
            while (iterator.hasNext()) {
                DtmfSubMenu subMenu = iterator.next();
                for (DtmfChoice c : choices) {
                    if (c.currentSubMenuId.equals(subMenu.getId())) {
                        subMenu.addChoice(c);
                    }
                }

                addSubMenu(subMenu);
            }
        } finally {
            try {
                // close it at the end to close underlying SQL statement
                iterator.close();
            } catch (SQLException e) {
                Log.e(TAG, "SQLException", e);
            }
        }

        // Throws IllegalStateException when rootId matches no loaded sub-menu.
        chooseFirstSubMenu(rootId); // Выбираем первый Submenu в качестве текущего
    }

    /**
     * Выбирает первое суб-меню в дереве выбора. С этого меню
     * мы начинаем наш диалог с пользователем
     *
     * Функция check, поэтому выбросит исключение, если не сможет
     * выбрать первое меню
     *
     * @param subMenuId номер первого меню
     */
    public void chooseFirstSubMenu(String subMenuId) {
        // Checking first means current is never set to null because of an unknown id.
        checkSubMenuExists(subMenuId);
        current = subMenus.get(subMenuId);
    }

    public DtmfMenu addSubMenu(DtmfSubMenu subMenu) {
        // Null sub-menus, null ids and duplicate ids are rejected, so an existing entry is never
        // overwritten.
        checkSubMenu(subMenu);
        subMenus.put(subMenu.getId(), subMenu);
        return this;
    }

    public DtmfSubMenu getCurrentSubMenu() {
        checkCurrent("getCurrentSubMenu");
        return current;
    }

    public DtmfChoice getChoice(int idx) {
        checkCurrent("getChoice");
        return current.getChoice(idx);
    }

    public List<DtmfChoice> getChoices() {
        checkCurrent("getChoices");
        return current.getChoices();
    }

    /**
     * An index outside the current choices throws IllegalArgumentException from DtmfSubMenu.go. If
     * either check fails, current is left unchanged. For example, with choices leading to "7" and
     * "9", go(1) moves to sub-menu "9".
     */
    public DtmfSubMenu go(int idx) {
        checkCurrent("go");
        String gotoId = current.go(idx);
        checkSubMenuExists(gotoId);
        current = subMenus.get(gotoId);

        return current;
    }

    public DtmfSubMenu timeout() {
        checkCurrent("timeout");
        // When the sub-menu has an empty suspendAction, this returns its own id, so current stays
        // where it is.
        String gotoId = current.timeout();
        checkSubMenuExists(gotoId);
        current = subMenus.get(gotoId);

        return current;
    }

    //=================================================================
    //  Internals
    //=================================================================
    private void checkCurrent(String methodName) {
        if (current == null) {
            throw new IllegalStateException(
                    "You should use chooseFirstSubMenu before " + methodName
            );
        }
    }

    private void checkSubMenuExists(String id) {
        // A null id always fails this check, since checkSubMenu keeps null keys out of the map.
        if (!subMenus.containsKey(id)) {
            throw new IllegalStateException("SubMenu does not exists: " + id);
        }
    }

    private void checkSubMenu(DtmfSubMenu subMenu) {
        if (subMenu == null) {
            throw new IllegalArgumentException("SubMenu can't be null");
        }
        if (subMenu.getId() == null) {
            throw new IllegalArgumentException("SubMenu id can't be null");
        }
        if (subMenus.containsKey(subMenu.getId())) {
            throw new IllegalArgumentException("SubMenu with id=" + subMenu.getId() + " already exists");
        }
    }

    //=================================================================
    //  IJSONInitializable
    //=================================================================
    public static List<DtmfMenu> fromJson(String data) {
        List<DtmfMenu> result;
        // Same behaviour as DtmfChoice.fromJson: null, empty or unparsable input yields an empty
        // list.
        if ((data == null) || ("".equals(data))) {
            result = new LinkedList<>();
        } else {
            try {
                JSONObject main = new JSONObject(data);
                JSONArray arr = main.getJSONObject("result").getJSONArray("value");
                result = fromJsonArray(arr);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
                result = new LinkedList<>();
            } catch (SQLException e) {
                Log.e(TAG, "SQLException", e);
                result = new LinkedList<>();
            }
        }

        return result;
    }

    public static List<DtmfMenu> fromJsonArray(JSONArray arr) throws JSONException, SQLException {
        List<DtmfMenu> result = new LinkedList<>();
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject obj = arr.getJSONObject(i);
            DtmfMenu menu = new DtmfMenu(obj);
            result.add(menu);
        }

        return result;
    }

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell the
     * two cases apart.
     */
    public static DtmfMenu getByServerId(DBHelper dbHelper, long serverId) {
        DtmfMenu result = null;
        try {
            Dao<DtmfMenu, Integer> dao = dbHelper.getDtmfMenuDao();
            PreparedQuery<DtmfMenu> query = dao.queryBuilder().where().eq(FIELD_SERVER_ID, serverId).prepare();
            result = dao.queryForFirst(query);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException", e);
        }
        return result;
    }

    @Override
    public void initFromJson(JSONObject obj) throws JSONException, SQLException {
        // Only the root id and server id are read here; sub-menus and choices arrive in their own
        // payloads and link back through dtmfmenuid.
        this.rootId = obj.getString("rootid");
        this.serverId = obj.getLong("id");
    }
}
