package kz.dorvaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Loads images by full URL off the UI thread and keeps them in a memory cache by URL. The listener
 * gets the bitmap on the UI thread (at once when cached); a failed load does not call it.
 */
public class ImageResolver {
	private static final String THIS_FILE = "ImageResolver";

	/**
	 * Sized in kilobytes: an eighth of the memory the VM may use.
	 */
	private static final LruCache<String, Bitmap> sCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return Math.max(1, bitmap.getByteCount() / 1024);
				}
			};

	public interface IOnResolveListener {
		void onResolve(Bitmap result, long resultId);
	}

	/**
	 * Puts the bitmap into an ImageView. A recycled list row keeps only the image of its latest
	 * request: the view is tagged with the listener of that request.
	 */
	public static class SimpleOnResolveListener implements IOnResolveListener {
		private final ImageView mImageView;

		public SimpleOnResolveListener(ImageView imageView) {
			mImageView = imageView;
		}

		@Override
		public void onResolve(Bitmap result, long resultId) {
			if (mImageView.getTag() == this)
				mImageView.setImageBitmap(result);
		}
	}

	/**
	 * Must be called on the UI thread with a full URL (callers put the API host in front of the
	 * server path), so context is not needed. id is handed back unchanged with the bitmap. An
	 * ImageView of a SimpleOnResolveListener is cleared while its image loads.
	 */
	public static void resolve(Context context, String url, long id, IOnResolveListener listener) {
		if (listener instanceof SimpleOnResolveListener)
			((SimpleOnResolveListener) listener).mImageView.setTag(listener);

		Bitmap cached = sCache.get(url);
		if (cached != null) {
			listener.onResolve(cached, id);
			return;
		}

		if (listener instanceof SimpleOnResolveListener)
			((SimpleOnResolveListener) listener).mImageView.setImageDrawable(null);
		new LoadTask(url, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final long mId;
		private final IOnResolveListener mListener;

		LoadTask(String url, long id, IOnResolveListener listener) {
			mUrl = url;
			mId = id;
			mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(new HttpGet(mUrl));
				int status = response.getStatusLine().getStatusCode();
				if (status < 200 || status >= 300 || response.getEntity() == null) {
					Log.e(THIS_FILE, "HTTP " + status + " for " + mUrl);
					return null;
				}
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				Log.e(THIS_FILE, "Cannot load " + mUrl, e);
				return null;
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				sCache.put(mUrl, result);
				mListener.onResolve(result, mId);
			}
		}
	}
}
