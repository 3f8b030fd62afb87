package kz.dorvaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import stub.api.ApiServer;

/**
 * Shared by the tests: the API stand-in in this process, and waiting until the app's background
 * work (AsyncTasks, HTTP) and the main looper are quiet.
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
}
