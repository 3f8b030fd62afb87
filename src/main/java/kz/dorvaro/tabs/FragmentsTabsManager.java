/*
 * Keeps one stack of fragments for each tab, shows the top fragment of the active tab in
 * R.id.content_frame, and saves the stacks to SharedPreferences as class names so they can be
 * rebuilt. Tabs are registered with addTab, which records each tab's root fragment class in order
 * and binds a click handler. onResume rebuilds every stack from saved names or from the tab's root
 * class, then shows the saved active tab. onPause writes the stacks and the active tab back, or
 * erases them when exit without saving is set. Back handling pops the active stack, falls back to
 * tab 0, and reports stack changes to the listener.
 */
package kz.dorvaro.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.IManagedFragment;

public class FragmentsTabsManager {
	private static final String THIS_FILE = "FragmentsTabsManager";
	public static final int DEFAULT_TAB = 0;
	private static final String CLASS_NAMES_SEPARATOR = "#";
	private static final String KEY_LAST_VERSION_CODE = "LAST_VERSION_CODE";
	private List<Stack<Fragment>> tabsStacks = null;
	private List<String> defaultFragmentsClassNames = null;
	private FragmentManager fragmentManager;
	private int tabNumber = 0;
	private String TAB_KEY = "TAB_KEY";
	private String KEY_DEFAULT_NAMES = "TABS_DEFAULT_NAMES";
	private String KEY_TAB_NUMBER = "TAB_NUMBER";
	private SharedPreferences preferences;
	private TextView titleView;
	private IOnTabStackChangedListener tabStackChangeListener = null;
	
	private boolean exitWithoutSavingTabsStates = false;

	/**
	 * The prefix is appended to every per-tab key, so managers with different prefixes can share
	 * one preferences file; with prefix "Main", tab 2's stack is stored under "TAB_KEYMain2".
	 */
	public FragmentsTabsManager(String tabsNamesPrefix,
			FragmentManager manager,
			SharedPreferences preferences) {
		TAB_KEY += tabsNamesPrefix;
		KEY_DEFAULT_NAMES += tabsNamesPrefix;
		KEY_TAB_NUMBER += tabsNamesPrefix;
		this.fragmentManager = manager;
		this.preferences = preferences;
		defaultFragmentsClassNames = new ArrayList<String>();
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}
	
	public void setOnTabStackChangeListener(IOnTabStackChangedListener listener) {
		this.tabStackChangeListener = listener;
	}

	/**
	 * The default class names are saved on both paths of normal exit, so tab registration survives
	 * even when the stacks are dropped.
	 */
	public void onPause() {
		if (exitWithoutSavingTabsStates) {
			removeTabsStatesFromPreferences();
		} else {
			SharedPreferences.Editor editor = preferences.edit();
			saveDefaultFragmentsClassNames(editor);
			saveTabsStates(editor);
			editor.commit();
		}
	}

	/**
	 * Stacks are built from the class names known at this point, so tabs added with addTab later
	 * have no stack until the next onResume.
	 */
	public void onResume(Context c, SharedPreferences preferences) {
		this.preferences = preferences;
		loadDefaultClassNames(preferences);
		// Stacks must exist before the version check, because removing saved stacks walks
		// tabsStacks to know which keys to erase.
		initStacks();
		try {
			// Saved tab stacks are dropped after an app update
			int lastInstalledVersionCode = preferences.getInt(
					KEY_LAST_VERSION_CODE, 0);
			PackageInfo packageinfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			int currentAppVersion = packageinfo.versionCode;
			// The stored code defaults to 0, so the first run after install also clears saved
			// stacks; rebuilding afterwards makes each tab start from its root fragment.
			if (currentAppVersion > lastInstalledVersionCode) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(KEY_LAST_VERSION_CODE, currentAppVersion);
				editor.commit();
				removeTabsStatesFromPreferences();
				initStacks();
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(THIS_FILE, "Name Not Found", e);
		}
		// Falls back to DEFAULT_TAB (0) when no tab number has been saved.
		setActiveTab(preferences.getInt(KEY_TAB_NUMBER, DEFAULT_TAB));
	}
	
	/**
	 * Keys other than back are reported as handled without doing anything.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return back();
		}
		return true;
	}

	/**
	 * Returns true when the caller should exit: only when the active tab is 0 and its stack holds
	 * a single fragment, or the tab has no stack. On another tab at its root, it switches to tab 0
	 * instead of exiting.
	 */
	public boolean back() {
		boolean exit = true;	
		if (tabsStacks.size() > tabNumber) {
			Stack<Fragment> stack = tabsStacks.get(tabNumber);
			if (stack.size() > 1) {
				stack.pop();
				attachFragment(stack.peek());
				if (tabStackChangeListener != null) {
					tabStackChangeListener.onTabStackChanged(tabNumber);
				}
				exit = false;
			} else {
				if(tabNumber != 0){
					goHome();
					exit = false;
				}
			}
		}
		return exit;
	}
	
