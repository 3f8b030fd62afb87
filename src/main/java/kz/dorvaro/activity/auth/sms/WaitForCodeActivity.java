/*
 * Runs the second sign-in step: the user types the SMS code and the activity sends it to
 * AuthService, which must already be running, since it is bound with flags 0. It binds in onStart
 * and unbinds in onStop. The typed code is kept in shared preferences, and the number and country
 * code are read from what SmsAuthActivity saved. Service replies reach ResponseHandler, which
 * leads to handleAuthSuccess or handleAuthFail. The outcome goes back to SmsAuthActivity through
 * setResult: RESULT_OK once sign-in succeeds, RESULT_CANCELED when the user goes back to change
 * the number.
 */
package kz.dorvaro.activity.auth.sms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;

import kz.dorvaro.pb.R;
import kz.dorvaro.service.AuthService;
import kz.dorvaro.utils.GoogleAnalyticsHelper;

public class WaitForCodeActivity extends Activity implements View.OnClickListener
{

    private static final String THIS_FILE = WaitForCodeActivity.class.getSimpleName();

    /**
     * Preference key for the last non-empty SMS code typed.
     */
    public static final String KEY_ENTERED_SMS_CODE = THIS_FILE + "_smsCode";

    private EditText smsCode;
    private ProgressDialog progressDialog;
    private Messenger messenger;
    private SharedPreferences prefs;
    private String number, codeOperator;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(THIS_FILE, "onCreate");
        setContentView(R.layout.wait_for_code_activity);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);
        findViewById(R.id.btn_change_phone).setOnClickListener(this);

        prefs = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);

        messenger = new Messenger(new ResponseHandler(this));

        getActionBar().setTitle(getString(R.string.installation_step2_3));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        loadFields();
        bindService(new Intent(this, AuthService.class), authConnection, 0);

        GoogleAnalyticsHelper.sendView(this,"Send SMS code screen");
    }

    public void onStop()
    {
        super.onStop();

        saveFields();

        if (isAuthServiceBound)
        {
            authService.unregisterClient(messenger);
            unbindService(authConnection);
        }
    }

    private void saveFields()
    {
        String code = smsCode.getText().toString();
        // An empty field is not saved, so clearing the field keeps the code stored earlier.
        if (!"".equals(code))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_ENTERED_SMS_CODE, code);
            editor.commit();
        }
    }

    private void loadFields()
    {
    	number = prefs.getString(SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, "");
    	codeOperator = prefs.getString(SmsAuthActivity.KEY_ENTERED_OPERATOR_CODE, "");
    	((TextView)findViewById(R.id.phone_text)).setText(String.format(getString(R.string.code_will_be_sent), codeOperator,  number));
        // The field is looked up here rather than in onCreate, but onStart always runs before any
        // click can reach onClick.
        smsCode = (EditText) findViewById(R.id.et_sms_code);
        if (prefs.contains(KEY_ENTERED_SMS_CODE))
        {
            smsCode.setText(prefs.getString(KEY_ENTERED_SMS_CODE, ""));
        }
    }

    private void showProgressDialog()
    {
        Log.i(THIS_FILE, "showProgressDialog");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.pending_request_with_code));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelProgressDialog()
    {
        Log.i(THIS_FILE, "cancelProgressDialog");
        if (progressDialog != null) progressDialog.cancel();
    }

    public void onClick(View v)
    {
    	GoogleAnalyticsHelper.send(this, MapBuilder.createEvent("UX", "touch", getResources().getResourceName(v.getId()), null));

        switch (v.getId())
        {
        case R.id.btn_ok:
            String code = smsCode.getText().toString();
            // an empty code is reported as an invalid one
            if (TextUtils.isEmpty(code)) handleAuthFail(AuthService.MSG_RESPONSE_AUTH_FAIL_INVALID_CODE);
            else sendRequestForAuth(code);
            break;
        case R.id.btn_skip:
            // The Skip button only shows a toast.
            Toast.makeText(this, "This button not work now", Toast.LENGTH_SHORT).show();
            break;
        case R.id.btn_change_phone:
            // The waiting state is cleared before returning, so SmsAuthActivity, which stays open
            // on RESULT_CANCELED, can send a new request.
            if (authService != null) authService.cancelWaitingForCode();
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The service stops waiting for a code; the default Back handling then finishes with
        // RESULT_CANCELED, the default result.
        if (keyCode == KeyEvent.KEYCODE_BACK && isAuthServiceBound) authService.cancelWaitingForCode();
        return super.onKeyUp(keyCode, event);
    }

    private boolean isAuthServiceBound = false;
    private AuthService authService;
    private ServiceConnection authConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            authService = ((AuthService.AuthServiceBinder) service).getService();
            isAuthServiceBound = true;
            authService.registerClient(messenger);

            // No phone number was ever saved, so there is nothing to wait for. The flow goes back
            // to the number screen. number is loaded in onStart before bindService is called.
            if ("".equals(number))
            {
                authService.cancelWaitingForCode();
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            isAuthServiceBound = false;
            authService = null;
        }
    };

    private void sendRequestForAuth(String code)
    {
        if (isAuthServiceBound)
        {
            // The dialog is shown before the request, so a reply always finds a dialog to close.
            // Unbound, the tap does nothing.
            showProgressDialog();
            authService.sendRequestForAuth(code);
        }
    }

    private void handleAuthSuccess()
    {
        cancelProgressDialog();
        if (isAuthServiceBound)
        {
            // The flag is cleared before unbinding, so the onStop that follows finish does not
            // unregister or unbind a second time.
            isAuthServiceBound = false;
            authService.unregisterClient(messenger);
            unbindService(authConnection);
        }
        // RESULT_OK makes SmsAuthActivity stop AuthService and move to the next step.
        setResult(RESULT_OK);
        finish();
    }

    private void handleAuthFail(int code)
    {
        cancelProgressDialog();
        // Only the two known failure codes show a message; any other code just closes the dialog.
        if (code == AuthService.MSG_RESPONSE_AUTH_FAIL_NET)
        {
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            ((TextView)findViewById(R.id.tv_error_text)).setText(R.string.error_network);
        }
        else if (code == AuthService.MSG_RESPONSE_AUTH_FAIL_INVALID_CODE)
        {
            Toast.makeText(this, getString(R.string.error_invalid_code), Toast.LENGTH_SHORT).show();
            ((TextView)findViewById(R.id.tv_error_text)).setText(R.string.error_invalid_code);
        }
    }

    private static class ResponseHandler extends Handler
    {

        private WeakReference<WaitForCodeActivity> activityRef;

        public ResponseHandler(WaitForCodeActivity activity)
        {
            super();
            activityRef = new WeakReference<WaitForCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Log.i(THIS_FILE, "Message from service received:" + msg.toString());
            WaitForCodeActivity activity = activityRef.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                // Success closes this screen; both failure codes go to handleAuthFail, which picks
                // the message from msg.what.
                case AuthService.MSG_RESPONSE_AUTH_SUCCESS:
                	activity.handleAuthSuccess();
                	break;
                case AuthService.MSG_RESPONSE_AUTH_FAIL_NET:
                case AuthService.MSG_RESPONSE_AUTH_FAIL_INVALID_CODE:
                	activity.handleAuthFail(msg.what);
                	break;
                }
            }
        }
    }
}
