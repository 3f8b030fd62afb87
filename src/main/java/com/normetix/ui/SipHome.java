/*
 * Main activity that hosts four screens behind a navigation drawer and prepares SIP settings and
 * the account when it starts. onCreate builds the drawer rows from titleIds and the icon
 * resources, writes fixed network and codec preferences, shows the catalog screen on a fresh
 * start, updates a run flag in shared preferences, and may offer a city-change dialog based on
 * stored coordinates. Each onResume starts the SIP service on a background thread, which then
 * creates or updates the stored account. onStart and onStop open and release the database helper,
 * and onDestroy broadcasts an unregister request.
 */
package com.normetix.ui;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.utils.backup.BackupWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.City;
import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.CategoriesGridFragment;
import kz.dorvaro.phonebooth.fragments.CountryChangedDialogFragment;
import kz.dorvaro.phonebooth.fragments.FavoritesListFragment;
import kz.dorvaro.phonebooth.fragments.HistoryExpandableFragment;
import kz.dorvaro.phonebooth.fragments.SupportFragment;
import kz.dorvaro.utils.AccountBuilder;
import kz.dorvaro.utils.L10nHelper;

/** The SIP Home Activity. This class aims to be the main activity for the phone book booth.
 * It manages part of the initialization and organizes the main layout of the interface.
 */
public class SipHome extends FragmentActivity {

	

	public static final String THIS_FILE = "SIP_HOME";

	/**
	 * Must equal the lengths of titleIds and the iconIds array in getMenuAdapter, because both are
	 * indexed from 0 to this value minus one; a larger value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int MENU_ITEMS_COUNT = 4;
	
	/**
	 * These constants are drawer row positions and also indexes into titleIds, so their order must
	 * match titleIds and iconIds; ITEM_SUPPORT (3) shows the R.string.settings title with the
	 * support icon.
	 */
	private static final int ITEM_HOME = 0;
	private static final int ITEM_FAVORITES = 1;
	private static final int ITEM_HISTORY = 2;
	private static final int ITEM_SUPPORT = 3;
	
	/**
	 * These map keys are used both when filling menuData and in the from array, which tells
	 * SimpleAdapter which value goes to which row view.
	 */
	private static final String ATTRIBUTE_ICON = "icon";
	private static final String ATTRIBUTE_TITLE = "title";

	/**
	 * Shared preferences file holding the account id, the run flag, the last coordinates and the
	 * city-change prompt flag; both instance and static code read it.
	 */
	public static final String PREFERENCES_NAME = "kz.dorvaro.phonebooth.SipHome.Preferences";

	/**
	 * The account's database id, stored as a long; a missing key reads as SipProfile.INVALID_ID,
	 * which makes postStartSipService build and save an account.
	 */
	public static final String KEY_ACCOUNT_ID = "ACCOUNT_ID_KEY";

	public static final String KEY_ACCOUNT_USER_NAME = "ACCOUNT_USR_NAME";
	public static final String KEY_ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";
    public static final String KEY_ACCOUNT_IS_TRIAL = "ACCOUNT_IS_TRIAL";
    
    
    /**
     * The key is absent before the first onCreate, holds false after the first run, and holds true
     * from the second run on.
     */
    public static final String KEY_IS_SECOND_RUN = "IS_SECOND_RUN";
    
    
    
	/**
	 * This interface could be supported by sub fragment to be informed of upper
	 * pager visibility
	 */
	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
	
	/**
	 * One map per drawer row, filled by getMenuAdapter without clearing first, so a second call
	 * would add a duplicate set of rows.
	 */
	private List<Map<String, Object>> menuData = new ArrayList<Map<String, Object>>(MENU_ITEMS_COUNT);
	
	/**
	 * Indexed by drawer position; supplies both the row labels and the action bar title set in
	 * selectItem.
	 */
	private static final int[] titleIds = {    		           
	        R.string.catalog, 
	        R.string.favorites, 
	        R.string.history, 
	        R.string.settings };

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * drawerTitle is the activity title captured in onCreate and shown while the drawer is open;
	 * title is the current screen's title, restored when the drawer closes and updated by
	 * setTitle.
	 */
	private CharSequence drawerTitle;
	private CharSequence title;
	
	/**
	 * Created lazily on first selection and kept in fields, so choosing a screen again puts the
	 * same instance back into the content frame instead of a new one.
	 */
	Fragment categoriesGridFragment;
	Fragment favoritesListFragment;
	Fragment historyExpandableFragment;
	Fragment supportFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		L10nHelper.init(this.getApplicationContext());
		
		// requestWindowFeature must run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_main);
		