	/**
	 * Calls back() until it returns true; on tab 0 each call pops one fragment, so tab 0 ends at
	 * its root fragment.
	 */
	private void goHome(){
		setActiveTab(0);
		while (!back()){}
		if (tabStackChangeListener != null) {
			tabStackChangeListener.onTabStackChanged(tabNumber);
		}
	}
	
	public boolean isAtHome(){
		return tabNumber == 0 && isCurrentTabMenuRoot();
	}
	
	/**
	 * A tab without a stack counts as being at its root.
	 */
	public boolean isCurrentTabMenuRoot(){
		if(tabsStacks.size() <= tabNumber){
			return true;
		}else{
			return (tabsStacks.get(tabNumber).size() == 1); 
		}
	}

	public void setExitWithoutSaving(boolean exitWithoutSaving) {
		this.exitWithoutSavingTabsStates = exitWithoutSaving;
	}
	
	/**
	 * The new tab's id is its position in registration order, taken after the add, so the first
	 * tab added is 0. The names are committed at once so they are stored even before the first
	 * onPause.
	 */
	public FragmentsTabsManager addTab(Class<?> clazz, View v, IOnTabActivateListener listener){
		defaultFragmentsClassNames.add(clazz.getName());
		SharedPreferences.Editor editor = preferences.edit();
		saveDefaultFragmentsClassNames(editor);
		editor.commit();
		v.setOnClickListener(new ActivatorClicker(defaultFragmentsClassNames.size() - 1, listener));
		return this;
	}
	
	public void refreshCurrentTab(){
		Fragment fr = tabsStacks.get(tabNumber).peek();
		if(fr instanceof IManagedFragment){
			((IManagedFragment)fr).refresh();
		}
	}

	private void initStacks() {
		Log.i(THIS_FILE, "Init stacks");
		tabsStacks = new ArrayList<Stack<Fragment>>(defaultFragmentsClassNames
				.size());
		for (int i = 0; i < defaultFragmentsClassNames.size(); i++) {
			tabsStacks.add(null);
			initStackForTab(i);
		}
	}

	/**
	 * With nothing saved, the stack holds just the tab's root class name; saved names are split on
	 * "#" so "a.A#b.B" yields A at the bottom and B on top.
	 */
	private void initStackForTab(int i) {
		Log.i(THIS_FILE, "Init stack for tab:" + String.valueOf(i));
		String classNames = preferences.getString(getStackNameForTab(i),
				getDefaultFragmentClassNameForTab(i));
		Log.i(THIS_FILE, "Class names:" + classNames);
		String[] namesArray = classNames.split(CLASS_NAMES_SEPARATOR);
		tabsStacks.set(i, initStack(i, namesArray));
	}

	/**
	 * A class that cannot be created yields null, which is still pushed.
	 */
	private Stack<Fragment> initStack(int tabId, String[] fragmentsClassesNames) {
		Log.i(THIS_FILE, "Init stack");
		Stack<Fragment> stack = new Stack<Fragment>();
		if (fragmentsClassesNames != null) {
			for (String className : fragmentsClassesNames) {
				Fragment fragment = createFragmentWithClassName(className);
				if (fragment instanceof IManagedFragment) {
					((IManagedFragment)fragment).assignManager(this, tabId);
				}
				stack.push(fragment);
			}
			return stack;
		}
		return stack;
	}

	private String getDefaultFragmentClassNameForTab(int tabNumber) {
		if (tabNumber < 0 || tabNumber >= defaultFragmentsClassNames.size()) {
			throw new IllegalArgumentException("Unknown tab id:"
					+ String.valueOf(tabNumber));
		}
		return defaultFragmentsClassNames.get(tabNumber);
	}

