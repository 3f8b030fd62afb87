/*
 * Runs the social sign-in step, where the user picks Facebook or VK or skips. onCreate first
 * checks the shared preferences for stored sign-in data or a skip flag, and in either case goes
 * straight to skipSocialAuth. Otherwise a Facebook user fetch or a VK profile request delivers a
 * JSON object to socialAuthSuccess. That method stores the JSON under KEY_EXTRA_INFO and posts it
 * in PostSocialAccountAsyncTask, which clears the stored data if the post fails. Every path ends
 * by opening SipHome and finishing, or, when mIsManualAuth is set, by just finishing back to the
 * caller.
 */
package kz.dorvaro.activity.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.normetix.ui.SipHome;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.MapBuilder;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.lang.ref.WeakReference;

import kz.dorvaro.controllers.SocialAccountController;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.GoogleAnalyticsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAuthActivity extends Activity implements View.OnClickListener {
    
    static final String THIS_FILE = SocialAuthActivity.class.getSimpleName();
    
    /**
     * Preference key for a JSON string holding the network type and the raw profile; any non-empty
     * value counts as signed in, and a failed post resets it to "".
     */
    public static final String KEY_EXTRA_INFO = THIS_FILE + "_EXTRA_INFO";
    /**
     * Preference flag written by the skip button, so later launches bypass this screen.
     */
    public static final String KEY_SKIP_REGISTRATION = THIS_FILE + "_SKIP_REGISTRATION";
    public static final String KEY_MANUAL_AUTH = THIS_FILE + "_MANUAL_AUTH";
    /**
     * Passed only by skipSocialAuth, together with a null JSON, so socialAuthSuccess never reads
     * it.
     */
    private static final Auth AUTH_DEFAULT = Auth.FB;
    
    public boolean mIsManualAuth;
    
    /* Facebook */
    
    private LoginButton fbLoginButton;
    /**
     * Last Facebook user reported by the login button; set to null when the fetch returns none.
     */
    protected GraphUser user;
    
    public enum Auth {
        FB, VK;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Manual mode finishes back to the caller instead of opening SipHome. It is read before the
        // skip below, which navigates by it.
        mIsManualAuth = getIntent().getBooleanExtra(KEY_MANUAL_AUTH, false);
        
        if (isAlreadyAuthorized(SocialAuthActivity.this) || isSkipAuth()) {
            skipSocialAuth();
        }
        
        setContentView(R.layout.social_auth);
        
        /* VK initializations */
        VKSdk.initialize(new VKListener(SocialAuthActivity.this),  
                "YOUR_VK_APP_ID");
            
        // Manual mode uses a plain social sign-in title, otherwise the installation step title.
        getActionBar().setTitle(getString(mIsManualAuth ? R.string.social_auth : R.string.installation_step3_3));
        
        findViewById(R.id.vk_login_button).setOnClickListener(this);
        
        
        /* Facebook initializations */
        fbLoginButton = (LoginButton) findViewById(R.id.fb_login_button);
        fbLoginButton.setSessionStatusCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state,  Exception exception) {
                // Sends an analytics touch event only when the session reaches OPENED; other state
                // changes are ignored.
                if (state == SessionState.OPENED)
                    GoogleAnalyticsHelper.send(SocialAuthActivity.this,
                            MapBuilder.createEvent("UX", "touch",
                                    getResources().getResourceName(fbLoginButton.getId()),
                                    null));
            }
        });
        
        fbLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

            @Override
            public void onUserInfoFetched(GraphUser user) {

                SocialAuthActivity.this.user = user;

                // A null user means no user is available, so nothing is saved; a non-null user
                // passes its raw JSON on, which starts the save and post.
                if (user != null) {
                    
                    socialAuthSuccess(Auth.FB, user.getInnerJSONObject());
                    
                }
            }
        });
        
        findViewById(R.id.btn_skip_social_registration).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every click is tracked first, labelled with the clicked view's resource name.
        GoogleAnalyticsHelper.send(SocialAuthActivity.this,
                MapBuilder.createEvent("UX", "touch",
                        getResources().getResourceName(view.getId()),
                        null));
        
        switch (view.getId()) {
            case R.id.vk_login_button:
                // Requests these permission scopes; the granted token comes back through
                // VKListener.onReceiveNewToken.
                VKSdk.authorize("offline", "home_phone", "mobile_phone", "email", "contacts");
                break;
            
            case R.id.btn_skip_social_registration:
                SharedPreferences prefs = getSharedPreferences(
                        "kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Committed before navigating, so on the next start isSkipAuth returns true and
                // the screen is bypassed.
                editor.putBoolean(KEY_SKIP_REGISTRATION, true);
                editor.commit();
    
                skipSocialAuth();
                break;
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        /*
         * connection with our database
         */
        DBHelper.init(getApplicationContext());
        
        GoogleAnalyticsHelper.sendView(SocialAuthActivity.this, "Social login screen");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The VK helper is told about resume here and about destroy in onDestroy, matching the
        // activity lifecycle.
        VKUIHelper.onResume(this);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back is treated like the skip button: the click stores the skip flag and runs the same
        // navigation.
        findViewById(R.id.btn_skip_social_registration).performClick();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        DBHelper.release();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        /* VK callback */
            case 61992:
                VKUIHelper.onActivityResult(requestCode, resultCode, data);
                break;
                
            // Facebook login results go to the active session, if there is one; otherwise they are
            // dropped.
            case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
                Session session = Session.getActiveSession();
                if (session != null)
                    session.onActivityResult(SocialAuthActivity.this, requestCode, resultCode, data);
                break;
            default:
                Log.w(THIS_FILE, "Auth to use: N/A");
                break;
        }
        
    }
    
    public static boolean isAlreadyAuthorized(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);
        // A missing key falls back to "", so a fresh install counts as not signed in.
        return !TextUtils.isEmpty(prefs.getString(KEY_EXTRA_INFO, ""));
    }
    
    private boolean isSkipAuth() {
        SharedPreferences prefs = getSharedPreferences(
                "kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);
        // True only when the flag has been stored as true; an absent key gives false.
        return prefs.contains(KEY_SKIP_REGISTRATION)
                && prefs.getBoolean(KEY_SKIP_REGISTRATION, false);
    }
    
    private void skipSocialAuth() {
        socialAuthSuccess(AUTH_DEFAULT, null);
    }
    
    /**
     * A non-null JSON is saved and posted, and navigation then waits for the task's onPostExecute.
     * A null JSON navigates at once: to SipHome when not manual, or by just finishing when manual.
     */
    final void socialAuthSuccess(Auth auth, JSONObject json) {
        if (json != null)
            saveSocialNetExtra(auth, json);
        else if (!mIsManualAuth) {
            startActivity(new Intent(this, SipHome.class));
            finish();
        }
        else
            finish();
    }
    
    private void saveSocialNetExtra(Auth auth, JSONObject json) {
        JSONObject data;
        
        GoogleAnalyticsHelper.send(SocialAuthActivity.this,
                MapBuilder.createEvent("Navigation",
                        "Success auth",
                        auth.toString(),
                        null));
        
        try {
            data = new JSONObject();
            String jsonKey = getString(R.string.api_json_key_social_net_type);
            // Kept only if the switch matches no case; the two current constants each replace it
            // with a resource string.
            String authType = "unknown";
            
            switch (auth) {
                case FB:
                    authType = getString(R.string.api_social_net_type_fb);
                    break;

                case VK:
                    authType = getString(R.string.api_social_net_type_vk);
                    break;
            }
            // Builds an object with two keys, the network type string and the raw profile JSON
            // nested under the extra key.
            data.put(jsonKey, authType);
            
            jsonKey = getString(R.string.api_json_ket_social_net_extra);
            data.put(jsonKey, json);
            
            SharedPreferences prefs = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored before the post finishes, so isAlreadyAuthorized is already true while the
            // request runs.
            editor.putString(KEY_EXTRA_INFO, data.toString());
            editor.commit();
            
            // Argument order matters: doInBackground reads the network type as params[0] and the
            // JSON string as params[1].
            new PostSocialAccountAsyncTask(SocialAuthActivity.this).execute(
                    authType, json.toString());
            
            Log.i(THIS_FILE, "Saved social net extra: " + data.toString());
        } catch (JSONException e) {
            // Any exception here is only logged; no task starts, so the activity stays on screen.
            Log.e(THIS_FILE, "JSONException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }
    }
    
    /**
     * The result is either the controller's return value or the Exception caught while calling it.
     */
    private class PostSocialAccountAsyncTask extends AsyncTask<String, Integer, Object> {
        
        private SocialAuthActivity activity;
        
        public PostSocialAccountAsyncTask(SocialAuthActivity activity){
            this.activity = activity;
        }
        
        @Override
        protected Object doInBackground(String... params) {
            Object res;
            
            // Exactly two arguments are required; any other count yields an Exception with a
            // localized message, which onPostExecute shows.
            if (params.length != 2) {
                res = new Exception(activity.getString(R.string.wrong_amount_parameters));
            } else {
                try {
                    res = SocialAccountController.postSocialAccount(
                            activity,
                            params[0], params[1]);
                } catch (Exception e) {
                    res = e;
                    Log.e(THIS_FILE, "Exception", e);
                }
            }
            
            return res;
        }

        @Override
        protected void onProgressUpdate (Integer... values) {}
       
        @Override
        protected void onPostExecute(Object result) {
            // Only an Exception or Boolean.FALSE counts as failure; null, Boolean.TRUE or any
            // other object is success. On failure a toast shows the exception message or the
            // wrong-number string. The stored data is cleared so the screen appears again on the
            // next start, and the Facebook token is dropped.
            if (result != null
                    && (result instanceof Exception
                            || (result instanceof Boolean && !(Boolean) result))) {
                String resultMessage = (result instanceof Exception) ? 
                        ((Exception) result).getMessage() : activity.getString(R.string.error_wrong_number) ;
                Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                
                SharedPreferences prefs = activity.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_EXTRA_INFO, "");
                editor.commit();
                
                Session session = Session.getActiveSession();
                if (session != null)
                    session.closeAndClearTokenInformation();
            }
            
            // Navigation happens whatever the outcome; mIsManualAuth is read from the enclosing
            // activity.
            if (!mIsManualAuth) {
                startActivity(new Intent(activity, SipHome.class));
                activity.finish();
            } else 
                activity.finish();
        }
    }

    /**
     *  VK Listener
     * */
    public static class VKListener extends VKSdkListener {
        
        /**
         * Held weakly so that VK callbacks arriving after the activity is gone do nothing.
         */
        WeakReference<SocialAuthActivity> activityRef;
        
        public VKListener(SocialAuthActivity activity) {
            activityRef = new WeakReference<SocialAuthActivity>(activity);
        }
        
        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            super.onAcceptUserToken(token);
            Log.i(THIS_FILE, "onAcceptUserToken");
        }
        
        @Override
        public void onReceiveNewToken(final VKAccessToken newToken) {
            super.onReceiveNewToken(newToken);
            Log.i(THIS_FILE, "onReceiveNewToken");
            
            // Asks for the profile of the token's own user with the listed fields. On completion
            // the response JSON goes to socialAuthSuccess as a VK sign-in.
            VKRequest request = VKApi.users().get(VKParameters.from("access_token", newToken, "user_ids", newToken.userId, 
                    "fields", "sex,bdate,city,country,education,universities,schools,has_mobile,contacts,mobile,email"));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    SocialAuthActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.socialAuthSuccess(Auth.VK, response.json);
                    }
                }

                @Override
                public void onError(VKError error) {
                    // Request errors and failed attempts are only logged; the user stays on this
                    // screen.
                    Log.e(THIS_FILE, "onError");
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    Log.e(THIS_FILE, "attemptFailed");
                }
            });
        }
        
        /**
         * Denial, captcha and expiry are only logged; nothing is stored and no navigation happens.
         */
        @Override
        public void onAccessDenied(VKError error) { 
            Log.i(THIS_FILE, "onAccessDenied");
        }
        
        @Override
        public void onCaptchaError(VKError error) {
            Log.i(THIS_FILE, "onCaptchaError");
        }
        
        @Override
        public void onTokenExpired(VKAccessToken token) {
            Log.i(THIS_FILE, "onTokenExpired");
        }
    }
}
