/*
 * Asks the user whether to make a given city the current one. newInstance puts only the city's server id
 * in the arguments, and onCreateView loads the city from the database by that id before filling
 * the message text. OK saves the city through City.setCurrent. Both buttons dismiss the dialog,
 * and it cannot be cancelled any other way. On every dismiss, a checked box writes false under
 * KEY_ASK_WHEN_CITY_CHANGED.
 */
package kz.dorvaro.phonebooth.fragments;

import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.sql.SQLException;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.City;
import kz.dorvaro.pb.R;

public class CountryChangedDialogFragment extends DialogFragment implements View.OnClickListener
{
	SharedPreferences prefs;
	CheckBox chbxNotAsk;
	/**
	 * Nearest city to location
	 */
	City nearestCity;

	/**
	 * Written as false to the shared preferences when the user checks the box. This class never
	 * writes it as true.
	 */
	public static final String KEY_ASK_WHEN_CITY_CHANGED = "key_not_ask_when_country_changed";

	public static CountryChangedDialogFragment newInstance(String title, City nearestCity)
	{
		CountryChangedDialogFragment dialog = new CountryChangedDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		// Only the server id goes into the bundle. The City object is loaded again in onCreateView.
		args.putLong("cityId", nearestCity.serverId);
		dialog.setArguments(args);
		// The dialog is not cancelable, so the back press and outside taps leave it open. It
		// closes only through its buttons.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		prefs = getActivity().getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);

		//get the nearest city object from bundle
		long cityServerId = getArguments().getLong("cityId");
		try
		{
			// The bundle id is looked up as a server id. On SQLException the error is only printed
			// and nearestCity is left unset.
			nearestCity = City.getByServerId(DBHelper.getHelper(), cityServerId);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		View v = inflater.inflate(R.layout.country_changed_dialog, container, true);

		//set click listeners on buttons
		v.findViewById(R.id.btn_cancel).setOnClickListener(this);
		v.findViewById(R.id.btn_ok).setOnClickListener(this);

		//set text to text view
		TextView tvCountryChangedMessage = (TextView) v.findViewById(R.id.tv_country_changed_message);
		// The format string's placeholder receives the localized city name.
		tvCountryChangedMessage.setText(String.format(getString(R.string.country_changed_message),nearestCity.name.localize()));

		chbxNotAsk = (CheckBox) v.findViewById(R.id.chbxNotAsk);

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
			case R.id.btn_ok:

				//set current city to database
				try
				{
					// The city is saved before dismiss, so onDismiss runs after it is stored. A
					// failure is printed, and the dialog still closes.
					City.setCurrent(nearestCity);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}

				dismiss();
				break;
		}
	}

	public static interface OnCountryCodeDialogDismissListener
	{
		void onCountryCodeDialogDismissed(String countryCode);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// This runs after either button, so a checked box is saved whether the user accepts or
		// cancels.
		if (chbxNotAsk.isChecked())
		{
			//write to preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_ASK_WHEN_CITY_CHANGED, false);
			editor.commit();
		}
	}
}
