/*
 * Screen where the user rates a call with two star bars and an optional comment, then posts the
 * result to the feedback endpoint. The phone number arrives in the launching intent, and the
 * stored contact id from the application is added to the form. The send button is enabled only
 * while both bars hold a positive rating. send shows a blocking progress dialog, builds a
 * form-encoded POST and runs it through HttpHelper2, whose callbacks report the outcome, dismiss
 * the dialog and close the screen on success.
 */
package kz.dorvaro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.Toast;

import com.normetix.api.SipUri;
import com.normetix.api.SipUri.ParsedSipContactInfos;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import kz.dorvaro.Const;
import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.HttpHelper2;
import kz.dorvaro.utils.HttpHelper2.IHttpEventsListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements OnClickListener, OnRatingBarChangeListener {

	EditText etComment;
	RatingBar ratingBar1;
	RatingBar ratingBar2;
	Button btnSendFeedback;
	ProgressDialog progressDialog;
	
	String mPhoneNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		
		// Null when the launching intent lacks this extra; it is passed unchanged to send.
		mPhoneNumber = getIntent().getStringExtra("key_remote_phone");
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		btnSendFeedback = (Button) findViewById(R.id.btn_send_feedback);
		btnSendFeedback.setOnClickListener(this);
		etComment = (EditText) findViewById(R.id.et_comment);
		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		ratingBar2 = (RatingBar) findViewById(R.id.ratingBar2);
		ratingBar1.setOnRatingBarChangeListener(this);
		ratingBar2.setOnRatingBarChangeListener(this);
		
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.launch);
		actionBar.setDisplayHomeAsUpEnabled(true);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_send_feedback: {
			String text = etComment.getText().toString();
			// Ratings are floats and are rounded to whole stars, so 3.5 becomes 4 and 2.4 becomes
			// 2.
			int rb1 = Math.round(ratingBar1.getRating());
			int rb2 = Math.round(ratingBar2.getRating());
			send(mPhoneNumber, text, rb1, rb2);
		}	
			break;
		case R.id.btn_cancel: {
			finish();
		}
			break;

		default:
			break;
		}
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

	private void send(String phone, String text, int rating1, int rating2) {
		// Only the first rating is checked here; a zero second rating is still sent if the button
		// was enabled.
		if (rating1 == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.need_one_rating), Toast.LENGTH_SHORT).show();
		}
		else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.loading));
			// Not cancelable, so the user cannot leave the screen until a callback dismisses the
			// dialog.
			progressDialog.setCancelable(false);
			progressDialog.show();
					
			String fullURL = Const.getApiUrl(this) + getString(R.string.url_feedback);
			
			ParsedSipContactInfos infos = SipUri.parseSipContact(phone);
			// The raw number is parsed as a SIP contact and reduced to its phone-number part
			// before sending.
			String cleanNumber = SipUri.getPhoneNumber(infos);
			
			HttpPost httpPost = new HttpPost();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("phone", cleanNumber));
			params.add(new BasicNameValuePair("incoming", String.valueOf(rating1)));
			params.add(new BasicNameValuePair("outcoming", String.valueOf(rating2)));
			params.add(new BasicNameValuePair("text", text));
			// Sends -1 when no contact id was ever stored in the application preferences.
			params.add(new BasicNameValuePair("contact_id", String.valueOf(PhoneBoothApplication.getInstance().getContactId())));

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
					Toast.makeText(getApplicationContext(), getString(R.string.feedback_not_sent), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
				
				@Override
				public void onHttpResponse(String response) {
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONObject jsonResult = jsonObject.getJSONObject("result");
							boolean state = jsonResult.getBoolean("state");
							// On a false state the screen stays open, so the user can send again.
							if (state) {
								Toast.makeText(getApplicationContext(), getString(R.string.feedback_sent), Toast.LENGTH_SHORT).show();
								FeedbackActivity.this.finish();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.feedback_not_sent), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), getString(R.string.feedback_not_sent), Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.feedback_not_sent), Toast.LENGTH_SHORT).show();
					}
					// Runs on every response path, so the dialog is dismissed whether or not parsing
					// succeeded.
					progressDialog.dismiss();
				}

				@Override
				public void onHttpProgressUpdate(Integer... progress) {
				}
			}, httpPost);

			// The request runs asynchronously; send returns at once, and the listener callbacks
			// handle the result.
			httpHelper.execute();
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// The bar that fired the event is read from the rating argument and the other bar from its
		// widget. For example, setting bar 1 to 3 while bar 2 is 0 leaves the button disabled.
		boolean enable = false;
		switch (ratingBar.getId()) {
		case R.id.ratingBar1: {
			if (ratingBar2.getRating() > 0 && rating > 0) {
				enable = true;
			}
			else {
				enable = false;
			}
		}
			break;
		case R.id.ratingBar2: {
			if (ratingBar1.getRating() > 0 && rating > 0) {
				enable = true;
			}
			else {
				enable = false;
			}
		}
			break;

		default:
			break;
		}
		
		// Ids other than the two bars leave enable false, which disables the button.
		btnSendFeedback.setEnabled(enable);
	}

}
