/*
 * Shows one ongoing call from the SipCallSession carried by the starting intent, and binds the SIP
 * service to hang up and to send DTMF. The number is taken from the call's remote contact and
 * looked up in the local catalog. The contact found, if any, decides whether the organization
 * line, the DTMF menu, the history entry and the feedback screen appear. Menu clicks and menu
 * timeouts both move DtmfMenu and redraw through showSubMenu, which reschedules the single timeout
 * runnable. onCallEnded runs at most once and closes the screen.
 */
package com.normetix.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipUri;
import com.normetix.service.SipService;
import com.normetix.utils.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.activity.FeedbackActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Contact;
import kz.dorvaro.entities.HistoryItem;
import kz.dorvaro.menu.DtmfChoice;
import kz.dorvaro.menu.DtmfMenu;
import kz.dorvaro.menu.DtmfSubMenu;
import kz.dorvaro.pb.R;

/**
 * The in-call screen (target of SipService.buildCallUiIntent): the called number and organization,
 * the contact's DTMF menu if it has one, and hang up. Hanging up records the call in the history
 * and opens the feedback screen.
 */
public class InCallActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String THIS_FILE = "InCallActivity";

	/**
	 * Extra under which the feedback screen receives the remote contact.
	 */
	private static final String KEY_REMOTE_PHONE = "key_remote_phone";

	private SipCallSession callInfo;
	private String number;
	/** The called contact; null for numbers that are not in the catalog, such as the echo test. */
	private Contact contact;
	private DtmfMenu menu;
	/**
	 * Set once by onCallEnded. It stops a second ending and ignores menu clicks after the hang-up.
	 */
	private boolean callEnded;

	private TextView tvMenuTitle;
	private ListView lvMenuChoices;

	/**
	 * Null until the binding connects and again after a disconnect, so each use checks it first.
	 */
	private ISipService service;
	/**
	 * Created with the activity on the main thread, so the timeout runs there and may touch the
	 * views.
	 */
	private final Handler handler = new Handler();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service runs in this process, so asInterface returns the service's own binder
			// cast to the interface.
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/** The sub-menu's timeout: repeats it or follows its suspend action. */
	private final Runnable menuTimeout = new Runnable() {
		@Override
		public void run() {
			// A failed timeout step is only logged; the current sub-menu is redrawn and its timer
			// restarted either way.
			try {
				menu.timeout();
			} catch (IllegalStateException e) {
				Log.w(THIS_FILE, "DTMF menu timeout: " + e.getMessage());
			}
			showSubMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callInfo = getIntent().getParcelableExtra(SipService.EXTRA_CALL_INFO);
		// Without call info the screen closes at once. onDestroy checks the same field, so it
		// skips unbinding and releasing what was never set up.
		if (callInfo == null) {
			finish();
			return;
		}
		setContentView(R.layout.in_call);
		// Paired with DBHelper.release in onDestroy.
		DBHelper.init(getApplicationContext());

		// Example: "<sip:1234@host>" gives "1234".
		number = SipUri.getPhoneNumber(SipUri.parseSipContact(callInfo.getRemoteContact()));
		// Null when no catalog contact has this phone number.
		contact = Contact.getFirstBy(DBHelper.getHelper(), Contact.FIELD_PHONE, number);

		((TextView) findViewById(R.id.tv_call_number)).setText(number);
		TextView tvOrg = (TextView) findViewById(R.id.tv_call_organization);
		tvMenuTitle = (TextView) findViewById(R.id.tv_dtmf_title);
		lvMenuChoices = (ListView) findViewById(R.id.lv_dtmf_choices);
		lvMenuChoices.setOnItemClickListener(this);
		findViewById(R.id.btn_hang_up).setOnClickListener(this);

		if (contact != null && contact.organization != null) {
			tvOrg.setText(contact.organization.name.localize());
		} else {
			tvOrg.setVisibility(View.GONE);
		}

		// A dtmfMenuId of 0 means the contact has no menu.
		if (contact != null && contact.dtmfMenuId != 0) {
			menu = DtmfMenu.getByServerId(DBHelper.getHelper(), contact.dtmfMenuId);
		}
		// menu also stays null when no menu with that id is stored; the menu views are then
		// hidden.
		if (menu != null) {
			// init comes before the first showSubMenu, which reads the current sub-menu.
			menu.init();
			showSubMenu();
		} else {
			tvMenuTitle.setVisibility(View.GONE);
			lvMenuChoices.setVisibility(View.GONE);
		}

		Intent intent = new Intent(SipService.ACTION);
		// Setting the package makes the intent explicit, so it binds only this app's service.
		intent.setPackage(getPackageName());
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Removes a pending timeout so it cannot run after the activity is gone.
		handler.removeCallbacks(menuTimeout);
		if (callInfo != null) {
			unbindService(connection);
			DBHelper.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// After the hang-up request, the screen ends even if the call threw RemoteException.
		if (v.getId() == R.id.btn_hang_up && service != null) {
			try {
				service.hangup(callInfo.getCallId(), 0);
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "hangup failed", e);
			}
			onCallEnded();
		}
	}

	/**
	 * A choice sends its DTMF code and moves to its sub-menu.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks do nothing before the service is bound or after the call has ended.
		if (service == null || callEnded) {
			return;
		}
		// The position indexes the current sub-menu's choices, in the same order showSubMenu used
		// to build the list.
		DtmfChoice choice = menu.getChoice(position);
		try {
			// The digit is sent before the menu moves, so it goes out even if navigation fails.
			service.sendDtmf(callInfo.getCallId(), String.valueOf(choice.dtmfCode));
		} catch (RemoteException e) {
			Log.e(THIS_FILE, "sendDtmf failed", e);
		}
		try {
			menu.go(position);
		} catch (IllegalStateException e) {
			Log.w(THIS_FILE, "DTMF menu: " + e.getMessage());
		}
		// The list is redrawn even when the move failed, which also restarts the timeout.
		showSubMenu();
	}

	/**
	 * Shows the current sub-menu and (re)starts its timeout: suspendDelay when set, else
	 * activationDelay (milliseconds, as DtmfSubMenu's presets); none when both are 0.
	 */
	private void showSubMenu() {
		DtmfSubMenu subMenu = menu.getCurrentSubMenu();
		tvMenuTitle.setText(subMenu.getTitle());
		List<String> names = new ArrayList<String>();
		for (DtmfChoice choice : menu.getChoices()) {
			names.add(choice.name);
		}
		lvMenuChoices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

		// Removing before posting keeps at most one timeout pending.
		handler.removeCallbacks(menuTimeout);
		// Example: suspend 0 and activation 5000 give 5000 ms; suspend 3000 gives 3000 ms whatever
		// the activation delay.
		long delay = subMenu.getSuspendDelay() > 0 ? subMenu.getSuspendDelay() : subMenu.getActivationDelay();
		if (delay > 0) {
			handler.postDelayed(menuTimeout, delay);
		}
	}

	/**
	 * Records the call for a catalog contact, then opens the feedback screen for a catalog contact
	 * and closes.
	 */
	private void onCallEnded() {
		if (callEnded) {
			return;
		}
		// Set before any work so that a repeated hang-up or a late click returns early.
		callEnded = true;
		handler.removeCallbacks(menuTimeout);

		// The duration is now minus the connect time, both wall-clock ms. Example: ending 65000 ms
		// after connecting stores 65000.
		long start = callInfo.getConnectStart();
		if (contact != null) {
			try {
				// A failed insert is logged, and the feedback screen still opens.
				DBHelper.getHelper().getHistoryDao().create(
						new HistoryItem(contact, start, System.currentTimeMillis() - start));
			} catch (SQLException e) {
				Log.e(THIS_FILE, "History not saved", e);
			}
		}

		if (contact != null) {
			// FeedbackActivity sends this id with the ratings.
			PhoneBoothApplication.getInstance().setContactId(contact.serverId);
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra(KEY_REMOTE_PHONE, callInfo.getRemoteContact());
			startActivity(intent);
		}
		// The screen closes whether or not feedback was opened.
		finish();
	}
}
