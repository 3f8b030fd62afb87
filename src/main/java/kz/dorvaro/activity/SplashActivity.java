package kz.dorvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.List;

import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.db.DBUpdateService;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.Handshake;

/**
 * Splash screen: runs the API version handshake, then starts and binds DBUpdateService and opens
 * SmsAuthActivity once the service replies.
 */
public class SplashActivity extends Activity implements Handshake.HandshakeInterface {

	private static final String THIS_FILE = SplashActivity.class.getSimpleName();
	private SharedPreferences prefs;

	private LocationManager mLocationManager;

	public static final String KEY_IS_CURRENT_CITY_SET_MANUALLY = "IS_CURRENT_CITY_SET_MANUALLY";
	public static final String KEY_CURRENT_LATITUDE = "CURRENT_LATITUDE";
	public static final String KEY_CURRENT_LONGITUDE = "CURRENT_LONGITUDE";
	public static final String KEY_LAST_STATE = "KEY_LAST_STATE";

	private AlertDialog.Builder mUpdateAppDialog;

	/* Service fields */
	private boolean isServiceBound = false;
	private Messenger serviceMessenger;
	private Messenger responseMessenger;
	/**
	 * Copied to KEY_LAST_STATE on bind, so the next start can tell whether the version state
	 * changed.
	 */
	private int mVersionState = 0; /* 1 if version in debug, 0 if in original */

	Button btnRepeat;
	View repeatWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init crash tracking
		Crashlytics.start(this);

