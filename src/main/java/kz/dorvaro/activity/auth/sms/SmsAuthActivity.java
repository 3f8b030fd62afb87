/*
 * Runs the first sign-in step: the user picks a country code and enters a phone number, and the
 * activity asks AuthService to send an SMS code, skip straight to entering a code, or issue a free
 * SIP account. AuthService is started and bound in onStart and unbound in onStop. Replies come
 * back as Messages to ResponseHandler, which calls the matching handle method. When the service
 * reports a state past the SMS request, or a request succeeds, the activity moves on to
 * WaitForCodeActivity and finishes itself once that activity returns RESULT_OK. The typed number
 * and the chosen code are kept in shared preferences, so they survive restarts and
 * WaitForCodeActivity can read them.
 */
package kz.dorvaro.activity.auth.sms;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.ui.SipHome;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.activity.auth.SocialAuthActivity;
import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.CountryCodeDialogFragment;
import kz.dorvaro.service.AuthService;
import kz.dorvaro.utils.GoogleAnalyticsHelper;

public class SmsAuthActivity extends FragmentActivity implements View.OnClickListener, CountryCodeDialogFragment.OnCountryCodeDialogDismissListener
{

    private static final String THIS_FILE = SmsAuthActivity.class.getSimpleName();

    /**
     * Preference key for the typed phone number. WaitForCodeActivity also reads it to show the
     * number and to tell whether one was ever entered.
     */
    public static final String KEY_ENTERED_PHONE_NUMBER = THIS_FILE + "_phoneNember";
    /**
     * Preference key for the country code, stored without the leading plus sign.
     */
    public static final String KEY_ENTERED_OPERATOR_CODE = THIS_FILE + "opCode";

    private EditText phoneNumberField;
    private ProgressDialog progressDialog;
    private Messenger messenger;
    private SharedPreferences prefs;
    private String phoneNumber, operatorCode;
    /** Показывать окно входа через sms даже если мы уже зашли раньше */
    boolean isForceShowSmsAuth;
    /**
     * Country code digits, without the plus sign, later put in front of the phone number.
     * loadFields sets it on every onStart, so saveFields never stores a stale value from before
     * the restore.
     */
    String mSelectedCode;
    Spinner spinner;

    @Override
    public void onCountryCodeDialogDismissed(String code) {
        ArrayList<String> list = new ArrayList<>();
        list.add("+"+code);
        mSelectedCode = code;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_auth_activity);



        PhoneBoothApplication.getInstance().setIsFirstRun(false);

