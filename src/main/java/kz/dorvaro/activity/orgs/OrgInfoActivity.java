/*
 * Shows one organization's details by hosting an OrgInfoFragment that gets the org id from the
 * launching intent. It tells the caller whether that data changed. The caller's list coordinates
 * (position, child position and key) are kept from the intent. Once onDataChanged has set the
 * flag, they are returned with RESULT_OK when the user leaves by Back or Up. The database helper
 * is opened in onStart and released in onStop.
 */
package kz.dorvaro.activity.orgs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.interfaces.DataChangedInterface;
import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.OrgInfoFragment;

public class OrgInfoActivity extends FragmentActivity implements DataChangedInterface {
	
	private int mPosition;
	private int mChildPosition;
	private String mPositionKey;
	boolean dataChanged;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orgs_info_fragment_activity);
        Bundle args = new Bundle();
        // A value of -1 marks a missing id, and the activity then finishes instead of adding a
        // fragment with no organization.
        long orgId = getIntent().getLongExtra("ORG_INFO_ORG_ID", -1);
        if(orgId == -1){
        	finish();
        }else{
            args.putLong("ORG_INFO_ORG_ID", orgId);
            
            mPosition = getIntent().getIntExtra("ORG_INFO_ORG_POSITION", -1);
            mChildPosition = getIntent().getIntExtra("ORG_INFO_ORG_CHILD_POSITION", -1);
            mPositionKey = getIntent().getStringExtra("ORG_INFO_ORG_POSITION_KEY");
            OrgInfoFragment fragment = new OrgInfoFragment();
            fragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, OrgInfoFragment.class.getSimpleName())
            		   .commitAllowingStateLoss();
            
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
	
	@Override
	protected void onStart() {
		// This runs before super.onStart, which starts the fragments, so they find the helper
		// already initialized.
		DBHelper.init(getApplicationContext());
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		DBHelper.release();
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            Log.i("back", "pressed");
	            // Up goes through onBackPressed so that it returns the same result as the Back
	            // key.
	            onBackPressed();
	            return true;
	        default:
		        Log.e("not back", "pressed");
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {
		if (dataChanged){
			// The launching intent is reused, so its original extras, including the org id, travel
			// back together with the ones added here.
			Intent intent = getIntent();
			intent.putExtra("ORG_INFO_ORG_POSITION", mPosition);
			intent.putExtra("ORG_INFO_ORG_POSITION_KEY", mPositionKey);
			intent.putExtra("ORG_INFO_ORG_CHILD_POSITION", mChildPosition);
			intent.putExtra("dataChanged", true);

			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onDataChanged(boolean isChanged) {
		dataChanged = isChanged;
	}
}