	private Fragment createFragmentWithClassName(String className) {
		Fragment fragment = null;
		Class<?> clazz;
		try {
			clazz = Class.forName(className);
			fragment = (Fragment) clazz.newInstance();

		} catch (ClassNotFoundException e) {
			Log.e("ClassNotFound", Log.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			Log.e("IllegalAcccessss", Log.getStackTraceString(e));
		} catch (InstantiationException e) {
			Log.e("InstExc", Log.getStackTraceString(e));
		}
		return fragment;
	}

	/**
	 * Runs only when the list is null; the constructor always creates the list, so names come from
	 * addTab calls.
	 */
	private void loadDefaultClassNames(SharedPreferences preferences) {
		if (defaultFragmentsClassNames == null) {
			defaultFragmentsClassNames = new ArrayList<String>();
			String[] classNames = preferences.getString(KEY_DEFAULT_NAMES, "")
					.split(CLASS_NAMES_SEPARATOR);
			for (String fName : classNames) {
				defaultFragmentsClassNames.add(fName);
			}
		}
	}

	private void saveDefaultFragmentsClassNames(SharedPreferences.Editor editor) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < defaultFragmentsClassNames.size(); i++) {
			builder.append(defaultFragmentsClassNames.get(i));
			if (i != defaultFragmentsClassNames.size() - 1) {
				builder.append(CLASS_NAMES_SEPARATOR);
			}
		}
		editor.putString(KEY_DEFAULT_NAMES, builder.toString());
	}

	private void saveTabsStates(SharedPreferences.Editor editor) {
		saveStacks(editor);
		editor.putInt(KEY_TAB_NUMBER, tabNumber);
		editor.commit();
	}

	private void saveStacks(SharedPreferences.Editor editor) {
		Log.i(THIS_FILE, "Save stacks");
		for (int i = 0; i < tabsStacks.size(); i++) {
			saveStackForTab(i, editor);
		}
	}

	/**
	 * Stack.toArray lists from bottom to top, matching the push order used when the string is
	 * parsed back in initStack.
	 */
	private void saveStackForTab(int i, SharedPreferences.Editor editor) {
		Log.i(THIS_FILE, "Save stack for tab:" + String.valueOf(i));
		Object[] fragments = tabsStacks.get(i).toArray();
		StringBuilder builder = new StringBuilder();
		for (int j = 0; j < fragments.length; j++) {
			builder.append(fragments[j].getClass().getName());
			if (j != fragments.length - 1) {
				builder.append(CLASS_NAMES_SEPARATOR);
			}
		}
		editor.putString(getStackNameForTab(i), builder.toString());
		Log.i(THIS_FILE, "Stack saved:" + builder.toString());
	}

	private String getStackNameForTab(int i) {
		return TAB_KEY + String.valueOf(i);
	}

	/**
	 * Ignored when tabNumber has no stack; otherwise it pushes, switches to that tab and shows the
	 * new fragment.
	 */
	public void pushFragment(Fragment fragment, int tabNumber) {
		if (tabNumber < tabsStacks.size()) {
			if (fragment instanceof IManagedFragment) {
				((IManagedFragment)fragment).assignManager(this, tabNumber);
			}
			tabsStacks.get(tabNumber).push(fragment);
			setActiveTab(tabNumber);
			if (tabStackChangeListener != null) {
				tabStackChangeListener.onTabStackChanged(tabNumber);
			}
		}
	}

	private void setActiveTab(int tabNumber) {
		Log.i(THIS_FILE, "Set active tab:" + String.valueOf(tabNumber));
		this.tabNumber = tabNumber;
		attachFragment(tabsStacks.get(tabNumber).peek());
	}
	
	public int getActiveTab(){
		return tabNumber;
	}

	public Fragment getActiveTabFragment() {
		return tabsStacks.get(tabNumber).peek();
	}

	/**
	 * The title view is handed over before the transaction so the fragment can set its title when
	 * shown. commitAllowingStateLoss lets the swap go through even after the activity has saved
	 * its state.
	 */
	private void attachFragment(Fragment fragment) {
		if (fragment instanceof IManagedFragment) {
			((IManagedFragment) fragment).setTitleView(titleView);
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.content_frame, fragment);

		ft.commitAllowingStateLoss();
	}

	private void removeTabsStatesFromPreferences() {
		Log.i(THIS_FILE, "Remove tabs preferences");
		SharedPreferences.Editor editor = preferences.edit();
		removeStacksFromPreferences(editor);
		editor.remove(KEY_TAB_NUMBER);
		editor.commit();
	}

	/**
	 * Only keys for indexes that have a stack are removed.
	 */
	private void removeStacksFromPreferences(SharedPreferences.Editor editor) {
		Log.i(THIS_FILE, "Remove stacks from preferences");
		for (int i = 0; i < tabsStacks.size(); i++) {
			editor.remove(getStackNameForTab(i));
		}
	}
	
	/**
	 * Holds the tab id fixed at addTab time; a click first switches the tab, then calls the
	 * optional listener.
	 */
	private class ActivatorClicker implements View.OnClickListener{
		
		private int toTabId;
		private IOnTabActivateListener listener;
		
		public ActivatorClicker(int toTabId, IOnTabActivateListener listener){
			super();
			this.toTabId = toTabId;
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			setActiveTab(toTabId);
			if(listener != null){
				listener.onTabActivate(toTabId);
			}
			
		}	
	}
	
	public static interface IOnTabStackChangedListener{
		public void onTabStackChanged(int tabNumber);
	}
	
	public static interface IOnTabActivateListener{
		public void onTabActivate(int tabNumber);
	}
}
