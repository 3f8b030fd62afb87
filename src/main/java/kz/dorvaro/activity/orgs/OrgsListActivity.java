/*
 * Lists the organizations of one category by hosting an OrgsListFragment. The fragment gets the
 * category id from the launching intent under the same key. Without that extra the activity closes
 * at once. The database helper is opened in onStart and released in onStop, around the visible
 * lifetime.
 */
package kz.dorvaro.activity.orgs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import kz.dorvaro.db.DBHelper;
import kz.dorvaro.pb.R;
import kz.dorvaro.phonebooth.fragments.OrgsListFragment;

public class OrgsListActivity extends FragmentActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.orgs_list_fragment_activity);
        
        Bundle args = new Bundle();
        // -1 is the default when the extra is absent, and such a launch simply finishes.
        long orgCategoryId = getIntent().getLongExtra("OrgCategoryIdKey", -1);
        if(orgCategoryId == -1){
        	finish();
        }else{
            args.putLong("OrgCategoryIdKey", orgCategoryId);
            
            OrgsListFragment fragment = new OrgsListFragment();
            fragment.setArguments(args);
            
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, OrgsListFragment.class.getSimpleName())
            		   .commitAllowingStateLoss();
            
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Up closes the activity directly, with no result set for the caller.
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onStart() {
		// This is called before super.onStart so that fragments started there see an initialized
		// helper.
		DBHelper.init(getApplicationContext());
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		DBHelper.release();
		super.onStop();
	}
}
