/*
 * Screen for sending a support message with a contact email. Both fields are required before
 * anything is sent. The commit button posts the text and email as a form-encoded request through
 * HttpHelper2 behind a blocking progress dialog. On a true result state the screen closes. On a
 * false state the first server-supplied error message is shown instead of the generic failure
 * text.
 */
package kz.dorvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import kz.dorvaro.Const;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.HttpHelper2;
import kz.dorvaro.utils.HttpHelper2.IHttpEventsListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSupportMessageActivity extends Activity {

	EditText etMessage;
	EditText etEmail;
	ProgressDialog progressDialog;
	/**
	 * Held so that repeated invalid submissions replace the previous warning toast rather than
	 * stacking.
	 */
	Toast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_support_message_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		etMessage = (EditText) findViewById(R.id.et_message);
		etEmail = (EditText) findViewById(R.id.et_email);
		findViewById(R.id.btn_commit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				send(etMessage.getText().toString(), etEmail.getText().toString());
			}
		});
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        
		case android.R.id.home:
            finish();
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
		}
	}
	
	
	private void send(String text, String email) {
		// Either field being empty stops the send; no format check is done on the email.
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(email)) {
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getApplicationContext(), getString(R.string.fill_all_fields), Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.loading));
			// Blocks back navigation until a callback dismisses the dialog.
			progressDialog.setCancelable(false);
			progressDialog.show();
					
			String fullURL = Const.getApiUrl(this) + getString(R.string.url_support);
			
			HttpPost httpPost = new HttpPost();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("text", text));
			params.add(new BasicNameValuePair("email", email));

			try {
				httpPost.setURI(new URI(fullURL));
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			HttpHelper2 httpHelper = new HttpHelper2(new IHttpEventsListener() {
				@Override
				public void onHttpRequestFail(Exception exception) {
					Toast.makeText(getApplicationContext(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
				
				@Override
				public void onHttpResponse(String response) {
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONObject jsonResult = jsonObject.getJSONObject("result");
							boolean state = jsonResult.getBoolean("state");
							if (state){
								Toast.makeText(getApplicationContext(), getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
								SendSupportMessageActivity.this.finish();
							} else {
								// The errors array is read from the top-level object, not from
								// "result". If it is absent, getJSONArray throws and the catch
								// shows the generic not-sent toast.
								JSONArray errorsJsonObject = jsonObject.getJSONArray("errors");
								// An empty errors array gives no toast, only the dismissed dialog.
								if (errorsJsonObject.length() > 0) {
									// Only the first error is shown, taken from its "errorMessage"
									// string; any further entries are ignored.
									JSONObject errorJsonObject = errorsJsonObject.getJSONObject(0);
									String errorMessage = errorJsonObject.getString("errorMessage");
									// The server text is shown as given, so its language and
									// wording come from the response.
									Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
					}
					// Dismissed on every response path after the message has been chosen.
					progressDialog.dismiss();
				}

				@Override
				public void onHttpProgressUpdate(Integer... progress) {
				}
			}, httpPost);

			httpHelper.execute();
		}
	}
}
