/*
 * Lets callers push a fragment into the tab given by tabId.
 */
package kz.dorvaro.phonebooth.fragments;

import android.support.v4.app.Fragment;

public interface ITabsFragmentsManager {
    public void pushFragment(Fragment fragment, int tabId);
}
