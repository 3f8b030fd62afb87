package kz.dorvaro.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import kz.dorvaro.Const;
import kz.dorvaro.PhoneBoothApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Measures the connection to the API host: ping (GET /speedtest/ping), download (GET
 * /speedtest/down?size=N) and upload (POST of N bytes to /speedtest/up). Results reach the
 * listener on the UI thread in the order ping, down, up.
 */
public class SpeedTestHelper {
	private static final String THIS_FILE = "SpeedTestHelper";
	private static final int PAYLOAD_SIZE = 256 * 1024;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 15000;

	private static final SpeedTestHelper sInstance = new SpeedTestHelper();

	public interface IOnSpeedTestEventsListener {
		/**
		 * Milliseconds of the ping request, or -1 when the host did not answer.
		 */
		void onFinishedPing(Integer time);

		/**
		 * Bytes per second; 0 when the transfer failed or was not run.
		 */
		void onFinishedDown(Float speed);

		void onFinishedUp(Float speed);
	}

	public static SpeedTestHelper getInstance() {
		return sInstance;
	}

	/**
	 * Without a ping reply, download and upload are not run and are reported as 0.
	 */
	public void asyncTest(final IOnSpeedTestEventsListener listener) {
		final String host = Const.getApiUrl(PhoneBoothApplication.getInstance());

		new AsyncTask<Void, Object, Float>() {
			@Override
			protected Float doInBackground(Void... params) {
				long start = System.nanoTime();
				int ping = request(new HttpGet(host + "/speedtest/ping")) < 0 ? -1
						: (int) ((System.nanoTime() - start) / 1000000L);
				publishProgress(Integer.valueOf(ping));
				if (ping == -1) {
					publishProgress(Float.valueOf(0f));
					return 0f;
				}

				publishProgress(measure(new HttpGet(host + "/speedtest/down?size=" + PAYLOAD_SIZE), true));

				HttpPost up = new HttpPost(host + "/speedtest/up");
				up.setEntity(new ByteArrayEntity(new byte[PAYLOAD_SIZE]));
				return measure(up, false);
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				if (values[0] instanceof Integer) {
					listener.onFinishedPing((Integer) values[0]);
				} else {
					listener.onFinishedDown((Float) values[0]);
				}
			}

			@Override
			protected void onPostExecute(Float upSpeed) {
				listener.onFinishedUp(upSpeed);
			}
		}.execute();
	}

	/**
	 * Bytes per second of the request: the bytes received for a download, the bytes sent for an
	 * upload; 0 when it fails.
	 */
	private static Float measure(HttpUriRequest request, boolean download) {
		long start = System.nanoTime();
		long received = request(request);
		long elapsed = Math.max(1L, System.nanoTime() - start);
		if (received < 0)
			return 0f;
		long bytes = download ? received : PAYLOAD_SIZE;
		return (float) (bytes * 1000000000.0 / elapsed);
	}

	/**
	 * Runs the request and reads the whole answer. Returns the number of body bytes, or -1 when
	 * there is no answer or its status is not 2xx.
	 */
	private static long request(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT_MS);
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			long count = 0;
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream in = entity.getContent();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					count += n;
				}
				in.close();
			}
			return (status >= 200 && status < 300) ? count : -1;
		} catch (Exception e) {
			Log.e(THIS_FILE, "Speed test request failed: " + request.getURI(), e);
			return -1;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
