/*
 * Lists the organizations of one category, or, when the category id is -2, starts empty and fills
 * from a name search. From the list the user can open an organization, call one by swiping right,
 * or offer a new one. The category id comes from setArguments or from shared preferences, and
 * onCreate loads the Category. The search case is detected by -2 in onCreateView and by a null
 * mCategory everywhere else. A tap starts OrgInfoActivity for a result, passing the row position,
 * and onActivityResult reloads that row when the details screen reports a change.
 */
package kz.dorvaro.phonebooth.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SearchViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import kz.dorvaro.Const;
import kz.dorvaro.activity.OfferOrganizationActivity;
import kz.dorvaro.activity.orgs.OrgInfoActivity;
import kz.dorvaro.adapters.OrganizationAdapter;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Category;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.GoogleAnalyticsHelper;
import kz.dorvaro.utils.ImageResolver;

public class OrgsListFragment extends SwipeCallFragment implements
        ImageResolver.IOnResolveListener {
    /**
     * Used both as the bundle key and as the shared-preferences key that stores the last category.
     */
    public static final String KEY_CATEGORY_ID = "OrgCategoryIdKey";
    private static final String THIS_FILE = "OrgsFromDBDialerFragment";
    /**
     * Backs the adapter; row positions from clicks, results and swipes index into this list.
     */
    private ArrayList<Organization> organizations;
    private ListView callList;

    private String categoryId = null;
    Category mCategory;
    DBHelper mDbHelper;

    private String mCurFilter;
    /**
     * The untrimmed search text, handed to the offer-organization screen; it stays null until the
     * user types.
     */
    private String mSearchedText;

    @Override
    public void setArguments(Bundle args) {
        // A bundle without the key leaves categoryId null, so onCreate falls back to preferences.
        if (args.containsKey(KEY_CATEGORY_ID)) {
            categoryId = String.valueOf(args.getLong(KEY_CATEGORY_ID));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (categoryId == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
            // Requires a category id to have been passed in or saved earlier: the empty default
            // makes Long.parseLong throw NumberFormatException, which the SQLException catch below
            // does not handle.
            categoryId = prefs.getString(KEY_CATEGORY_ID, "");
        } else {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                    "kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE).edit();
            editor.putString(KEY_CATEGORY_ID, categoryId);
            editor.commit();
        }

        DBHelper dbHelper = DBHelper.getHelper();
        try {
            mCategory = Category.getById(dbHelper, Long.parseLong(categoryId));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // All four conditions must hold: RESULT_OK, a non-null intent, this request code, and a
        // true "dataChanged" extra. The position defaults to -1 when the extra is missing.
        if (resultCode == Activity.RESULT_OK
                && intent != null
                && requestCode == OrgInfoFragment.SELECT_ORGANIZATION_REQUEST
                && intent.getBooleanExtra("dataChanged",false)) {
            int position = intent.getIntExtra(OrgInfoFragment.KEY_ORG_POSITION, -1);
            if (position != -1) {
                Organization org = organizations.get(position);
                DBHelper dbHelper = DBHelper.getHelper();

                // Replaces the stale row with a fresh copy from the database, by id, in both the
                // list and the adapter. This assumes the list has not been rebuilt since the
                // details screen opened.
                org = Organization.getById(dbHelper, org.id);
                organizations.set(position, org);

                ((OrganizationAdapter) callList.getAdapter()).setItem(position, org);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_dialer, container, false);

        setHasOptionsMenu(true);

        DBHelper dbHelper = DBHelper.getHelper();

        // -2 means no category: the list is filled by the search
        if (Long.parseLong(categoryId) == -2L) {
            organizations = new ArrayList<>();
            GoogleAnalyticsHelper.send(getActivity(), MapBuilder.createEvent("Navigation", "Search all", "", null));
        } else {
            // The cast needs getAllByCategory to return an ArrayList.
            organizations = (ArrayList<Organization>) Organization.getAllByCategory(dbHelper, mCategory.id);

            if (organizations.size() == 0)
                ((TextView) v.findViewById(R.id.tv_empty_view_hint))
                        .setText(String.format(getString(R.string.no_organizations_for_city),
                                        mCategory.name.localize())
                        );

            GoogleAnalyticsHelper.send(
                    getActivity(),
                    MapBuilder.createEvent("Navigation",
                            "Category choice",
                            mCategory.name.getRu(),
                            null)
            );

            ActionBar ab = getActivity().getActionBar();
            ab.setTitle(mCategory.name.localize());

            // The category logo arrives asynchronously in onResolve, which sets it as the action
            // bar icon.
            ImageResolver.resolve(getActivity(), Const.getApiUrl(getActivity()) + mCategory.logo,
                    0, this);
        }

        callList = (ListView) v.findViewById(R.id.callList);

        View emptyView = v.findViewById(android.R.id.empty);
        callList.setEmptyView(mCategory == null ? v.findViewById(android.R.id.empty) : null);
        callList.setEmptyView(v.findViewById(android.R.id.empty));
        // Empty-view visibility is set from the initial list size.
        emptyView.setVisibility(organizations.size() == 0 ? View.VISIBLE : View.GONE);

        // Swipe handling comes from SwipeCallFragment, which calls onSwipeRight below.
        setSwipeListenerForListView(callList);
        callList.setAdapter(new OrganizationAdapter(getActivity(), organizations));
        callList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), OrgInfoActivity.class);
                // The position travels with the id so onActivityResult knows which row to refresh.
                intent.putExtra(OrgInfoFragment.KEY_ORG_ID, organizations.get(position).id);
                intent.putExtra(OrgInfoFragment.KEY_ORG_POSITION, position);
                startActivityForResult(intent, OrgInfoFragment.SELECT_ORGANIZATION_REQUEST);
            }
        });

        v.findViewById(R.id.btn_offer_organization).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), OfferOrganizationActivity.class);
                i.putExtra(OfferOrganizationActivity.KEY_SEARCHED_TEXT, mSearchedText);
                startActivity(i);
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // filter relies on mDbHelper, and it can only run through the listeners created below, so
        // this assignment always comes first.
        mDbHelper = DBHelper.getHelper();

        inflater.inflate(R.menu.categories_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        // When the compat helper gives no view, a framework SearchView is built on the action
        // bar's themed context and collapses as an action view. Otherwise the compat view is
        // pinned to the action bar.
        View searchView = SearchViewCompat.newSearchView(getActivity());
        if (searchView == null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView search = new SearchView(getActivity().getActionBar().getThemedContext());
            search.setQueryHint(getString(R.string.search));
            search.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView's default behavior;
                    // filtering already happens on every keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filter(newText);
                    return true;
                }

            });
            item.setActionView(search);

            // In the search case the field opens expanded, so the user can type immediately.
            if (mCategory == null) {
                search.setIconified(false);
            }

        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            SearchViewCompat.setOnQueryTextListener(searchView,
                    new SearchViewCompat.OnQueryTextListenerCompat() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            filter(newText);
                            return true;
                        }
                    });

            item.setActionView(searchView);
        }

        // The search case also asks for the soft keyboard to be shown when the window opens.
        if (mCategory == null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            ((SearchView) searchView).setIconified(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * In the search case each keystroke queries the database by the trimmed name and replaces both
     * organizations and the adapter data. In a category, the adapter's own Filter narrows the
     * loaded list instead. The helper is fetched again if it was closed.
     */
    private void filter(String newText) {
        mSearchedText = newText;
        if (!mDbHelper.isOpen()) mDbHelper = DBHelper.getHelper();
        mCurFilter = newText.trim();
        if (mCategory == null) {
            organizations = (ArrayList<Organization>) Organization.getAllByName(mDbHelper, mCurFilter);
            ((OrganizationAdapter) callList.getAdapter()).setData(organizations);
        } else {
            ((OrganizationAdapter) callList.getAdapter()).getFilter().filter(mCurFilter);
        }
    }

    @Override
    public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
        super.onSwipeRight(listView, reverseSortedPositions);
        // Only the first swiped position is called, even when several rows are swiped.
        if (reverseSortedPositions.length > 0) {
            placeGatedCall(organizations.get(reverseSortedPositions[0]));
        }
    }

    @Override
    public void onResolve(Bitmap result, long resultId) {
        Activity activity = getActivity();
        // The image may resolve after the fragment is detached; isAdded and the activity check
        // keep getResources and the action bar from being used then.
        if (isAdded() && activity != null) {
            ActionBar ab = activity.getActionBar();
            ab.setIcon(new BitmapDrawable(getResources(), result));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalyticsHelper.sendView(getActivity(), "Organizations list screen");
    }
}
