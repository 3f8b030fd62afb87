/*
 * Lets a tab manager attach itself with a tab id, refresh the fragment, and give it its title
 * view.
 */
package kz.dorvaro.phonebooth.fragments;

import android.widget.TextView;

import kz.dorvaro.tabs.FragmentsTabsManager;

public interface IManagedFragment {
    void assignManager(FragmentsTabsManager fragmentsTabsManager, int tabInnerId);

    void refresh();

    void setTitleView(TextView tvHeader);
}
