/*
 * Lists the favorite organizations from the database with name, logo and menu indicator, and lets
 * the user open one or remove several from favorites. InitAsyncTask reads the favorites and builds
 * the row maps in the background, then attaches the adapter and the empty view. The organizations
 * and data lists are index-aligned: row i shows organizations.get(i), and every removal changes
 * both. Opening an organization returns a result that can drop its row. The multi-choice action
 * mode writes the unfavorite to the database before rebuilding the list.
 */
package kz.dorvaro.phonebooth.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.dorvaro.Const;
import kz.dorvaro.activity.orgs.OrgInfoActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.GoogleAnalyticsHelper;
import kz.dorvaro.utils.ImageResolver;

public class FavoritesListFragment extends ListFragment
{

	private static final String ATTRIBUTE_NAME = "NAME";

	private static final String ATTRIBUTE_LOGO = "LOGO";

	private static final String ATTRIBUTE_FAVORITE = "FAV";

	private static final String ATTRIBUTE_HAS_ADD_MENU = "HAM";

	private static final String[] from = {ATTRIBUTE_NAME, ATTRIBUTE_LOGO, ATTRIBUTE_FAVORITE, ATTRIBUTE_HAS_ADD_MENU};

	/**
	 * Keys pair with view ids by index. DBViewBinder handles every view except the name, which
	 * SimpleAdapter binds as text.
	 */
	private static final int[] to = {R.id.name, R.id.logo, R.id.favorites_bar, R.id.hasVisualMenu};

	private ListView callList;

	View emptyView;

	/**
	 * Organization track data for the ListView
	 */
	private List<Organization> organizations;

	/**
	 * Data for the ListView
	 */
	List<Map<String, Object>> data;