		setContentView(R.layout.splash_activity);
		// Same preferences file that SocialAuthActivity reads and writes; renaming it here splits
		// the stored state.
		prefs = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);
		// Done before the handshake, so the coordinates are stored on every start, even when the
		// update dialog blocks startup.
		saveCurrentGeoPointToPrefs();
		repeatWrapper = findViewById(R.id.repeat_wrapper);
		doHandshake();
		
		btnRepeat = (Button) findViewById(R.id.btn_repeat);
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doHandshake();
			}
		});
	}
	
	/**
	 * Hides the retry button first, so a failed first-run handshake can show it again without
	 * stacking attempts.
	 */
	void doHandshake() {
		repeatWrapper.setVisibility(View.GONE);
		Handshake.checkApiVersion(SplashActivity.this);
	}
	
	@Override
	public void handshakeSuccess() {
		mVersionState = 0;
		PhoneBoothApplication.getInstance().setIsDebugMode(false);
		DBHelper.init(getApplicationContext());
		new InitAsyncTask().execute();
	}
	
	@Override
	public Context getContext() {
		return SplashActivity.this;
	}

	@Override
	public void handshakeFail(int state) {
		// UNKNOWN lets a returning user start with local data but blocks a first run; OLD forces an
		// app update; NEW switches to debug mode. Any other state leaves the screen as it is with no
		// retry.
		switch (state) {
		case Handshake.UNKNOWN:
			if (PhoneBoothApplication.getInstance().isFirstRun())
				repeatWrapper.setVisibility(View.VISIBLE);
			else {
				mVersionState = 0;
				DBHelper.init(getApplicationContext());
				new InitAsyncTask().execute();
			}
			break;

		case Handshake.OLD:
			initUpdateAppDialog();
			mUpdateAppDialog.show();
			break;
			
		case Handshake.NEW:
			mVersionState = state;
			PhoneBoothApplication.getInstance().setIsDebugMode(true); 
			DBHelper.init(getApplicationContext());
			new InitAsyncTask().execute();
			break;

		default:
			break;
		}
	}
	
	/**
	 * The one-second sleep holds the splash screen before the service starts. Binding with flag 0
	 * does not create the service, so startService must come first.
	 */
	private class InitAsyncTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			Intent intentService = new Intent(SplashActivity.this, DBUpdateService.class);
			startService(intentService);
			
			bindService(intentService, serviceConnection, 0);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unbindUpdateService();
	}

	/**
	 * The flag is cleared before sending, so a second onStop does not send message 2 or unbind
	 * twice.
	 */
	private void unbindUpdateService() {
		if (isServiceBound){
			isServiceBound = false;
			Message msg = Message.obtain();
			// Sent to the service just before unbinding, with the reply messenger attached.
			msg.what = DBUpdateService.MSG_UNREGISTER_CLIENT;
			msg.replyTo = responseMessenger;
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(serviceConnection);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			Log.i(THIS_FILE, "onServiceConnected"); 
			isServiceBound = true;
			serviceMessenger =	new Messenger(serviceBinder);
			
			Message msg = Message.obtain();
			
			responseMessenger = new Messenger(new ResponseHandler(SplashActivity.this));
			msg.replyTo = responseMessenger;
			
			// Picks the request: fill from the assets in normal mode and from the server in debug. A
			// stored last update time turns it into an update, unless the version state changed
			// since the last run. Then 0 to 1 forces the server fill and 1 to 0 the assets fill.
			int what = (mVersionState == 0)? DBUpdateService.MSG_POPULATE_DB_FROM_ASSETS
					: DBUpdateService.MSG_POPULATE_DB_FROM_SERVER;
				
			if (DBHelper.getHelper().getLastUpdateTime() != null)
				what = DBUpdateService.MSG_UPDATE_DB_FROM_SERVER;
			
			/* Version state changed since the last start */

			int lastVersionState = prefs.getInt(KEY_LAST_STATE, 0);
			
			// The state-change check runs after the last-update check, so a mode switch always
			// overrides the update.
			if (lastVersionState == 0 
					&& lastVersionState != mVersionState)
				what = DBUpdateService.MSG_POPULATE_DB_FROM_SERVER;
			else if (lastVersionState == 1
					&& lastVersionState != mVersionState)
				what = DBUpdateService.MSG_POPULATE_DB_FROM_ASSETS;
		
			SharedPreferences.Editor editor = prefs.edit();
			// Saved before the message is sent, so the change is seen only once even if the send
			// fails.
			editor.putInt(KEY_LAST_STATE, mVersionState).commit();
			
			msg.what = what;

			
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Just skipped exception", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceBound = false;
			serviceMessenger = null;
		}
	};

	private void saveCurrentGeoPointToPrefs() {

		SharedPreferences.Editor editor = prefs.edit();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		double currentLatitute = 0.0, currentLongtitude = 0.0; 
		Location current = getLastKnownLocation();

		// A fix at exactly 0.0, 0.0 counts as no location. When nothing usable is found, "0.0" is
		// stored for both keys.
		if (current != null
				&& (current.getLatitude() != 0.0 || current.getLongitude() != 0.0)){

			currentLatitute = current.getLatitude();
			currentLongtitude = current.getLongitude();
		} else {
			Log.v(THIS_FILE, "current location is not received");

		}
		editor.putString(KEY_CURRENT_LATITUDE, String.valueOf(currentLatitute));
		editor.putString(KEY_CURRENT_LONGITUDE,String.valueOf(currentLongtitude));

		editor.commit();
		// The listener was never registered, so this only clears any leftover updates.
		mLocationManager.removeUpdates(mLocationListener);
	}
	
	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {}
	};
	
	private void initUpdateAppDialog() {
		mUpdateAppDialog = new AlertDialog.Builder(SplashActivity.this, 
				R.style.CustomStyle);
		mUpdateAppDialog.setTitle(getString(R.string.attention));
		mUpdateAppDialog.setMessage(getString(R.string.need_update_application));
		// Not cancelable: the only way out is the store button, which also finishes the activity.
		mUpdateAppDialog.setCancelable(false);
		mUpdateAppDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String appPackageName = getPackageName();
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ appPackageName)));
						} catch (ActivityNotFoundException anfe) {
					        startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ appPackageName)));
						}
						dialog.dismiss();
						SplashActivity.this.finish();
					}
				});
	}
	
	/*
    When the current location is to be retrieved only once, without the need for continuous updates, 
    the following method can be used to first retrieve a list of location providers stored in 
    a variable and then iterate and return the most accurate result from the list.
  */
  private Location getLastKnownLocation() {
      mLocationManager = (LocationManager) 
              getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      List<String> providers = mLocationManager.getProviders(true);
      Location bestLocation = null;
      for (String provider : providers) {
          Location l = mLocationManager.getLastKnownLocation(provider);
          if (l == null) {
              continue;
          }
          // A lower getAccuracy() value is a tighter radius. For example, a 20 m network fix wins
          // over a 50 m GPS fix.
          if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
              bestLocation = l;
          }
      }
      if (bestLocation == null) {
          return null;
      }
      return bestLocation;
  }
  
  /**
   * Holds only a weak reference, so a queued reply cannot keep a finished activity alive. Any
   * reply moves on to SmsAuthActivity; a failure also shows an update-failed toast first.
   */
  private static class ResponseHandler extends Handler {
	  
	  private WeakReference<SplashActivity> activityRef;

	  public ResponseHandler(SplashActivity act) {
		  activityRef = new WeakReference<SplashActivity>(act);
	  }

	  
	  @Override
	  public void handleMessage(Message msg) {
		  SplashActivity activity = activityRef.get();
		  if (activity != null) {
			  if (msg.what == DBUpdateService.MSG_RESPONSE_DB_POPULATE_FAIL)
				  Toast.makeText(activity, activity.getString(R.string.update_fail),
						  Toast.LENGTH_SHORT).show();
			  activity.startActivity(new Intent(activity, SmsAuthActivity.class));
			  activity.finish();
		  }
	  }
	}
}
