package kz.dorvaro.utils;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends one GET off the UI thread with the headers given to execute and hands the body to the
 * listener on the UI thread; null when the request fails or the status is not 2xx.
 */
public class HttpHelper extends AsyncTask<Header, Integer, String> {
	private static final String THIS_FILE = "HttpHelper";

	private final String mUrl;
	private final IEventListener mListener;

	public interface IEventListener {
		void onProgressUpdate(Integer... values);

		void onPostExecute(String result);
	}

	/**
	 * Every caller asks for a GET (requestClass is HttpGet.class).
	 */
	public HttpHelper(String url, IEventListener listener, Class<HttpGet> requestClass) {
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected String doInBackground(Header... headers) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(mUrl);
			for (Header header : headers) {
				request.addHeader(header);
			}
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status < 200 || status >= 300) {
				Log.e(THIS_FILE, "HTTP " + status + " for " + mUrl);
				return null;
			}
			return body;
		} catch (Exception e) {
			Log.e(THIS_FILE, "Request failed: " + mUrl, e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mListener.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		mListener.onPostExecute(result);
	}
}
