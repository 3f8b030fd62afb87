/*
 * Asks before a (paid) GSM call: an "attention" dialog with the toll notice and the GSM number. Yes
 * hands the number to OrgInfoFragment.placeGsmCall, which opens the dialer; No just closes.
 */
package kz.dorvaro.phonebooth.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import kz.dorvaro.pb.R;

public class CallByGsmDialogFragment extends DialogFragment {
	private static final String KEY_GSM_PHONE = "gsmPhone";

	/**
	 * Used by the fragment manager when it recreates the dialog; the number is in the arguments.
	 */
	public CallByGsmDialogFragment() {
	}

	public CallByGsmDialogFragment(String gsmPhone) {
		Bundle args = new Bundle();
		args.putString(KEY_GSM_PHONE, gsmPhone);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String gsmPhone = getArguments().getString(KEY_GSM_PHONE);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.attention)
				.setMessage(getString(R.string.gsm_call_toll_notice, gsmPhone))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OrgInfoFragment.placeGsmCall(getActivity(), gsmPhone);
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
