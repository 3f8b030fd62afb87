/*
 * Shows the categories from the local database as a grid of name and logo cells, and opens the
 * organizations list for the category the user taps. onCreateView starts InitAsyncTask, which
 * reads all categories and builds the adapter off the main thread, then attaches it to the grid in
 * onPostExecute. That background load fills the categories list, and the click listener reads it
 * by grid position, so its order must match the adapter rows. The search menu item opens the same
 * list screen with a fixed category id.
 */
package kz.dorvaro.phonebooth.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.dorvaro.Const;
import kz.dorvaro.activity.orgs.OrgsListActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Category;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.GoogleAnalyticsHelper;
import kz.dorvaro.utils.ImageResolver;

public class CategoriesGridFragment extends Fragment
{
	private List<Category> categories;

	private GridView mGrid;

	private static final String ATTRIBUTE_NAME = "NAME";
	private static final String ATTRIBUTE_LOGO = "LOGO";
	/**
	 * Keys and view ids pair by index: NAME fills R.id.name, and LOGO goes to R.id.logo, where
	 * DBViewBinder loads it as an image.
	 */
	private static final String[] from = new String[] {ATTRIBUTE_NAME, ATTRIBUTE_LOGO};
	private static final int[] to = new int[] {R.id.name, R.id.logo};

	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.cats_grid, container, false);
		this.mGrid = (GridView) v.findViewById(R.id.cats_grid_view);
		this.mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Grid positions match list indexes because getAdapter builds one row per category
				// in list order. A tap can only happen once the adapter is set, and by then
				// categories has been loaded.
				Category category = categories.get(position);
				Intent intent = new Intent(getActivity(), OrgsListActivity.class);
				intent.putExtra("OrgCategoryIdKey", category.id);
				startActivity(intent);
			}
		});
		// The application context is passed, so the binder that the adapter keeps holds it rather
		// than the activity.
		new InitAsyncTask().execute(getActivity().getApplicationContext());
		getActivity().getActionBar().setIcon(R.drawable.launch);
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getActivity().setProgressBarIndeterminateVisibility(false);
		GoogleAnalyticsHelper.sendView(getActivity(), "Categories list screen");
	}

	private SimpleAdapter getAdapter(Context context)
	{
		DBViewBinder binder = new DBViewBinder(context);
		DBHelper dbHelper = DBHelper.getHelper();
		categories = Category.getAll(dbHelper);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(categories.size());
		Map<String, Object> m;
		for(Category category : categories)
		{
			m = new HashMap<String, Object>();
			// The name is localized here, once per row, so the adapter only binds plain text.
			m.put(ATTRIBUTE_NAME, category.name.localize());
			m.put(ATTRIBUTE_LOGO, category.logo);
			data.add(m);
		}
		SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.cats_grid_item, from, to);
		adapter.setViewBinder(binder);
		return adapter;
	}

	/**
	 * A custom view binder in order to load the logo of a category
	 *
	 */
	private static class DBViewBinder implements SimpleAdapter.ViewBinder
	{
		private Context context;

		public DBViewBinder(Context context)
		{
			this.context = context;
		}

		/**
		 * Only the logo view is handled here. Returning false for the name view lets SimpleAdapter
		 * set its text itself.
		 */
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			boolean result = false;
			switch(view.getId())
			{
				case R.id.logo:
					//Set the logo
					ImageResolver.resolve(context, Const.getApiUrl(context) + data, 0L, new ImageResolver.SimpleOnResolveListener((ImageView) view));
					result = true;
					break;
				default:
					break;
			}
			return result;
		}
	}

	private class InitAsyncTask extends AsyncTask<Context, Void, Void>
	{
		@Override
		protected Void doInBackground(Context... context)
		{
			//set the adapter
			adapter = getAdapter(context[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void object)
		{
			//first time to show the list
			mGrid.setAdapter(adapter);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.categories_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_search:
				Intent intent = new Intent(getActivity(), OrgsListActivity.class);
				// -2L is passed as the category id when the list screen is opened for search.
				intent.putExtra("OrgCategoryIdKey", -2L);
				startActivity(intent);
				break;
			default:
				break;
		}
		// The superclass result is returned even when the search item was handled above.
		return super.onOptionsItemSelected(item);
	}

}
