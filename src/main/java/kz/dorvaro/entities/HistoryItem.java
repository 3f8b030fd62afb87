/*
 * Records calls as history entries, each linking a contact to a timestamp and a duration, and
 * provides queries and bulk deletes over that table through DBHelper's DAOs. getAll lists entries
 * newest first, and getFirstBy matches one column. deleteAllByOrgId removes the entries of all
 * contacts of one organization in a single delete driven by a subquery. Database errors are logged
 * or printed and never thrown to the caller.
 */
package kz.dorvaro.entities;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.dorvaro.db.DBHelper;

@DatabaseTable
public class HistoryItem {

	public static final String TABLE_NAME = "historyitems";
	public static final String FIELD_CONTACT_ID = "contactid";
	public static final String FIELD_DURATION = "duration";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_ID = "id";

	public HistoryItem() {

	}

	/**
	 * Builds an unsaved entry; id is assigned by the database when the entry is created.
	 */
	public HistoryItem(Contact contact, long timestamp, long duration)
	{
		init(contact, timestamp, duration);
	}

	private void init(Contact contact, long timestamp, long duration)
	{
		this.contact = contact;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	@DatabaseField(generatedId = true)
	public long id;

	/**
	 * Non-null foreign contact; loading an entry refreshes the contact and its own foreign objects
	 * up to three levels deep.
	 */
	@DatabaseField(columnName = FIELD_CONTACT_ID, canBeNull = false, foreignAutoRefresh = true, foreign = true, maxForeignAutoRefreshLevel = 3)
	public Contact contact;

	@DatabaseField(columnName = FIELD_DURATION)
	public long duration;

	@DatabaseField(columnName = FIELD_TIMESTAMP)
	public long timestamp;

	public static List<HistoryItem> getAll(DBHelper helper)
	{
		List<HistoryItem> items = new LinkedList<HistoryItem>();
		try {
			Dao<HistoryItem, Integer> dao = helper.getHistoryDao();
			// Sorted by timestamp descending, so the latest call comes first.
			PreparedQuery<HistoryItem> preparedQuery = dao.queryBuilder()
					.orderBy(FIELD_TIMESTAMP, false)
					.prepare();

			items = helper.getHistoryDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.e(TABLE_NAME, "SQLException", e);
		}
		// On a database error an empty list is returned after logging.
		return items;
	}

	/**
	 * Returns null both when nothing matches and when the query fails.
	 */
	public static HistoryItem getFirstBy(DBHelper dbHelper, String fieldName, Object value)
	{
		HistoryItem item = null;
		try {
			Dao<HistoryItem, Integer> dao = dbHelper.getHistoryDao();
			PreparedQuery<HistoryItem> query = dao.queryBuilder().where().eq(fieldName, value).prepare();
			item = dao.queryForFirst(query);
		} catch (SQLException e) {
			Log.e(TABLE_NAME, "SQLException", e);
		}
		return item;
	}

	/**
	 * Deletes every history row; a failure is only printed, not logged.
	 */
	public static void deleteAll(DBHelper dbHelper) {
		Dao<HistoryItem, Integer> dao = dbHelper.getHistoryDao();
		DeleteBuilder<HistoryItem, Integer> deleteBuilder = dao.deleteBuilder();
		try {
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the history of every contact of the organization with the given local id; failures
	 * are only printed.
	 */
	public static void deleteAllByOrgId(Context context, long orgId) {
		// The helper is initialised from the given context and released in finally, even when the
		// query or delete throws.
		DBHelper.init(context);
		try {
			DBHelper helper = DBHelper.getHelper();
			QueryBuilder<Contact, Integer> contacts = helper.getContactDao().queryBuilder();
			// Subquery selecting the ids of contacts whose organization column equals orgId.
			contacts.selectColumns("id").where().eq(Contact.FIELD_ORG_ID, orgId);
			DeleteBuilder<HistoryItem, Integer> deleteBuilder = helper.getHistoryDao().deleteBuilder();
			// Builds "contactid IN (subquery)", matching entries by their contact's local id.
			deleteBuilder.where().in(FIELD_CONTACT_ID, contacts);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBHelper.release();
		}
	}

}
