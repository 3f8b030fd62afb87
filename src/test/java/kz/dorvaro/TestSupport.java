package kz.dorvaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.City;
import stub.api.ApiServer;

/**
 * Shared by the tests: the API stand-in in this process, a fresh database, and waiting until the
 * app's background work (AsyncTasks, HTTP) and the main looper are quiet.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** The API stand-in on its default port, with its own data file. */
	public static ApiServer startServer() throws Exception {
		ApiServer server = new ApiServer();
		server.start();
		return server;
	}

	/** Idles the main looper and waits for AsyncTasks, until both are quiet three times in a row (10 s at most). */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				quiet = 0;
			} else {
				quiet++;
			}
			Thread.sleep(20);
		}
	}

	/** Another client of a service: a Messenger that adds the code of each message it gets to heard. */
	public static Messenger recordingMessenger(final List<Integer> heard) {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		});
	}

	/** Forgets the app's static database helper and current city, as a new app process would. */
	public static void resetDatabase() {
		DBHelper old = ReflectionHelpers.getStaticField(DBHelper.class, "instance");
		if (old != null)
			old.close();
		ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DBHelper.class, "instanceCount", 0);
		ReflectionHelpers.setStaticField(City.class, "currentCity", null);
		OpenHelperManager.setHelper(null);
	}

	/** A fresh database filled from the bundled catalog asset. */
	public static DBHelper catalogFromAsset() {
		resetDatabase();
		DBHelper.init(RuntimeEnvironment.getApplication());
		DBHelper.getHelper().populateFromAssets();
		return DBHelper.getHelper();
	}
}
