package kz.dorvaro.db;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kz.dorvaro.Const;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.HttpHelper;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Bound service that fills and refreshes the local database on request and reports the outcome to
 * registered client Messengers.
 */
public class DBUpdateService extends Service {

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_POPULATE_DB_FROM_ASSETS = 3;
	public static final int MSG_UPDATE_DB_FROM_SERVER = 4;
	public static final int MSG_RESPONSE_DB_POPULATE_SUCCESS = 5;
	public static final int MSG_RESPONSE_DB_POPULATE_FAIL = 6;
	public static final int MSG_POPULATE_DB_FROM_SERVER = 7;
	private static final String THIS_FILE = DBUpdateService.class.getName();

	private ArrayList<Messenger> clientMessengers = new ArrayList<Messenger>();

	// if we use this service for the first time, then database is not populated
	// from assets
	private boolean dbPopulated = false;

	private Messenger messenger;

	/**
	 * Holds the service only weakly, so a message still queued after the service is gone is
	 * dropped instead of keeping the service alive.
	 */
	private static class IncomingHandler extends Handler
	{
		private WeakReference<DBUpdateService> serviceRef;

		public IncomingHandler(DBUpdateService service) {
			serviceRef = new WeakReference<DBUpdateService>(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			DBUpdateService service = serviceRef.get();
			if (service != null) {
				switch (msg.what) {
					case MSG_REGISTER_CLIENT:
						Log.i(THIS_FILE, "MSG_REGISTER_CLIENT received");
						// Every request below also registers its reply Messenger, so a sender that
						// skipped MSG_REGISTER_CLIENT still gets the result; a Messenger already in
						// the list is not added again.
						service.registerClient(msg.replyTo);
						break;
					case MSG_POPULATE_DB_FROM_ASSETS:
						Log.i(THIS_FILE, "MSG_POPULATE_DB_FROM_ASSETS received");
						service.registerClient(msg.replyTo);
						service.populateDatabase();
						break;
					case MSG_POPULATE_DB_FROM_SERVER:
						Log.i(THIS_FILE, "MSG_POPULATE_DB_FROM_SERVER received");
						service.registerClient(msg.replyTo);
						service.populateDatabaseFromServer();
						break;
					case MSG_UPDATE_DB_FROM_SERVER:
						Log.i(THIS_FILE, "MSG_UPDATE_DB_FROM_SERVER received");
						service.registerClient(msg.replyTo);
						service.updateDatabase();
						break;
					case MSG_UNREGISTER_CLIENT:
						Log.i(THIS_FILE, "MSG_UNREGISTER_CLIENT received");
						service.unregisterClient(msg.replyTo);
						break;
					default:
						super.handleMessage(msg);
				}
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The DBHelper singleton must be initialised before any message handler or entity lookup
		// calls DBHelper.getHelper().
		DBHelper.init(getApplicationContext());
		Log.d(THIS_FILE, "Service onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(THIS_FILE, "Service onStartCommand");
		// START_STICKY lets the system restart the service after it is killed; no work is started
		// from here, only through bound messages.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DBHelper.release();
		Log.d(THIS_FILE, "Service onDestroy");
	}

	private void registerClient(Messenger m)
	{
		if (!clientMessengers.contains(m))
			clientMessengers.add(m);
	}

	private void unregisterClient(Messenger m)
	{
		// A Messenger is listed once, so this single removal ends its notifications.
		clientMessengers.remove(m);
	}

	private void populateDatabase()
	{
		new PopulateDBAsyncTask().execute();
	}

	/**
	 * Runs the asset import off the main thread, then chains the server update from the same
	 * background thread.
	 */
	private class PopulateDBAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params)
		{
			DBHelper.getHelper().populateFromAssets();
			dbPopulated = true;

			// The update queries by the last update time stored by the import, so it has to run
			// after populateFromAssets.
			updateDatabase();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
		}
	}

	private void notifyClients(int id)
	{
		Message msg = Message.obtain();
		msg.what = id;

		notifyClients(msg);
	}

	/**
	 * Each client gets its own copy of msg, since a Message can be queued only once. A failed send
	 * is logged and the loop carries on with the other clients, so one dead client does not block
	 * the rest.
	 */
	private void notifyClients(Message msg)
	{
		for (Messenger m : clientMessengers) {
			try {
				m.send(Message.obtain(msg));
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "RemoteException", e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(THIS_FILE, "onBind");
		// Each bind creates a new Messenger and handler; all of them share one client list.
		messenger = new Messenger(new IncomingHandler(this));
		return messenger.getBinder();
	}

	public static class DBUpdateServiceBinder extends Binder {
		private DBUpdateService service;

		public DBUpdateServiceBinder(DBUpdateService service) {
			this.service = service;
		}

		public DBUpdateService getService()
		{
			return service;
		}
	};

	private void populateDatabaseFromServer()
	{
		Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(
				"guest", "PASSWORD_PLACEHOLDER"), "UTF-8", false);

		String url = (Const.getApiUrl(this) + getString(R.string.url_all_separated));

		HttpHelper h = new HttpHelper(url, new HttpHelper.IEventListener() {
			@Override
			public void onPostExecute(String result)
			{
				if (result != null) {
					DBHelper dbHelper = DBHelper.getHelper();
					// notify bound activities; a catalog that could not be stored is a failure
					notifyClients(dbHelper.populateFromJson(result)
							? DBUpdateService.MSG_RESPONSE_DB_POPULATE_SUCCESS : DBUpdateService.MSG_RESPONSE_DB_POPULATE_FAIL);
				} else {
					notifyClients(DBUpdateService.MSG_RESPONSE_DB_POPULATE_FAIL);
				}
			}
			@Override
			public void onProgressUpdate(Integer... values) {}
		}, HttpGet.class);

		h.execute(new Header[]{ auth });
	}

	private void updateDatabase()
	{
		Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(
				"guest", "PASSWORD_PLACEHOLDER"), "UTF-8", false);

		DBHelper dbHelper = DBHelper.getHelper();
		String lastSyncTime = dbHelper.getLastUpdateTime();
		// Without a stored last update time no request is made and the clients are told it failed.
		if (lastSyncTime == null) {
			Log.e(THIS_FILE, "last update time is null");
			notifyClients(MSG_RESPONSE_DB_POPULATE_FAIL);
		} else {
			String url = (Const.getApiUrl(this) + getString(R.string.url_update_separated) +
					lastSyncTime).replace(" ", "%20");

			Log.e(THIS_FILE, "update url: " + url);

			HttpHelper h = new HttpHelper(url, new HttpHelper.IEventListener() {
				@Override
				public void onPostExecute(String result)
				{
					if (result != null) {
						DBHelper dbHelper = DBHelper.getHelper();
						// notify bound activities; an update that could not be applied is a failure
						DBUpdateService.this.notifyClients(dbHelper.update(result)
								? MSG_RESPONSE_DB_POPULATE_SUCCESS : MSG_RESPONSE_DB_POPULATE_FAIL);
					} else {
						// A null result is reported as a failure, as for the full populate.
						DBUpdateService.this.notifyClients(MSG_RESPONSE_DB_POPULATE_FAIL);
					}
				}
				@Override
				public void onProgressUpdate(Integer... values) {}}, HttpGet.class);

			h.execute(new Header[]{ auth });
		}
	}
}