        phoneNumberField = (EditText) findViewById(R.id.et_phone_number);
        findViewById(R.id.btn_send_sms).setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);
        findViewById(R.id.btn_have_sms).setOnClickListener(this);

        prefs = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);

        messenger = new Messenger(new ResponseHandler(this));

        spinner = (Spinner)findViewById(R.id.spinner_codes_countries);

        // Returning true consumes every touch, so the spinner never opens its own dropdown.
        // Lifting the finger opens the country code dialog, whose dismissal calls
        // onCountryCodeDialogDismissed.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP){
                    showDialog();
                }

                return true;
            }
        });

        getActionBar().setTitle(getString(R.string.installation_step1_3));

        Intent intent = getIntent();
        // The extra is set when sign-in is forced again. It keeps the screen open even when
        // credentials are stored, and it changes what Skip and a successful result do.
        isForceShowSmsAuth = intent != null && intent.getBooleanExtra("key_is_force_show_sms_auth", false);
       // Sign-in already done: go straight to the next step and leave this one.
       if (!isForceShowSmsAuth && isSmsAuthPassed(this))
       {
           startActivity(new Intent(SmsAuthActivity.this, SocialAuthActivity.class));
           finish();
       }
    }

    void showDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Being on the back stack, the dialog is closed by Back.
        ft.addToBackStack(null);

        // Create and show the dialog.
        CountryCodeDialogFragment newFragment = CountryCodeDialogFragment.newInstance(
                "Выберите код страны");
        newFragment.show(ft, "dialog");
    }

    public void onStart()
    {
        super.onStart();
        loadFields();
        // Starting the service first is needed because bindService with flags 0 does not create
        // the service. The connection arrives only while the service is running.
        startService(new Intent(this, AuthService.class));
        bindService(new Intent(this, AuthService.class), authConnection, 0);

        GoogleAnalyticsHelper.sendView(this,"Send SMS screen");
    }

    public void onStop()
    {
        super.onStop();

        // Saving here keeps the typed number if the user leaves the screen.
        saveFields();

        if (isAuthServiceBound)
        {
            authService.unregisterClient(messenger);
            unbindService(authConnection);
        }

        if (progressDialog != null)
        {
            cancelProgressDialog();
        }
    }

    public void onClick(View v)
    {
        // Every click is reported as a "UX"/"touch" event named after the view's resource name.
        GoogleAnalyticsHelper.send(this, MapBuilder.createEvent("UX", "touch", getResources().getResourceName(v.getId()), null));

        switch (v.getId())
        {
        case R.id.btn_send_sms:
            saveFields();
            sendRequestForSmsCode();
            break;
        case R.id.btn_skip:

            // In forced mode Skip just closes this screen and does not request a free account.
            if (isForceShowSmsAuth) finish();
            else skipSmsAuth();
            break;
        case R.id.btn_have_sms:
            // the phone number must have exactly 10 digits
            if(phoneNumberField.getText().toString().length()!=10){
                // The invalid_number_length string gets the required length, 10, as its format
                // argument.
                Toast.makeText(this, String.format(getString(R.string.invalid_number_length), 10), Toast.LENGTH_LONG).show();
                break;
            }
            saveFields();
            // The number is only checked for length here; the service is asked to move on without
            // sending an SMS.
            skipRequestForSmsCode();
            break;
        }
    }

    public static boolean isSmsAuthPassed(Context ctx)
    {
		// MODE_MULTI_PROCESS makes the preferences file be read again, so values written by
		// another process are seen.
		SharedPreferences p = ctx.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences",
			Context.MODE_MULTI_PROCESS);
		String loginString = p.getString("ACCOUNT_USR_NAME", "");
		String passString = p.getString("ACCOUNT_PASSWORD", "");
    	// Both stored username and password must be non-empty. A missing key counts as empty
    	// through the "" default.
    	return !TextUtils.isEmpty(loginString) && !TextUtils.isEmpty(passString);
    }

    public static boolean isSmsAuthPassedTrial(Context ctx)
    {
        boolean res;
		SharedPreferences p = ctx.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences",
			Context.MODE_MULTI_PROCESS);
        // A trial account is judged only by its call count. For example, a count of 4 gives true,
        // 5 gives false, and -1 gives false. Any other account falls back to isSmsAuthPassed.
        boolean isTrialAccount = p.getBoolean("ACCOUNT_IS_TRIAL", false);
        int trialCallsMade = p.getInt("key_free_call_count",0);
        // a trial account may make up to 5 free calls
        if (isTrialAccount)
            res = (trialCallsMade >= 0 && trialCallsMade < 5);
        else
            res = isSmsAuthPassed(ctx);
        return res;
    }

    private void loadFields()
    {
        phoneNumber = prefs.getString(KEY_ENTERED_PHONE_NUMBER, "");
        phoneNumberField.setText(phoneNumber);
        // With no saved value, the code defaults to "7". Passing it through
        // onCountryCodeDialogDismissed updates both the spinner and mSelectedCode.
        operatorCode = prefs.getString(KEY_ENTERED_OPERATOR_CODE, "7");
        onCountryCodeDialogDismissed(operatorCode);
    }

    private void saveFields()
    {
        phoneNumber = phoneNumberField.getText().toString();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ENTERED_PHONE_NUMBER, phoneNumber);
        editor.putString(KEY_ENTERED_OPERATOR_CODE,mSelectedCode);
        // commit writes synchronously, so the values are on disk before the next screen or service
        // reads them.
        editor.commit();
    }

    private void startWaitForCodeActivity()
    {
        Intent intent = new Intent(this, WaitForCodeActivity.class);
        // Forwards forced mode to the next step.
        if (isForceShowSmsAuth) intent.putExtra("key_is_force_show_sms_auth", true);
        startActivityForResult(intent, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.i(THIS_FILE, "onActivityResult req:" + requestCode + " result:" + resultCode);
        // Only success is handled; any other result leaves this screen open, for example so the
        // user can change the number. The request code is not checked because only request 1 is
        // started.
        if (resultCode == RESULT_OK)
        {
            // Sign-in is complete, so the service started in onStart is stopped.
            stopService(new Intent(this, AuthService.class));
        	if(!isForceShowSmsAuth) startActivity(new Intent(this, SocialAuthActivity.class));
            finish();
        }
    }

    private void showProgressDialog(String msg)
    {
        Log.i(THIS_FILE, "showProgressDialog");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        // The dialog cannot be dismissed by the user; only a service reply or onStop closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelProgressDialog()
    {
        Log.i(THIS_FILE, "cancelProgressDialog");
        progressDialog.cancel();
    }

    private boolean isAuthServiceBound = false;
    private AuthService authService = null;
    /**
     * Gets callbacks for the AuthService connection.
     */
    private ServiceConnection authConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.i(THIS_FILE, "onServiceConnected");
            authService = ((AuthService.AuthServiceBinder) service).getService();
            isAuthServiceBound = true;
            // Registering the messenger makes the service send its replies to ResponseHandler.
            authService.registerClient(messenger);

            // Rebuilds the screen from the service's state, so a request begun before a restart is
            // shown again. A pending request brings back the progress dialog, and a state after
            // the code was sent jumps straight to WaitForCodeActivity.
            final AuthService.State state = authService.getState();
            switch (state)
            {
            case BEFORE_REQUEST_FOR_SMS_CODE:
                Log.i(THIS_FILE, "Service in BEFORE_REQUEST_FOR_SMS_CODE");
                break;
            case PENDING_REQUEST_FOR_SMS_CODE:
                Log.i(THIS_FILE, "Service in PENDING_REQUEST_FOR_SMS_CODE");
                showProgressDialog(getString(R.string.pending_request_for_sms_code));
                break;
            case BEFORE_HAS_SMS_CODE:
            case PENDING_REQUEST_FOR_AUTH:
                startWaitForCodeActivity();
                break;
            case BEFORE_REQUEST_FOR_FREE_SIP_ACCOUNT:
                Log.i(THIS_FILE, "Service in BEFORE_REQUEST_FOR_FREE_SIP_ACCOUNT");
                break;
            case PENDING_REQUEST_FOR_FREE_SIP_ACCOUNT:
                Log.i(THIS_FILE, "Service in PENDING_REQUEST_FOR_FREE_SIP_ACCOUNT");
                // The free-account wait shows the same SMS-request message.
                showProgressDialog(getString(R.string.pending_request_for_sms_code));
                break;
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            Log.i(THIS_FILE, "onServiceDisconnected");
            isAuthServiceBound = false;
            authService = null;
        }
    };

    private void sendRequestForSmsCode()
    {
        if (isAuthServiceBound)
        {
            // The number sent is the code digits followed by the typed number, with no plus sign.
            // For example, "7" and "1234567890" give "71234567890". If the service is not bound
            // yet, the tap does nothing.
            authService.sendRequestForSmsCode(mSelectedCode + phoneNumber);
            showProgressDialog(getString(R.string.pending_request_for_sms_code));
        }
    }

    private void skipRequestForSmsCode()
    {
        if (isAuthServiceBound)
        {
            authService.skipRequestForSmsCode(phoneNumber);
            startWaitForCodeActivity();
        }
    }
    private void skipSmsAuth()
    {
        if (isAuthServiceBound)
        {
            // Asks for a free SIP account with a null argument.
            authService.sendRequestForFreeSipAccount(null);
            showProgressDialog(getString(R.string.pending_request));
        }
    }

    private void handleResponseForSmsSuccess()
    {
        cancelProgressDialog();
        startWaitForCodeActivity();
    }

    private void handleResponseForFreeSipAccountSuccess()
    {
        cancelProgressDialog();

        SharedPreferences.Editor editor = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE).edit();
        // Records in the shared preferences that registration was skipped, before going to the
        // main screen.
        editor.putBoolean(SocialAuthActivity.KEY_SKIP_REGISTRATION, true);
        editor.commit();

        startActivity(new Intent(SmsAuthActivity.this, SipHome.class));
        finish();
    }

    private void handleResponseForFailNet()
    {
    	cancelProgressDialog();
        Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        ((TextView)findViewById(R.id.tv_error_text)).setText(R.string.error_network);
    }

    private void handleResponseForSmsFailWrongNumber()
    {
    	cancelProgressDialog();
        Toast.makeText(this, getString(R.string.error_wrong_number), Toast.LENGTH_SHORT).show();
        ((TextView)findViewById(R.id.tv_error_text)).setText(R.string.error_wrong_number);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive. It
     * uses the Handler constructor with no arguments, so messages are handled on the thread that
     * created it, here the main thread in onCreate.
     */
    private static class ResponseHandler extends Handler
    {

        private WeakReference<SmsAuthActivity> activityRef;

        public ResponseHandler(SmsAuthActivity activity)
        {
            super();
            activityRef = new WeakReference<SmsAuthActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Log.i(THIS_FILE, "Message from service received:" + msg.toString());
            // If the activity has already been collected, the message is dropped. Unknown codes
            // are ignored by the switch.
            SmsAuthActivity activity = activityRef.get();
            if (activity != null)
            {
                // codes 5-7 answer the SMS code request, 11-13 the free SIP account request
                switch (msg.what)
                {
                case 5:
                    activity.handleResponseForSmsSuccess();
                    break;
                case 6:
                    activity.handleResponseForFailNet();
                    break;
                case 7:
                    activity.handleResponseForSmsFailWrongNumber();
                    break;
                case 11:
            		activity.handleResponseForFreeSipAccountSuccess();
            		break;
                case 12:
                    activity.handleResponseForFailNet();
                    break;
                case 13:
                    activity.handleResponseForSmsFailWrongNumber();
                    break;
                }
            }
        }
    }
}
