/*
 * Runs the support screen: a network speed test that rates the connection, an echo call to a fixed
 * number through the inherited placeCall, links to the support and offer screens, a city picker,
 * and removal of a linked social account after confirmation. onCreateView must run before any
 * click or selection, because it sets up prefs, cities and the confirmation dialog that onClick
 * and onItemSelected use. A test's results pass through SpeedTestEventsListener, which stores ping
 * and download values and draws the rating only when the upload result arrives.
 */
package kz.dorvaro.phonebooth.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import kz.dorvaro.activity.OfferOrganizationActivity;
import kz.dorvaro.activity.SendSupportMessageActivity;
import kz.dorvaro.activity.auth.SocialAuthActivity;
import kz.dorvaro.entities.City;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.GoogleAnalyticsHelper;
import kz.dorvaro.utils.SpeedTestHelper;

public class SupportFragment extends CallFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static final String THIS_FILE	= "SupportFragment";
	private static final String NUMBER_ECHO = "*43";
	
	/**
	 * Higher values mean better quality; the speed checks in onFinishedUp compare levels with >=
	 * and depend on this order.
	 */
	private static final short	NO_INTERNET = -1;
	private static final short	SPEED_LOW = 0;
	private static final short	SPEED_MEDIUM = 1;
	private static final short	SPEED_HIGH = 2;
	
	private Spinner citySpinner;
	
	private List<City> cities;
	SharedPreferences prefs;
	AlertDialog.Builder removeSocialAccountDialog;
	Toast toast;
		
	/**
	 * Holds the fragment weakly so a running test does not keep it alive. onFinishedUp reads the
	 * ping and download fields set by earlier callbacks, and a field not yet set is still zero.
	 */
	private static final class SpeedTestEventsListener implements SpeedTestHelper.IOnSpeedTestEventsListener {		
		private WeakReference<SupportFragment>	fragmentRef;
		
		private int mPingTime;
		private float mDownloadSpeed;
		private float mUploadSpeed;
			
		public SpeedTestEventsListener(SupportFragment fragment) {
			this.fragmentRef = new WeakReference<SupportFragment>(fragment);
		}
		
		@Override
		public void onFinishedPing(Integer time) {
			SupportFragment fragment = fragmentRef.get();
			if(fragment != null) {
				mPingTime = time;
			}
		}
		
		@Override
		public void onFinishedDown(Float speed) {
			SupportFragment fragment = fragmentRef.get();
			if(fragment != null ) {
				if(fragment.getView() != null) {
					// Dividing by 1024 scales the value before the 30 and 60 thresholds in
					// onFinishedUp; it is stored only while the fragment still has a view.
					mDownloadSpeed = speed/1024;
				}
			}
		}
		
		@Override
		public void onFinishedUp(Float speed) {
			SupportFragment fragment = fragmentRef.get();
			if(fragment != null ) {			
				if(fragment.getView() != null) {
					mUploadSpeed = speed/1024;
					
					TextView tvSpeedTestResult = (TextView) fragment.getView().findViewById(R.id.tv_speed_test_result);
					Button btnSpeedTest = (Button) fragment.getView().findViewById(R.id.speed_test);
				
					tvSpeedTestResult.setVisibility(TextView.VISIBLE);
					float resultSpeed = 0;
					short internetQuality = SPEED_LOW;
					
					// The rating uses the lower of the two speeds, so download 80 and upload 40
					// give 40.
					if(mDownloadSpeed > mUploadSpeed) {
						resultSpeed = mUploadSpeed;
					} else {
						resultSpeed = mDownloadSpeed;
					}
					
					// Ping -1 means no connection; otherwise above 150 is low, 100 to 150 is
					// medium and below 100 is high.
					if(mPingTime == -1) {
						internetQuality = NO_INTERNET;
					} else if(mPingTime > 150) {
						internetQuality = SPEED_LOW;
					} else if( mPingTime >= 100 && mPingTime <= 150) {
						internetQuality = SPEED_MEDIUM;
					} else if(mPingTime < 100) {
						internetQuality = SPEED_HIGH;
					}
					
					// Speed can only lower the ping level. For ping 80 (high) and speed 45 the
					// result is medium, for ping 120 (medium) and speed 20 it is low, and above 60
					// the level stays as it is. A speed of 0 leaves the ping level untouched.
					if(resultSpeed > 0 && resultSpeed <= 30) {
						internetQuality = SPEED_LOW;
					} else if (resultSpeed > 30 && resultSpeed <= 60) {
						if(internetQuality >= SPEED_MEDIUM) {
							internetQuality = SPEED_MEDIUM;
						}
					} else if(resultSpeed > 60) {
						if(internetQuality >= SPEED_HIGH) {
							internetQuality = SPEED_HIGH;
						}
					}
					
					// These defaults are the high look; the switch's default branch keeps them for
					// SPEED_HIGH.
					String qualityText = fragment.getString(R.string.high);
					Resources res = fragment.getResources();
					Drawable drawable = res.getDrawable(R.drawable.speed_high);
					int color = res.getColor(R.color.org_info_high_speed);
					
					switch (internetQuality) {
						case NO_INTERNET:
							drawable = res.getDrawable(R.drawable.speed_low);
							qualityText = fragment.getString(R.string.no_internet_connection);
							color = res.getColor(R.color.org_info_low_speed);
							break;
						case SPEED_LOW:
							drawable = res.getDrawable(R.drawable.speed_low);
							qualityText = fragment.getString(R.string.low);
							color = res.getColor(R.color.org_info_low_speed);
							break;
						case SPEED_MEDIUM:
							qualityText = fragment.getString(R.string.medium);
							drawable = res.getDrawable(R.drawable.speed_medium);
							color = res.getColor(R.color.org_info_medium_speed);
							break;                    
						default:
							break;
						}
					
					// Re-enables the button that onClick disabled when the test started.
					btnSpeedTest.setEnabled(true);
					tvSpeedTestResult.setTextColor(color);
					tvSpeedTestResult.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					
					String message = String.format("%s: %s", fragment.getString(R.string.internet_quality), qualityText);
					
					// With no connection the text is shown alone, without the quality label in
					// front.
					if(internetQuality == NO_INTERNET) {
						message = qualityText;
					}
					
					tvSpeedTestResult.setText(message);
				
					// Hides the progress indicator that onClick turned on.
					fragment.getActivity().setProgressBarIndeterminateVisibility(false);
			}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onClick reads the social account entry from this same preferences file, and the dialog
		// and onItemSelected write to it.
		prefs = getActivity().getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
		
		View v =  inflater.inflate(R.layout.support_layout, container, false);
		v.findViewById(R.id.echoButton).setOnClickListener(this);
		v.findViewById(R.id.btn_remove_social_account).setOnClickListener(this);
		v.findViewById(R.id.speed_test).setOnClickListener(this);
		v.findViewById(R.id.btn_contact_us).setOnClickListener(this);
		v.findViewById(R.id.btn_offer_organization).setOnClickListener(this);
		
		citySpinner = (Spinner) v.findViewById(R.id.spinner_city_select);
		citySpinner.setOnItemSelectedListener(this);
				
		// Names go into the array in the same order as cities, so a spinner position indexes
		// cities directly in onItemSelected. If no city matches the current id, the selection
		// stays at position 0.
		cities = City.getAll();
		City current = City.getCurrent();
		int  currentPosition = 0;
		int  i = 0;
		
		String[] array = new String[cities.size()];
		for (City city : cities) {
			if(city.id == current.id) {
				currentPosition = i;
			}
			
			array[i] = city.name.localize();
			i++;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(adapter);
		// Setting the selection fires onItemSelected with the current city, which it ignores, so
		// opening the screen does not count as a manual city choice.
		citySpinner.setSelection(currentPosition);
		
		getActivity().getActionBar().setIcon(R.drawable.support);
		// Built once here and shown from onClick each time the user asks to remove the account.
		removeSocialAccountDialog = new AlertDialog.Builder(getActivity());
       
        removeSocialAccountDialog.setTitle(getString(R.string.attention));
        removeSocialAccountDialog.setMessage(getString(R.string.remove_social_account_answer));
        removeSocialAccountDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Closes the Facebook session and clears its token if one is active, then removes
            	// the stored entry, so the next tap reports that no social account is linked.
            	Session session = Session.getActiveSession();
            	if (session != null)
            		session.closeAndClearTokenInformation();
            	
            	SharedPreferences.Editor editor = prefs.edit();
    			editor.remove(SocialAuthActivity.KEY_EXTRA_INFO);
    			editor.commit();

            	Toast.makeText(getActivity(), getString(R.string.social_account_removed), Toast.LENGTH_SHORT).show();
            }
        });
        
        removeSocialAccountDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        
       removeSocialAccountDialog.setCancelable(true);
		
		return v;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalyticsHelper.sendView(getActivity(), "Settings screen");
		OrgInfoFragment.sReturnToCallActivity(service, getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
        // Hides the progress indicator when the screen stops. A test finishing without a view
        // skips its own cleanup and would otherwise leave the indicator on.
        getActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onClick(View v) {
		// Every click is logged as an analytics event named by the resource name of the clicked
		// view.
		GoogleAnalyticsHelper.send(getActivity(), MapBuilder.createEvent("UX", "touch", getResources().getResourceName(v.getId()), null));
		
		switch (v.getId()) {
			case R.id.speed_test:
				Toast.makeText(getActivity(), getString(R.string.test_started), Toast.LENGTH_LONG).show();
			
				// Disabling the button stops a second test from starting until onFinishedUp
				// enables it again.
				v.setEnabled(false);
				getActivity().setProgressBarIndeterminateVisibility(true);
				
	            Log.i(THIS_FILE, "Begin test...");
	            
	            // Each test gets a new listener, so ping and speed values never carry over from an
	            // earlier run.
	            SpeedTestHelper.getInstance().asyncTest(new SpeedTestEventsListener(this));
				break;
			case R.id.echoButton:
				placeCall(NUMBER_ECHO);
				break;
			case R.id.btn_offer_organization:
				startActivity(new Intent(getActivity(), OfferOrganizationActivity.class));
				break;
			case R.id.btn_contact_us:
				startActivity(new Intent(getActivity(), SendSupportMessageActivity.class));
				break;
			case R.id.btn_remove_social_account:
				SharedPreferences preferences = getActivity().getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
				// A missing or empty entry means no social account is linked.
				String extra_info = preferences.getString(SocialAuthActivity.KEY_EXTRA_INFO, "");
				
				if (TextUtils.isEmpty(extra_info)) {
					// Cancels the previous toast so repeated taps replace the message instead of
					// queuing more.
					if (toast != null) {
						toast.cancel();
					}
					
					toast = Toast.makeText(getActivity(), getString(R.string.you_not_have_social_account), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				
				// вывести Alert dialog и спросить надо ли удалить соц сеть?
				removeSocialAccountDialog.show();
				
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Skips the current city (set by setSelection in onCreateView on every visit) and reacts
		// only to another city chosen by the user.
		if(cities.get(position).id != City.getCurrent().id) {
			try {
				// If setCurrent throws, the error is logged and the manual flag is not written.
				City.setCurrent(cities.get(position));
				SharedPreferences.Editor editor = prefs.edit();
				// Records that the current city was chosen by the user.
				editor.putBoolean("IS_CURRENT_CITY_SET_MANUALLY", true);
				editor.commit();
			} catch (SQLException e) {
				Log.e(THIS_FILE,"Can not set current city", e);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
