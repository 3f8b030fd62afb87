/*
 * Sends a social network link for the signed-in phone account to the backend and reports whether
 * the server accepted it. postSocialAccount reads the stored phone number and credentials from the
 * app preferences and puts them in the query string. It posts the network type and data as a JSON
 * body, and returns true only when the first line of the reply parses to a JSON object whose
 * result is ok.
 */
package kz.dorvaro.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.MD5;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SocialAccountController {
	
	/**
	 * Filled by String.format with the phone number first and the hashed credential second, then
	 * appended to the api_url string resource.
	 */
	private static String ACTION_URL = "action=updatesocial&phone=%s&password=%s";

	public static boolean postSocialAccount(Context context,
			String socialNetType, String socialNetData) throws Exception {

		HttpClient httpclient = new DefaultHttpClient();
		SharedPreferences prefs = context.getSharedPreferences(
				"kz.dorvaro.phonebooth.SipHome.Preferences",
				Context.MODE_PRIVATE);

		StringBuilder sb = new StringBuilder();
		// Operator code followed by the entered number, e.g. 701 and 1234567 give 7011234567;
		// missing values become empty strings.
		String number = prefs.getString(SmsAuthActivity.KEY_ENTERED_OPERATOR_CODE, "")
				+ prefs.getString(
						SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, "");
		sb.append(number);

		String login = prefs.getString("ACCOUNT_USR_NAME", "");
		String password = prefs
				.getString("ACCOUNT_PASSWORD", "");
		// The password sent is the MD5.hash of the login concatenated with the stored password,
		// not the raw stored password.
		password = MD5.hash(login + password);

		StringBuilder sbUrl = new StringBuilder(context.getString(R.string.api_url));
		sbUrl.append(String.format(ACTION_URL, number, password));

		HttpPost httpPost = new HttpPost(sbUrl.toString());

		JSONObject json = new JSONObject();
		json.put("social_net_type", socialNetType);
		json.put("social_net_extra", socialNetData);

		StringEntity se = new StringEntity(json.toString(), "UTF-8");
		httpPost.setEntity(se);

		httpPost.setHeader("Content-type", "application/json");
		httpPost.setHeader("Accept", "application/json");

		HttpResponse response = httpclient.execute(httpPost);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent(), "UTF-8"));

		// Only the first line of the response body is parsed; a reply without a result key throws
		// JSONException out of the method.
		json = new JSONObject(reader.readLine());
		String resultStatus = json.getString("result");
		
		return resultStatus.equals("ok");
	}
}
