/*
 * Asks the API host which app version codes it supports and tells a listener whether the installed
 * build falls within that range. The request carries a Basic authorization header. The JSON
 * reply's "android" object gives inclusive "min" and "max" bounds, and each reply reaching
 * onPostExecute produces exactly one listener callback.
 */
package kz.dorvaro.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import kz.dorvaro.pb.R;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.json.JSONException;
import org.json.JSONObject;

public class Handshake {
    /**
     * Reasons passed to handshakeFail are NEW when the build is above "max", OLD when it is below
     * "min", and UNKNOWN when the reply is empty or malformed or lacks those fields.
     */
    public static final int NEW = 1;
    public static final int OLD = -1;
    public static final int UNKNOWN = -2;
    public static final int ACTUAL = 0;

    public static void checkApiVersion(final HandshakeInterface listener) {
        final Context context = listener.getContext();
        // Built with UTF-8 encoding as a non-proxy Authorization header and passed to execute
        // below.
        Header authHeader = BasicScheme.authenticate(new UsernamePasswordCredentials(
                  "guest", "YOUR_API_PASSWORD"), "UTF-8", false);
        HttpHelper httpHelper = new HttpHelper(
                context.getString(R.string.api_host) + context.getString(R.string.url_handshake),
                new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... values) {

            }

            @Override
            public void onPostExecute(String result) {
                if (TextUtils.isEmpty(result)) {
                    // Response is empty
                    listener.handshakeFail(UNKNOWN);
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        JSONObject jsonObjectAndroid = jsonResult.optJSONObject("android");
                        if (jsonObjectAndroid == null) {
                            // There's no android key in response
                            listener.handshakeFail(UNKNOWN);
                        } else {
                            int minApi = jsonObjectAndroid.getInt("min");
                            int maxApi = jsonObjectAndroid.getInt("max");
                            // Looks up this app's own package; a lookup failure is reported as
                            // UNKNOWN.
                            int versionCode = context.getPackageManager().getPackageInfo(
                                    context.getPackageName(), 0).versionCode;
                            // Both bounds are inclusive: with min 10 and max 15, codes 10 to 15
                            // succeed, 9 gives OLD and 16 gives NEW.
                            if (versionCode >= minApi && versionCode <= maxApi) {
                                listener.handshakeSuccess();
                            } else if (versionCode < minApi) {
                                listener.handshakeFail(OLD);
                            } else if (versionCode > maxApi) {
                                listener.handshakeFail(NEW);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handshakeFail(UNKNOWN);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        listener.handshakeFail(UNKNOWN);
                    }
                }
            }
        }, HttpGet.class);
        httpHelper.execute(authHeader);
    }


    /**
     * Implemented by the caller; getContext supplies the resources for the URL and the package
     * manager for the version check.
     */
    public static interface HandshakeInterface {
        public void handshakeSuccess();
        public void handshakeFail(int reason);
        public Context getContext();
    }
}
