package kz.dorvaro.utils;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends a prepared POST off the UI thread. Any answer, whatever its status, goes to onHttpResponse
 * with its body, so the caller can read the server's refusal; a request that gets no answer goes
 * to onHttpRequestFail. Both run on the UI thread.
 */
public class HttpHelper2 extends AsyncTask<Void, Integer, String> {
	private static final String THIS_FILE = "HttpHelper2";

	private final IHttpEventsListener mListener;
	private final HttpPost mRequest;
	private Exception mException;

	public interface IHttpEventsListener {
		void onHttpRequestFail(Exception exception);

		void onHttpResponse(String response);

		void onHttpProgressUpdate(Integer... progress);
	}

	public HttpHelper2(IHttpEventsListener listener, HttpPost request) {
		mListener = listener;
		mRequest = request;
	}

	@Override
	protected String doInBackground(Void... params) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(mRequest);
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(THIS_FILE, "Request failed", e);
			mException = e;
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mListener.onHttpProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mException != null) {
			mListener.onHttpRequestFail(mException);
		} else {
			mListener.onHttpResponse(result);
		}
	}
}