		title = drawerTitle = getTitle();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		
		ListAdapter adapter = getMenuAdapter();
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Runs on every onCreate, so any other values stored under these keys are overwritten each
		// time the activity is created.
		setDefaultSettings(new PreferencesWrapper(this));
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		
		// The toggle links the action bar home button to the drawer; the callbacks swap the title
		// and call invalidateOptionsMenu so the options menu is rebuilt for the new drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
		                R.drawable.ic_drawer, R.string.empty_description, R.string.empty_description) {
			
			@Override
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(title);
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(drawerTitle);
				invalidateOptionsMenu();
			}
		};
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// Only on a fresh start; after recreation the fragment manager restores the shown
		// fragment, and calling selectItem here would replace it with the catalog.
		if (savedInstanceState == null) {
            selectItem(ITEM_HOME);
        }

		
		
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		//создаем запись о первом запуске
		if (!settings.contains(KEY_IS_SECOND_RUN)) {
		    
		    // First run: the key is absent and is set to false. Second run: it holds false and
		    // becomes true. Later runs find true and write nothing, though commit still runs.
		    editor.putBoolean(KEY_IS_SECOND_RUN, false);
		}
		else if (settings.contains(KEY_IS_SECOND_RUN) 
		        && !settings.getBoolean(KEY_IS_SECOND_RUN, false)){
		    
		    //помечаем приложение как запущенное во второй раз
		    editor.putBoolean(KEY_IS_SECOND_RUN, true);
		}

		editor.commit();
        
		
		// Initialized here because the city lookups below need it and onStart, which also
		// initializes it, runs only after onCreate returns.
		DBHelper.init(getApplicationContext());
		
		City  currentCity = City.getCurrent();
		
		// Coordinates are stored as strings. Without a stored location, the defaults "0.0" give
		// latitude 0.0 and longitude 0.0 for the lookup, and a non-numeric stored value makes
		// Double.parseDouble throw NumberFormatException.
		String sLat = settings.getString("CURRENT_LATITUDE", "0.0");
		String sLng = settings.getString("CURRENT_LONGITUDE", "0.0");
		
		City nearestCity = DBHelper.findNearestCity(Double.parseDouble(sLat), Double.parseDouble(sLng));
               
		// Whatever its key name says, a true value lets the dialog show; a missing key counts as
		// true.
		Boolean askWhenCityChanged = settings.getBoolean("key_not_ask_when_country_changed", true);
		
		// currentCity is dereferenced here, so it must be non-null whenever a nearest city is
		// found; the dialog appears only when the two serverId values differ.
		if (nearestCity != null && nearestCity.serverId != currentCity.serverId && askWhenCityChanged)
		{
            //отображаем диалог
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft=fm.beginTransaction();
            // The transaction goes on the back stack, so dismissing the dialog with Back pops it;
            // DialogFragment.show commits the transaction itself.
            ft.addToBackStack(null);
            DialogFragment newFragment = CountryChangedDialogFragment.newInstance(this.getString(R.string.attention) ,nearestCity);
            newFragment.show(ft, "dialog");
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Keeps the title in a field so that closing the drawer restores the last screen's title
		// instead of drawerTitle.
		this.title = title;
		getActionBar().setTitle(title);
	}
	
	
	@Override
	protected void onStart() {
	  Log.i(THIS_FILE, "onStart");
	  // Paired with DBHelper.release in onStop, so the helper is initialized each time the
	  // activity becomes visible again.
	  DBHelper.init(getApplicationContext());
      super.onStart();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    DBHelper.release();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restoration so the drawer indicator matches whether the drawer was
		// left open.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Only the drawer toggle handles items; it returns true for the home button and false for
		// anything else.
		return mDrawerToggle.onOptionsItemSelected(item);
	}
	
	/**
	 * Closes the drawer, picks the cached or new fragment for the position, sets the title from
	 * titleIds and swaps the content frame. For example, position 2 gives the history fragment and
	 * the R.string.history title. A position outside 0 to 3 throws IllegalArgumentException after
	 * the drawer has already been told to close.
	 */
	private void selectItem(int position) {		
		mDrawerLayout.closeDrawer(mDrawerList);
		
		
		Fragment fragment;
		
		switch (position) {
		case ITEM_HOME:
            if (categoriesGridFragment == null) {
                categoriesGridFragment = new CategoriesGridFragment();
            }
            fragment = categoriesGridFragment;
		    break;
		case ITEM_FAVORITES:		
		    if (favoritesListFragment == null) {
                favoritesListFragment = new FavoritesListFragment();
            }
		    fragment = favoritesListFragment;
		    break;
		case ITEM_HISTORY:
		    if (historyExpandableFragment == null) {
                historyExpandableFragment = new HistoryExpandableFragment();
            }
            fragment = historyExpandableFragment;
		    break;
		case ITEM_SUPPORT:
            if (supportFragment == null) {
                supportFragment = new SupportFragment();
            }
            fragment = supportFragment;
            break;

		default:
			throw new IllegalArgumentException("unknown position" + String.valueOf(position));
		}
		
		setTitle(getString(SipHome.titleIds[position]));
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// replace removes whatever fills content_frame, and the simple class name tag, such as
		// "FavoritesListFragment", lets findFragmentByTag locate it; commit runs asynchronously.
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
				.commit();

		// Highlights the chosen row, which matters when the screen is chosen from code rather than
		// by a tap, as on a fresh start.
		mDrawerList.setItemChecked(position, true);		
	}
	
	/**
	 * Start the SipService.
	 * 
	 */
	public static void startSipService(final Context context) {
		
		// Each call starts a new thread, and onResume calls this every time, so each resume sends
		// another start request and repeats the account check.
		Thread t = new Thread("StartSipPhoneBooth") {
			public void run() {
				// Implicit intent matched by action string; the extra names this activity's
				// component for the service.
				Intent serviceIntent = new Intent(
						"com.normetix.service.SipService.PhoneBooth");
				serviceIntent.putExtra("outgoing_activity", new ComponentName(context, SipHome.class));
				context.startService(serviceIntent);
				
				// Runs on the same background thread right after startService, which only queues
				// the request, so the service may not be running yet.
				postStartSipService(context);
			};
		};

		t.start();
	}

	
	private static void postStartSipService(Context context) {
	    
	    Log.i(THIS_FILE, "Post start Sip Service");
	    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);

        // Returns SipProfile.INVALID_ID when no account id has been stored yet.
        long account_id = settings.getLong(KEY_ACCOUNT_ID, SipProfile.INVALID_ID);
        
        // The profile is loaded with the stored id and passed to saveAccount as the starting point
        // for building the account.
        SipProfile currentAccount = SipProfile.getProfileFromDbId(context, account_id, DBProvider.ACCOUNT_FULL_PROJECTION);
	    
        //если это первый запуск приложения и ещё не был создан аккаунт сохраняем его в настройках
	    if (account_id == SipProfile.INVALID_ID) {
            
	        // Only reached when no id is stored; once saveAccount stores the new id, later calls
	        // skip this branch.
	        saveAccount(context, currentAccount);
            
        }
        
	}
	
	/**
	 * AccountBuilder.build supplies the account. If it has no id yet, a row is inserted and its id
	 * saved; otherwise the row at ACCOUNT_ID_URI_BASE plus that id is updated with the same
	 * values.
	 */
	private static void saveAccount(Context context, SipProfile currentAccount) {
	    
	
	    //создание нового аккаунта - запись в бд, установка флага в настройках
        SipProfile lAccount = AccountBuilder.build(context, currentAccount);
        
        if (lAccount.id == SipProfile.INVALID_ID) {
            //  добавление аккаунта в Базу  данных
            Uri uri = context.getContentResolver().insert(SipProfile.ACCOUNT_URI, lAccount.getDbContentValues());
            // parseId reads the last path segment of the returned URI, so ".../5" gives id 5.
            lAccount.id = ContentUris.parseId(uri);

            SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                    MODE_PRIVATE);
            
            SharedPreferences.Editor editor = settings.edit();
            
            // This stored id is what postStartSipService checks on later starts.
            editor.putLong(KEY_ACCOUNT_ID, lAccount.id);
            editor.commit();
            
        } else {
            //update existing account.
            context.getContentResolver().update(
                    ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, lAccount.id),
                    lAccount.getDbContentValues(), null, null);
           
        }
       
	}
	

	/**
	 * The row position goes straight to selectItem, which depends on row order matching the ITEM_
	 * constants.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}
	
	/**
	 * Boolean settings go through SipConfigManager with this activity as context; prefs only sets
	 * codec priorities. The keys ending in "_out" are set to true and those ending in "_in" to
	 * false.
	 */
	private void setDefaultSettings(PreferencesWrapper prefs) {
		
		// Global settings.
	    
		SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_dialer", false);
        SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_calllogs", false);
        
        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_other_out", true);
        
        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_in", false);
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_in", false);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_in", false);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_in", false);
        SipConfigManager.setPreferenceBooleanValue(this, "use_other_in", false);
        
		// Codecs priority		
		prefs.setCodecPriority("SILK/8000/1", "nb", "1");
		prefs.setCodecPriority("G729/8000/1", "nb", "0");
		prefs.setCodecPriority("PCMU/8000/1", "nb", "0");
		prefs.setCodecPriority("PCMA/8000/1", "nb", "0");
		prefs.setCodecPriority("G722/16000/1", "nb", "0");
		prefs.setCodecPriority("iLBC/8000/1", "nb", "0");
		prefs.setCodecPriority("speex/8000/1", "nb", "0");
		prefs.setCodecPriority("speex/16000/1", "nb", "0");
		prefs.setCodecPriority("speex/32000/1", "nb", "0");
		prefs.setCodecPriority("GSM/8000/1", "nb", "0");
		prefs.setCodecPriority("SILK/12000/1", "nb", "0");
		prefs.setCodecPriority("SILK/16000/1", "nb", "0");
		prefs.setCodecPriority("SILK/24000/1", "nb", "0");
		
		// Same list and values as the "nb" set above, applied to "wb".
		prefs.setCodecPriority("SILK/8000/1", "wb", "1");
		prefs.setCodecPriority("G729/8000/1", "wb", "0");
		prefs.setCodecPriority("PCMU/8000/1", "wb", "0");
		prefs.setCodecPriority("PCMA/8000/1", "wb", "0");
		prefs.setCodecPriority("G722/16000/1", "wb", "0");
		prefs.setCodecPriority("iLBC/8000/1", "wb", "0");
		prefs.setCodecPriority("speex/8000/1", "wb", "0");
		prefs.setCodecPriority("speex/16000/1", "wb", "0");
		prefs.setCodecPriority("speex/32000/1", "wb", "0");
		prefs.setCodecPriority("GSM/8000/1", "wb", "0");
		prefs.setCodecPriority("SILK/12000/1", "wb", "0");
		prefs.setCodecPriority("SILK/16000/1", "wb", "0");
		prefs.setCodecPriority("SILK/24000/1", "wb", "0");
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(THIS_FILE, "WE CAN NOW start SIP service");
		
		// Runs on every resume, including returns from other activities, so the service start and
		// account check repeat.
		SipHome.startSipService(this);
	}

	@Override
	protected void onDestroy() {
		// Passes false because the activity is already being destroyed; true would also call
		// finish().
		disconnect(false);
		super.onDestroy();
		Log.d(THIS_FILE, "---DESTROY SIP HOME END---");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for CHANGE_PREFS, even a cancel, triggers the restart broadcast and marks
		// backup data as changed.
		if (requestCode == CHANGE_PREFS) {
			// Ask the service to restart so that it reloads settings
			sendBroadcast(new Intent("kz.dorvaro.pb.com.normetix.service.ACTION_SIP_REQUEST_RESTART"));
			BackupWrapper.getInstance(this).dataChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	
	
	private void disconnect(boolean quit) {
		Log.d(THIS_FILE, "True disconnection...");

		// Ensure soft release
		Intent intent = new Intent("kz.dorvaro.pb.com.normetix.service.ACTION_OUTGOING_UNREGISTER");
		// The same component extra as in startSipService tells the receiver which activity is
		// unregistering.
		intent.putExtra("outgoing_activity", new ComponentName(this, SipHome.class));
		sendBroadcast(intent);

		if (quit) {
			finish();
		}
	}

	
	
	
	/**
	 * to and from are parallel: from[0] binds into R.id.icon and from[1] into R.id.title, so their
	 * order must match.
	 */
	private static final int[] to = { R.id.icon, R.id.title };
    
    private static final String[] from = { ATTRIBUTE_ICON, ATTRIBUTE_TITLE};

	private static final int CHANGE_PREFS = 1;
	
    
	private ListAdapter getMenuAdapter() {
		// Parallel to titleIds, in the order HOME, FAVORITES, HISTORY, SUPPORT.
		int[] iconIds = {
				R.drawable.home,
				R.drawable.favorites,
				R.drawable.history,
				R.drawable.support}; 		
		
		 for (int i = 0; i < MENU_ITEMS_COUNT; i++) {
             Map<String, Object> m = new HashMap<String, Object>();
             m.put(SipHome.ATTRIBUTE_ICON, iconIds[i]);
             m.put(SipHome.ATTRIBUTE_TITLE, getString(SipHome.titleIds[i]));
             menuData.add(m);
         }
		
		// Each row inflates left_drawer_item and reads its values from the matching map in
		// menuData.
		SimpleAdapter adapter = new SimpleAdapter(this, menuData, R.layout.left_drawer_item, from, to);
		
		// binds icon resources to the image views
		adapter.setViewBinder(new MenuViewBinder());
		
		return adapter;
    }
	
	
	private static class MenuViewBinder implements SimpleAdapter.ViewBinder {

    	/**
    	 * For R.id.icon the data is the autoboxed Integer resource id put into menuData, set as
    	 * the image and reported as handled with true. Other views return false, so
    	 * SimpleAdapter's default binding fills the title text.
    	 */
    	public boolean setViewValue(View view, Object data,String textRepresentation) {

    		boolean ret = false;

    		switch (view.getId()) {
			case R.id.icon:

				((ImageView)view).setImageResource((Integer)data);
				ret = true;

				break;
            default:
                break;
    		}

    		return ret;
    	}
    }

}
