/*
 * Screen for suggesting an organization by name. The text field can be prefilled from the searched
 * text passed in the intent. The commit button sends the text and the current city's server id as
 * a form-encoded POST through HttpHelper2, showing a blocking progress dialog until a callback
 * reports the result. The screen closes only when the server answers with a true result state.
 */
package kz.dorvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import kz.dorvaro.entities.City;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.HttpHelper2;
import kz.dorvaro.utils.HttpHelper2.IHttpEventsListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferOrganizationActivity extends Activity {

	/**
	 * Optional intent extra; when present, its value prefills the organization name field.
	 */
	public static String KEY_SEARCHED_TEXT = "key_searched_text"; 
	
	EditText etOrgName;
	ProgressDialog progressDialog;
	/**
	 * Kept so that repeated taps on an empty field cancel the previous warning instead of queuing
	 * another.
	 */
	Toast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_org_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		etOrgName = (EditText) findViewById(R.id.et_org_name);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(KEY_SEARCHED_TEXT)) {
				etOrgName.setText(intent.getStringExtra(KEY_SEARCHED_TEXT));
			}
		}
		findViewById(R.id.btn_commit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				send(etOrgName.getText().toString());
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
	
	
	private void send(String text) {
		// An empty name sends nothing and only shows the warning toast.
		if (TextUtils.isEmpty(text)) {
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getApplicationContext(), getString(R.string.need_type_message), Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.loading));
			// Not cancelable; only the response or failure callback dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
					
			String fullURL = Const.getApiUrl(this) + getString(R.string.url_offer_org);
			
			HttpPost httpPost = new HttpPost();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("text", text));
			// The city comes from City.getCurrent(), so a current city must be available before
			// sending.
			params.add(new BasicNameValuePair("city_id", String.valueOf(City.getCurrent().serverId)));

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
							// Expects a top-level "result" object with a boolean "state"; a
							// missing key throws JSONException and falls into the not-sent toast
							// below.
							JSONObject jsonResult = jsonObject.getJSONObject("result");
							boolean state = jsonResult.getBoolean("state");
							if (state){
								Toast.makeText(getApplicationContext(), getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
								// On success the screen closes; on a false state it stays open
								// with the text intact, so the user can retry.
								OfferOrganizationActivity.this.finish();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();								
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
					}
					// Dismissed on every response path, including empty or unparseable bodies.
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
