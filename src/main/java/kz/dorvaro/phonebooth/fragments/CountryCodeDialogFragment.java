/*
 * Lets the user pick a country dialing code from a list built from the codes_countries string
 * array. Each entry holds a code and a country name separated by '#'. A tap sends the code to the
 * host activity, which must implement OnCountryCodeDialogDismissListener. It then closes the
 * dialog and saves the name, so the next opening checks that entry and scrolls to it.
 */
package kz.dorvaro.phonebooth.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import kz.dorvaro.adapters.CountryCodesAdapter;
import kz.dorvaro.pb.R;

public class CountryCodeDialogFragment extends DialogFragment implements View.OnClickListener
{
	SharedPreferences prefs;
	ListView listView;
	String [] codesCountries;

	/**
	 * Holds the name part of the last picked entry. The next onCreateView reads it to restore the
	 * checked row.
	 */
	private final String KEY_SELECTED_COUNTRY = "key_selected_country";

	public static CountryCodeDialogFragment newInstance(String title)
	{
		CountryCodeDialogFragment dialog = new CountryCodeDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		dialog.setArguments(args);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		prefs = getActivity().getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);

		codesCountries = getResources().getStringArray(R.array.codes_countries);

		View v = inflater.inflate(R.layout.country_codes_dialog, container, true);

		//set click listeners on buttons
		v.findViewById(R.id.btn_cancel).setOnClickListener(this);

		listView = (ListView) v.findViewById(R.id.list_view);

		CountryCodesAdapter adapter = new CountryCodesAdapter(getActivity(), codesCountries);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				//get selected country code and country name
				String[] args = codesCountries[i].split("#");

				//call dismiss listener
				((OnCountryCodeDialogDismissListener)getActivity()).onCountryCodeDialogDismissed(args[0]);

				//close the dialog
				dismiss();

				//write selected country name to preferences
				SharedPreferences.Editor editor = prefs.edit();
				// The preference is written after dismiss, using the prefs field that onCreateView
				// already set.
				editor.putString(KEY_SELECTED_COUNTRY, args[1]);
				editor.commit();
			}
		});

		//set checkbox to the last selected country code from the preferences
		String selectedCountryName = prefs.getString(KEY_SELECTED_COUNTRY, "kazakhstan");
		int position = adapter.getCountryPosition(selectedCountryName);
		listView.setItemChecked(position, true);
		// Scrolls so the checked row sits about three rows below the first visible one. For
		// example, position 10 puts row 7 at the top.
		listView.setSelection(position-3);

		getDialog().setTitle(getArguments().getString("title"));

		return v;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_cancel:
				dismiss();
				break;
		}
	}

	public static interface OnCountryCodeDialogDismissListener
	{
		void onCountryCodeDialogDismissed(String countryCode);
	}
}
