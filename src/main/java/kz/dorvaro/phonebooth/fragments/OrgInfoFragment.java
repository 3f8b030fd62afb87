/*
 * Shows one organization's details and lets the user call it for free over SIP, dial its GSM
 * number, toggle it as a favorite, open it on a map, or start SMS or social sign-in. The
 * organization id comes in through setArguments, and onCreate saves it to shared preferences under
 * a per-tab key, or restores it from there. onCreateView then loads the Organization from the
 * database and routes every button to onClick. The free-call path depends on two gates, the SMS
 * trial check and isSocialAuthPassed, and onResume uses the same two checks to show or hide the
 * auth buttons and the ad area. onStart sends the user back to the call screen when the SIP
 * service already holds a call in STATE_IN_CALL.
 */
package kz.dorvaro.phonebooth.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;
import com.normetix.ui.SipHome;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import kz.dorvaro.Const;
import kz.dorvaro.PhoneBoothApplication;
import kz.dorvaro.activity.SendSupportMessageActivity;
import kz.dorvaro.activity.auth.SocialAuthActivity;
import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.interfaces.DataChangedInterface;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.AdvertisementLoader;
import kz.dorvaro.utils.GoogleAnalyticsHelper;
import kz.dorvaro.utils.ImageResolver;

import org.json.JSONArray;
import org.json.JSONException;

public class OrgInfoFragment extends CallFragment implements View.OnClickListener {
    public static final String LOG_TAG = "phonebooth";
    public static final int SELECT_ORGANIZATION_REQUEST = 1234;
    /**
     * tabId never changes in this class, so keyOrgId always ends in this value: "ORG_INFO_ORG_ID"
     * + "-1" gives "ORG_INFO_ORG_ID-1".
     */
    private static final int INVALID_TAB_ID = -1;

    private Button btnSocialAuth;
    private Button btnSmsAuth;

    public static final String KEY_ORG_ID = "ORG_INFO_ORG_ID";
    public static final String KEY_ORG_POSITION = "ORG_INFO_ORG_POSITION";
    public static final String KEY_ORG_POSITION_KEY = "ORG_INFO_ORG_POSITION_KEY";
    public static final String KEY_ORG_CHILD_POSITION = "ORG_INFO_ORG_CHILD_POSITION";
    public String keyOrgId;
    private static final String THIS_FILE = "OrgInfoFragment";

    private ScrollView advScrollView;
    /**
     * Holds the free-call button that was disabled while a call is being placed, so onResume can
     * enable it again.
     */
    private View mLastClickedView;
    private ImageButton favButton = null;
    private String orgId = null;
    /**
     * Favorite state captured when the view was built, and never updated afterwards; onClick XORs
     * it with the current state to tell the activity whether anything changed.
     */
    private boolean mIsFavorite;
    private Organization org = null;
    private int tabId = INVALID_TAB_ID;

    /**
     * A single toast reference, so that each new message cancels the previous one instead of
     * queuing behind it.
     */
    private Toast mToast;

