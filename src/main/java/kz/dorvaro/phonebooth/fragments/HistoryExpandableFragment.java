/*
 * Shows the call history as an expandable list grouped by day. A background task reads all history
 * items from the database, turns each into a map of display values, files them under date labels,
 * and then installs an adapter over those lists. Tapping a row opens the organization's info
 * screen, and the result of that screen refreshes the row's favorite flag. Swiping a row right
 * dials the organization. Which groups are expanded is stored in shared preferences by group
 * index: the expand and collapse listeners write it, and it is read back on every reload.
 * headersData, childsData and history must stay in the same order, because click handling maps
 * list positions back into history.
 */
package kz.dorvaro.phonebooth.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kz.dorvaro.Const;
import kz.dorvaro.activity.orgs.OrgInfoActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.HistoryItem;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.GoogleAnalyticsHelper;
import kz.dorvaro.utils.ImageResolver;

public class HistoryExpandableFragment extends SwipeCallFragment implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    /**
     * Labels for recent days, indexed by how many days ago the call was. onCreateView loads it
     * once from resources, before the load task starts, because getDateTimeRepresentation indexes
     * into it.
     */
    private String[] dateFormats = null;
    private static final String ATTRIBUTE_FAVORITE = "FAV";
    private static final String ATTRIBUTE_TIME = "TIME";
    private static final String ATTRIBUTE_NAME = "NAME";
    private static final String ATTRIBUTE_HAS_ADDITIONAL_MENU = "HAM";
    private static final String ATTRIBUTE_LOGO = "LOGO";
    private static final String ATTRIBUTE_ORG = "ORG";
    private static final String THIS_FILE = "HistoryExFragment";

    private static final String GROUP_EXPANDED_KEY = "GROUP_EXP";

    private ExpandableListView callList;
    /**
     * Group labels in display order. Each label is a key into childsData. Each background load
     * replaces the whole list.
     */
    private List<String> headersData;
    /**
     * Child rows for each group label. Each row maps the ATTRIBUTE_ keys to the name, logo path,
     * time label, favorite flag, menu flag and the Organization itself.
     */
    private Map<String, List<Map<String, Object>>> childsData;
    /**
     * Raw items in load order. A child's flat index across all groups is its index in this list.
     */
    private List<HistoryItem> history;
    InitAsyncTask mInitAsyncTask;
    ExpandableListAdapter adapter;
    View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (dateFormats == null)
            dateFormats = getResources().getStringArray(R.array.history_dates);
        View v = inflater.inflate(R.layout.history_dialer_expandable, container, false);

        emptyView = v.findViewById(R.id.empty);

        callList = (ExpandableListView) v.findViewById(R.id.callList);
        setSwipeListenerForListView(callList);

        callList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        final int groupPosition, int childPosition, long id) {
                // Flat position of the clicked child across all preceding groups
                int position = 0;
                int i = 0;
                // Example: with groups of 3 and 2 items, a click on group 1, child 1 adds 3 and
                // stops, then adds the child index to give 4, which is the fifth history item.
                for (String g : headersData) {
                    if (i >= groupPosition)
                        break;
                    position += childsData.get(g).size();
                    i++;
                }
                position += childPosition;

                final Organization organization = history.get(position).contact.organization;

                Intent orgInfo = new Intent(getActivity(), OrgInfoActivity.class);
                orgInfo.putExtra("ORG_INFO_ORG_ID", organization.id);
                // The group label, child index and flat index go into the intent so that
                // onActivityResult can find the same row. onActivityResult only acts on
                // SELECT_ORGANIZATION_REQUEST.
                orgInfo.putExtra("ORG_INFO_ORG_POSITION_KEY", headersData.get(groupPosition));
                orgInfo.putExtra("ORG_INFO_ORG_CHILD_POSITION", childPosition);
                orgInfo.putExtra("ORG_INFO_ORG_POSITION", position);
                startActivityForResult(orgInfo, OrgInfoFragment.SELECT_ORGANIZATION_REQUEST);
                return false;
            }


        });
        callList.setOnGroupCollapseListener(this);
        callList.setOnGroupExpandListener(this);

        getActivity().getActionBar().setIcon(R.drawable.history);

        // Loading runs off the UI thread. The list gets its adapter only in onPostExecute.
        mInitAsyncTask = new InitAsyncTask();
        mInitAsyncTask.execute();

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_clear_history:
                DBHelper dbHelper = DBHelper.getHelper();
                HistoryItem.deleteAll(dbHelper);
                // After the delete, a reload starts only if no task exists or the last one has
                // finished, so two loads never run at the same time.
                if ((mInitAsyncTask != null)
                        && (mInitAsyncTask == null || mInitAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
                    break;
                }
                mInitAsyncTask = new InitAsyncTask();
                mInitAsyncTask.execute();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == OrgInfoFragment.SELECT_ORGANIZATION_REQUEST && data.getBooleanExtra(
                "dataChanged",
                false
        )) { // if there were no changes, there is nothing to do
            int childPosition = data.getIntExtra("ORG_INFO_ORG_CHILD_POSITION", -1);
            int position = data.getIntExtra("ORG_INFO_ORG_POSITION", -1);
            String orgPositionKey = data.getStringExtra("ORG_INFO_ORG_POSITION_KEY");
            // A missing label or a -1 index skips the update, and so does a label that a reload
            // since the click (history cleared, screen rebuilt) no longer has; that reload read the
            // favorite state from the database already. The row is found by label and child
            // index, and the fresh favorite state comes from the database through the flat index
            // into history. The new value is written into the same map the adapter reads.
            List<Map<String, Object>> organizations = childsData == null ? null : childsData.get(orgPositionKey);
            if (!TextUtils.isEmpty(orgPositionKey) && organizations != null && position != -1 && childPosition != -1) {
                Map<String, Object> objectMap = organizations.get(childPosition);
                DBHelper dbHelper = DBHelper.getHelper();
                objectMap.put(ATTRIBUTE_FAVORITE,
                        Organization.getById(dbHelper, history.get(position).contact.organization.id).isFavorite());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendView(getActivity(), "Recents list screen");
    }
    
    @Override
    public void onDetach() {
    	// Stop the initializing
        super.onDetach();
        // A running load is cancelled with interruption. AsyncTask then skips onPostExecute, which
        // would otherwise touch the activity after detach.
        if(mInitAsyncTask != null && mInitAsyncTask.getStatus() == AsyncTask.Status.RUNNING){
    		mInitAsyncTask.cancel(true);
    	}
    }

    private class InitAsyncTask extends AsyncTask<Void, Void, Void> {
        // The load fills these, which hide the fragment's fields of the same names, so the click
        // and result handlers keep reading the lists on screen until onPostExecute hands them over.
        private List<HistoryItem> history;
        private List<String> headersData;
        private Map<String, List<Map<String, Object>>> childsData;

        @Override
        protected void onPreExecute() {
            // Turns on the activity's indeterminate progress indicator. onPostExecute turns it off
            // again.
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            DBHelper dbHelper = DBHelper.getHelper();
            // The task's own fields are filled here on the background thread. onPostExecute then
            // builds the adapter from them.
            history = HistoryItem.getAll(dbHelper);
            headersData = new ArrayList<String>();


            childsData = new HashMap<String, List<Map<String, Object>>>();

            String lastDate = "";

            for (HistoryItem item : history) {
            	Log.e(THIS_FILE, item.toString());
            	Log.e(THIS_FILE, item.contact.toString());
            	Log.e(THIS_FILE, item.contact.organization.toString());
            	Log.e(THIS_FILE, item.contact.organization.name.toString());
                String date = getDateTimeRepresentation(item.timestamp);

                // A new group starts whenever the label differs from the previous item's label. So
                // only consecutive items with the same day label share a group.
                if (!lastDate.equals(date)) {
                    lastDate = date;
                    headersData.add(lastDate);
                    childsData.put(lastDate, new ArrayList<Map<String, Object>>());
                }

                Map<String, Object> itemData = new HashMap<String, Object>();
                itemData.put(ATTRIBUTE_NAME, item.contact.organization.name.localize());
                itemData.put(ATTRIBUTE_LOGO, item.contact.organization.getLogo());
                // The time value holds the same day label that is used for the group header.
                itemData.put(ATTRIBUTE_TIME, getDateTimeRepresentation(item.timestamp));
                itemData.put(ATTRIBUTE_FAVORITE, item.contact.organization.favorite == 1);
                itemData.put(ATTRIBUTE_HAS_ADDITIONAL_MENU, item.contact.dtmfMenuId != 0);
                // The Organization is kept in the row so that onSwipeRight can get its phone
                // number.
                itemData.put(ATTRIBUTE_ORG, item.contact.organization);

                childsData.get(lastDate).add(itemData);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            HistoryExpandableFragment.this.history = history;
            HistoryExpandableFragment.this.headersData = headersData;
            HistoryExpandableFragment.this.childsData = childsData;
            ExpandableListAdapter adapter = new ExpandableListAdapter(getActivity(), headersData, childsData);
            callList.setAdapter(adapter);
            callList.setEmptyView(emptyView);
            // Groups with no stored state default to expanded. expandGroup also fires
            // onGroupExpand, which writes true back to preferences.
            for(int i=0; i < callList.getExpandableListAdapter().getGroupCount();i++)
            {
            	if(isGroupExpanded(i)){
            		callList.expandGroup(i);
            	} 
            }

            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    private String getDateTimeRepresentation(long time) {
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        long currentTime = System.currentTimeMillis();
        // Days are counted in the device's time zone, so each day starts at local midnight.
        TimeZone zone = TimeZone.getDefault();
        long daysBetween = (currentTime + zone.getOffset(currentTime)) / DateUtils.DAY_IN_MILLIS
                - (time + zone.getOffset(time)) / DateUtils.DAY_IN_MILLIS;

        String dateStr;
        // Calls within the range of the label array get a relative label. Older calls get the
        // locale's default date format.
        if (daysBetween < dateFormats.length) {
            dateStr = dateFormats[(int) daysBetween];
        } else {
            dateStr = dateFormat.format(time);
        }
        return dateStr;
    }

    @Override
    public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
        super.onSwipeRight(listView, reverseSortedPositions);
        if (reverseSortedPositions.length > 0) {
            // Only the first swiped position is used. Its flat list position is unpacked into
            // group and child indexes to fetch that row and its Organization.
            long exPackedPosition = callList.getExpandableListPosition(reverseSortedPositions[0]);
            int groupPos = ExpandableListView.getPackedPositionGroup(exPackedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(exPackedPosition);

            HashMap<String, Object> item = (HashMap<String, Object>) callList.getExpandableListAdapter().getChild(groupPos, childPos);

            Organization o = (Organization) item.get(ATTRIBUTE_ORG);
            placeGatedCall(o);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    	onGroupStateChanged(groupPosition, false);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    	onGroupStateChanged(groupPosition, true);
    }
    
    private void onGroupStateChanged(int groupPosition, boolean expand)
    {
    	// The preferences file is named by THIS_FILE. commit() writes synchronously on the calling
    	// thread.
    	SharedPreferences storage = getActivity().getSharedPreferences(THIS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = storage.edit();
		// The key is the group index, not the label, so a stored state stays with the position
		// when the day groups shift.
		edit.putBoolean(getPrefsNameForGroup(groupPosition), expand);
		edit.commit();
    }
    
    private boolean isGroupExpanded(int groupPosition)
    {
    	SharedPreferences storage = getActivity().getSharedPreferences(THIS_FILE, Context.MODE_PRIVATE);
    	return storage.getBoolean(getPrefsNameForGroup(groupPosition), true);
    }

	private String getPrefsNameForGroup(int groupPosition) {
		// Example: group 2 gives the key GROUP_EXP2.
		return new StringBuilder(GROUP_EXPANDED_KEY).append(String.valueOf(groupPosition)).toString();
	}
    
    /**
     * Holds the label list and row map passed in by reference. So a change to a row made in
     * onActivityResult shows in the adapter's next view for that row.
     */
    private static class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> headersData;
        private Map<String, List<Map<String, Object>>> childsData;
        private final String host;

        public ExpandableListAdapter(Context context,
                                     List<String> headersData,
                                     Map<String, List<Map<String, Object>>> childsData) {
            this.context = context;
            this.headersData = headersData;
            this.childsData = childsData;
            // Base URL that getChildView puts in front of each row's logo path to form the image
            // address.
            host = Const.getApiUrl(context);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return childsData.get(headersData.get(groupPosition)).get(childPosition);
        }

        /**
         * IDs are plain positions, which matches hasStableIds returning false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // Reuses a recycled row view when one is given, and inflates the list item layout only
            // when none is.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.quick_dialer_list_item, null);
            }

            HashMap<String, Object> child = (HashMap<String, Object>) getChild(groupPosition, childPosition);

            TextView orgTitle = (TextView) convertView.findViewById(R.id.name);
            orgTitle.setText((String) child.get(ATTRIBUTE_NAME));
            ImageResolver.resolve(context, new StringBuilder(String.valueOf(host)).append((String) child.get(ATTRIBUTE_LOGO)).toString(), 0L, new ImageResolver.SimpleOnResolveListener((ImageView) convertView.findViewById(R.id.logo)));
            ImageButton btnFavorite = (ImageButton) convertView.findViewById(R.id.tbtn_favorite);
            // The favorite icon is chosen from the row's flag, but the next line hides the button.
            btnFavorite.setImageDrawable(context.getResources().getDrawable(
                    (Boolean) child.get(ATTRIBUTE_FAVORITE) ? R.drawable.favorite_active
                            : R.drawable.favorite_nonactive));

            btnFavorite.setVisibility(View.GONE);


            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return childsData.get(headersData.get(groupPosition)).size();
        }

        public Object getGroup(int groupPosition) {
            return headersData.get(groupPosition);
        }

        public int getGroupCount() {
            return headersData.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                // Header views are recycled the same way as child rows, and only the title text is
                // rebound.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.history_list_header, null);
            }

            TextView headerTitleView = (TextView) convertView.findViewById(R.id.headerTitle_notSwipable);
            headerTitleView.setText(headerTitle);

            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

}