	/**
	 * Kept so that onDetach can cancel a load that is still running.
	 */
	InitAsyncTask mInitAsyncTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.favorites_dialer, container, false);
		emptyView = v.findViewById(R.id.empty);
		getActivity().getActionBar().setIcon(R.drawable.favorites_default);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		callList = getListView();
		callList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), OrgInfoActivity.class);
				// The position is sent along and comes back in the result, so onActivityResult can
				// remove the same row.
				intent.putExtra("ORG_INFO_ORG_ID", organizations.get(position).id);
				intent.putExtra("ORG_INFO_ORG_POSITION", position);
				startActivityForResult(intent, OrgInfoFragment.SELECT_ORGANIZATION_REQUEST);
			}
		});
		callList.setMultiChoiceModeListener(new ModeCallback());
		mInitAsyncTask = new InitAsyncTask();
		mInitAsyncTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(resultCode == Activity.RESULT_OK && intent != null)
		{
			if(requestCode == OrgInfoFragment.SELECT_ORGANIZATION_REQUEST)
			{
				boolean dataChanged = intent.getBooleanExtra("dataChanged", false);
				if(dataChanged)
				{
					// -1 means no position came back, so nothing is removed.
					int orgPosition = intent.getIntExtra("ORG_INFO_ORG_POSITION", -1);
					if(orgPosition != -1)
					{
						// Both lists lose the same index so they stay aligned. For example, a
						// returned position 2 removes the third map and the third organization.
						data.remove(orgPosition);
						organizations.remove(orgPosition);
						((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		GoogleAnalyticsHelper.sendView(getActivity(), "Favorites list screen");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Hides the spinner that onPreExecute turned on, in case the screen stops before the load
		// finishes.
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// cancel(true) keeps onPostExecute from running. Otherwise it would call getActivity()
		// after detach.
		if (mInitAsyncTask != null && mInitAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			// Cancel the task if it is running
			mInitAsyncTask.cancel(true);
		}
	}

	private SimpleAdapter getAdapter()
	{
		// The adapter wraps the data list itself, so changing data and calling
		// notifyDataSetChanged updates the rows.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.favorites_list_item, from, to);
		DBViewBinder binder = new DBViewBinder(getActivity());
		adapter.setViewBinder(binder);
		return adapter;
	}

	/**
	 * A custom view binder in order to load ImageView of an Organization
	 *
	 */
	private static class DBViewBinder implements SimpleAdapter.ViewBinder
	{
		private Context context;

		/**
		 * The base URL is read once per binder and prefixed to every logo path.
		 */
		private String host = null;

		public DBViewBinder(Context context)
		{
			this.context = context;
			host = Const.getApiUrl(context);
		}

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			boolean result = false;
			switch (view.getId())
			{
				case R.id.logo:
					//Set the logo
					ImageResolver.resolve(context, host + data, 0L, new ImageResolver.SimpleOnResolveListener((ImageView) view));
					result = true;
					break;
				case R.id.hasVisualMenu:
					//show the menu indicator only if the organization has a menu
					view.setVisibility((Boolean) data ? View.VISIBLE : View.GONE);
					result = true;
					break;
				case R.id.favorites_bar:
                    //hide the favorite bar
					view.setVisibility(View.GONE);
					result = true;
					break;
				default:
					break;
			}
			return result;
		}
	}

	private class InitAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			//get the organizations from db
			organizations = Organization.getFavorites(DBHelper.getHelper());
			//set favorite organizations into the data variable
			data = new ArrayList<Map<String, Object>>(organizations.size());
			Map<String, Object> m;
			for (Organization org : organizations)
			{
				m = new HashMap<String, Object>();
				m.put(ATTRIBUTE_NAME, org.name.localize());
				m.put(ATTRIBUTE_LOGO, org.getLogo());
				m.put(ATTRIBUTE_FAVORITE, org);
				// True when dtmfMenuId is nonzero, which makes the menu indicator visible.
				m.put(ATTRIBUTE_HAS_ADD_MENU, org.dtmfMenuId == 0L ? false : true);
				data.add(m);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void object)
		{
			//first time to show the list
			callList.setAdapter(getAdapter());
			// The empty view is attached only after loading, so it does not show while the query
			// runs.
			callList.setEmptyView(emptyView);

			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Inner class ModeCallback, for ActionMode
	 */
	public class ModeCallback implements AbsListView.MultiChoiceModeListener
	{

		@Override
		public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu)
		{
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.list_select_menu, menu);
			mode.setTitle(getString(R.string.select_items_for_remove_from_favorites));
			// Returning true lets the action mode start.
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked)
		{
		}

		@Override
		public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu)
		{
			return true;
		}

		@Override
		public void onDestroyActionMode(android.view.ActionMode mode)
		{
		}

		@Override
		public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.remove:
					// SimpleAdapter uses the row position as the item id, so these ids are row
					// positions.
					long[] arr = callList.getCheckItemIds();
					//collect the selected organizations before the list changes
					List<Organization> selected = new ArrayList<Organization>(arr.length);
					for (int i = 0; i < arr.length; i++)
					{
						long pos = arr[i];
						selected.add(organizations.get((int) pos));
					}
					for (Organization org : selected)
					{
						//set favorite for organization to false
						org.inverseFavorite();
						DBHelper dbHelper = DBHelper.getHelper();
						Dao<Organization, Integer> dao = dbHelper.getOrganizationDao();
						try
						{
							dao.update(org);
						}
						catch (SQLException e)
						{
							// A failed update is only logged. The organization still leaves the
							// list, although its database row is unchanged.
							Log.e(getClass().getSimpleName(), "SQLExeption", e);
						}
						//remove object from array list
						organizations.remove(org);
					}

					//load the organizations
					Map<String, Object> m;
					// data is rebuilt from the remaining organizations so that both lists stay
					// index-aligned.
					data.clear();
					for (Organization org : organizations)
					{
						m = new HashMap<String, Object>();
						m.put(ATTRIBUTE_NAME, org.name.localize());
						m.put(ATTRIBUTE_LOGO, org.getLogo());
						m.put(ATTRIBUTE_FAVORITE, org);
						m.put(ATTRIBUTE_HAS_ADD_MENU, org.dtmfMenuId == 0L ? false : true);
						data.add(m);
					}

					// A new adapter is built over the refilled data list before the action mode
					// ends.
					callList.setAdapter(getAdapter());

					// Finishing the mode leaves selection mode.
					mode.finish();
					break;
				default:
					// Any other action item only shows a toast with its title.
					Toast.makeText(getActivity(), "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
					break;
			}
			return true;
		}
	}
}