    @Override
    public void setArguments(Bundle args) {
        // Requires KEY_ORG_ID holding a long and stores it as a decimal string (42L becomes "42");
        // a bundle without the key throws IllegalArgumentException.
        if (args.containsKey(KEY_ORG_ID)) {
            orgId = String.valueOf(args.getLong(KEY_ORG_ID));
        } else {
            throw new IllegalArgumentException("KEY_ORG_ID with Long value should exists in bundle.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyOrgId = KEY_ORG_ID + String.valueOf(tabId);

        // If setArguments was never called, the id is read back from preferences and defaults to
        // "0". Otherwise the fresh id is saved under the same per-tab key so a later instance can
        // find it.
        if (orgId == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
                orgId = prefs.getString(keyOrgId, "0");
        } else {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                    "kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE).edit();
            editor.putString(keyOrgId, orgId);
            // commit writes synchronously, so the id is on disk before onCreateView reads it back.
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.org_info, container, false);
        DBHelper dbHelper = DBHelper.getHelper();
        // parseLong throws NumberFormatException if the stored string is not numeric. When getById
        // finds nothing, the whole block below is skipped: the layout shows unfilled and no button
        // gets a listener.
        org = Organization.getById(dbHelper, Long.parseLong(orgId));

        if (org != null) {
            // Uses the Russian name rather than the localized one, so the event label does not
            // depend on the device locale.
            GoogleAnalyticsHelper.send(
                    getActivity(),
                    MapBuilder.createEvent(
                            "Navigation",
                            "Organization choice",
                            org.name.getRu(),
                            null)
            );

            getActivity().getActionBar().setTitle(org.name.localize());
            RelativeLayout btnCall = (RelativeLayout) v.findViewById(R.id.btn_free_call);
            btnCall.setOnClickListener(this);

            favButton = (ImageButton) v.findViewById(R.id.btn_favorite);
            favButton.setOnClickListener(this);

            v.findViewById(R.id.btn_gsm_call).setOnClickListener(this);

            advScrollView = (ScrollView) v.findViewById(R.id.sw_ad_wrapper);

            RelativeLayout btnShowOnMap = (RelativeLayout) v.findViewById(R.id.btn_show_on_map);
            btnShowOnMap.setOnClickListener(this);

            btnSocialAuth = (Button) v.findViewById(R.id.btn_social_auth);
            btnSocialAuth.setOnClickListener(this);

            btnSmsAuth = (Button) v.findViewById(R.id.btn_sms_auth);
            btnSmsAuth.setOnClickListener(this);

            // Reads org.favorite and needs favButton, so it must run after favButton is assigned
            // above.
            updateFavButtonResource();

            ((TextView) v.findViewById(R.id.orgName)).setText(org.name.localize());
            ((TextView) v.findViewById(R.id.tv_organization_url)).setText(org.getWebSite());

            v.findViewById(R.id.view_has_dtmf_menu).setVisibility(org.hasDtmfMenu() ? View.VISIBLE : View.GONE);

            // Logo URL is the API base plus the organization's relative logo path; the listener
            // puts the bitmap straight into the logo ImageView.
            ImageResolver.resolve(
                    getActivity(),
                    Const.getApiUrl(getActivity()) + org.getLogo(),
                    0l,
                    new ImageResolver.SimpleOnResolveListener((ImageView) v.findViewById(R.id.logo))
            );

            mIsFavorite = org.isFavorite();

            // Both the map button and its parent are disabled when there is no location. The map
            // branch of onClick, which dereferences getLocation(), is therefore only reached
            // through an enabled button.
            btnShowOnMap.setEnabled(org.getLocation() != null);
            ((View) btnShowOnMap.getParent()).setEnabled(btnShowOnMap.isEnabled());

            // Fills ll_ad_wrapper with this organization's ads; updateFreeCallButtonAccess toggles
            // the visibility of the scroll view that wraps it.
            new AdvertisementLoader(getActivity(), (LinearLayout) v.findViewById(R.id.ll_ad_wrapper))
                    .loadOrganizationAdv(org.serverId);
        }

        // Called outside the null check, so the report-problem menu appears even when the
        // organization was not found.
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Reads assets/json/<fileName> one byte at a time, decodes it with the platform default
     * charset and parses it as a JSON array. Returns null if opening or parsing fails; if a read
     * fails partway, the bytes read so far are still parsed.
     */
    private JSONArray loadFileFromAssets(String fileName) {
        AssetManager am = getActivity().getAssets();
        JSONArray array = null;

        try {
            InputStream inputStream = am.open("json/" + fileName);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
                    byteArrayOutputStream.write(i);
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            array = new JSONArray(byteArrayOutputStream.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    private boolean isSocialAuthPassed() {
        return isSocialAuthPassed(org);
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalyticsHelper.sendView(getActivity(), "Organization Information Screen");
        // service is inherited from CallFragment and may still be null here; the static helper
        // then returns without doing anything.
        sReturnToCallActivity(service, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.org_info_menu, menu);
        // The menu is inflated before super, so this fragment's items come first.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_report_problem:
                startActivity(new Intent(getActivity(), SendSupportMessageActivity.class));
                break;
        }
        // Report-problem is handled above, but super's result is returned in every case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Every click is logged under its view's resource name, before the switch decides what the
        // click does.
        GoogleAnalyticsHelper.send(
                getActivity(),
                MapBuilder.createEvent(
                        "UX",
                        "touch",
                        getResources().getResourceName(v.getId()),
                        null)
        );
        switch (v.getId()) {
            case R.id.btn_free_call:
                if (mToast != null) {
                    mToast.cancel();
                }
                // SMS trial is checked before social auth, so a user missing both sees only the
                // SMS message. A call is placed only when both gates pass.
                if (!SmsAuthActivity.isSmsAuthPassedTrial(getActivity())) {
                    mToast = Toast.makeText(getActivity(), getString(R.string.need_sms_auth), Toast.LENGTH_LONG);
                    mToast.show();
                } else if (!isSocialAuthPassed()) {
                    mToast = Toast.makeText(getActivity(), getString(R.string.need_social_auth), Toast.LENGTH_LONG);
                    mToast.show();
                } else {
                    // Disabling the button blocks a second tap from placing a second call;
                    // onResume re-enables it through mLastClickedView.
                    v.setEnabled(false);
                    mLastClickedView = v;
                    placeCall(org.getPhone());
                    PhoneBoothApplication.getInstance().setContactId(org.serverId);
                }
                break;
            case R.id.btn_favorite:
                // Toggles the flag in memory and then persists it. If the update throws
                // SQLException, the error is only logged, and the icon and the activity callback
                // still reflect the toggled value.
                org.inverseFavorite();

                DBHelper dbHelper = DBHelper.getHelper();
                Dao<Organization, Integer> dao = dbHelper.getOrganizationDao();
                try {
                    dao.update(org);
                } catch (SQLException e) {
                    Log.e(THIS_FILE, "SQLExeption", e);
                }

                updateFavButtonResource();

                ((DataChangedInterface) getActivity()).onDataChanged(mIsFavorite ^ org.isFavorite());
                break;
            case R.id.btn_show_on_map:
                try {
                    // Passes the coordinates twice: once as the map centre and once as the query
                    // pin, labelled with the organization's name.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(String
                                    .format("geo:%s,%s?q=%s,%s(%s)",
                                            org.getLocation().getLatitude(),
                                            org.getLocation().getLongitude(),
                                            org.getLocation().getLatitude(),
                                            org.getLocation().getLongitude(),
                                            org.name.toString())

                            )
                    );

                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles the geo intent.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(getActivity(), getString(R.string.no_map_application), Toast.LENGTH_SHORT);
                    mToast.show();
                }
                break;
            case R.id.btn_gsm_call:
                // A resource flag chooses between a confirmation dialog carrying the GSM number
                // and dialing directly.
                if (getResources().getBoolean(R.bool.need_notify_toll)) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    CallByGsmDialogFragment gsmCallDialog = new CallByGsmDialogFragment(org.getGsmPhone());
                    gsmCallDialog.show(ft, "dialog");
                } else {
                    placeGsmCall(getActivity(), org.getGsmPhone());
                }
                break;
            case R.id.btn_social_auth:
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                        "kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE).edit();
                // Clears the skip-registration flag before launching, so the social auth screen
                // does not bypass itself; KEY_MANUAL_AUTH marks the launch as user-initiated.
                editor.putBoolean(SocialAuthActivity.KEY_SKIP_REGISTRATION, false);
                editor.commit();
                Intent i = new Intent(getActivity(), SocialAuthActivity.class);
                i.putExtra(SocialAuthActivity.KEY_MANUAL_AUTH, true);
                startActivity(i);
                break;
            case R.id.btn_sms_auth:
                Intent intentSms = new Intent(getActivity(), SmsAuthActivity.class);
                intentSms.putExtra("key_is_force_show_sms_auth", true);
                startActivity(intentSms);
                break;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     * Checking resolveActivity first avoids ActivityNotFoundException on devices without a dialer
     * and shows a short toast instead.
     */
    public static void placeGsmCall(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.gsm_call_not_supported), Toast
                    .LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the SIP service on every resume, which keeps it available for the next placeCall.
        SipHome.startSipService(getActivity());

        if (mLastClickedView != null) {
            mLastClickedView.setEnabled(true);
        }

        updateFreeCallButtonAccess();
    }

    /**
     * Runs only when the auth buttons exist, that is, only when the organization was found;
     * advScrollView is assigned in the same block, so it is non-null here too. The social button's
     * visibility is set twice, and the second setting always wins. Example: SMS passed but social
     * not gives SMS hidden, social visible and ads hidden; only when both pass are the ads shown.
     */
    private void updateFreeCallButtonAccess() {
        if (btnSocialAuth != null && btnSmsAuth != null) {
            if (!SmsAuthActivity.isSmsAuthPassedTrial(getActivity())) {
                btnSocialAuth.setVisibility(View.GONE);
                btnSmsAuth.setVisibility(View.VISIBLE);
            } else {
                btnSmsAuth.setVisibility(View.GONE);
            }

            if (isSocialAuthPassed()) {
                btnSocialAuth.setVisibility(View.GONE);
            } else {
                btnSocialAuth.setVisibility(View.VISIBLE);
            }

            if ((btnSocialAuth.getVisibility() == View.VISIBLE)
                    || (btnSmsAuth.getVisibility() == View.VISIBLE)) {
                advScrollView.setVisibility(View.GONE);
            } else {
                advScrollView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateFavButtonResource() {
        // Only the value 1 counts as favorite; any other value shows the inactive icon.
        if (org.favorite == 1) {
            favButton.setImageResource(R.drawable.favorite_active);
        } else {
            favButton.setImageResource(R.drawable.favorite_nonactive);
        }
    }

    /**
     * Returns silently when there is no service or no call. Otherwise it takes the first call in
     * STATE_IN_CALL, fetches fresh call info by its id and opens the in-call UI with it. Each
     * getCalls() is a separate remote call, and any RemoteException is printed and swallowed.
     */
    public static void sReturnToCallActivity(ISipService service, Context context) {

        try {
            if (service == null || service.getCalls().length == 0) {
                return;
            }

            // Find the first call in a state worth to be displayed
            SipCallSession openedCall = null;
            for (int i = 0; i < service.getCalls().length; i++) {
                if (service.getCalls()[i].getCallState() == SipCallSession.STATE_IN_CALL) {
                    openedCall = service.getCalls()[i];
                    break;
                }
            }

            if (openedCall == null || openedCall.getCallState() == SipCallSession.STATE_DISCONNECTED
                    || openedCall.getCallState() == SipCallSession.STATE_NONE) {
                return;

            }

            try {
                Intent intent = SipService.buildCallUiIntent(context,
                        service.getCallInfo(openedCall.getCallId()));
                context.startActivity(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
