/*
 * Feeds a filterable list of organizations. Each row shows a name, a logo loaded from the API host
 * plus the organization's logo path, and a favorite toggle that writes straight to the database.
 * Two lists are kept: data is what the rows show, and originalList is the full set that filtering
 * searches; setData replaces both and setItem updates both. The filter swaps data for its result,
 * so getCount, getItem and getView follow the current filter. Favorite clicks use
 * DBHelper.getHelper, so the helper must be initialized while the list is in use.
 */
package kz.dorvaro.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import kz.dorvaro.Const;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.ImageResolver;

public class OrganizationAdapter extends ArrayAdapter<Organization> { 
	private static final String LOG_TAG = "phone_booth";
	private Context context;
	public ArrayList<Organization> data = null;
	/**
	 * This unfiltered copy is what performFiltering searches. An empty constraint hands this same
	 * list over to data.
	 */
	private ArrayList<Organization> originalList;
	protected Filter mFilter;
	String host;
	
	public OrganizationAdapter(Context context, ArrayList<Organization> data) {
	    super(context, 0, data);
	    this.context = context;
	    this.data = new ArrayList<Organization>();
	    this.data.addAll(data);
	    originalList = new ArrayList<Organization>();
	    originalList.addAll(data);
	    // The host is read once; a null host becomes the text "null" in logo URLs through
	    // String.valueOf.
	    host = Const.getApiUrl(context);
	}

	@Override
	public int getCount() {
	    return data.size();
	}
	
	@Override
	public Organization getItem(int position) {
	    return data.get(position);
	}
	
	/**
	 * position indexes the filtered data list, and the loop finds the same organization by id in
	 * originalList, because the two indexes differ while a filter is active. If no id matches, the
	 * passed position is reused for originalList.
	 */
	public void setItem(int position, Organization organization){
		data.set(position, organization);
		for (int i = 0; i<originalList.size(); i++){
			if (originalList.get(i).id == organization.id){
		        position = i;
		        break;
			}
		}
		originalList.set(position, organization);
		notifyDataSetChanged();
	}
	
	public void setData(ArrayList<Organization> data){
	    this.data = new ArrayList<Organization>();
	    this.data.addAll(data);
	    originalList = new ArrayList<Organization>();
	    originalList.addAll(data);
	    notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
	    final Organization item = data.get(position);
	    
		OrganizationHolder holder;
	    if(view == null) {
	         LayoutInflater inflater = LayoutInflater.from(context);
			 view = inflater.inflate(R.layout.quick_dialer_list_item, parent, false);
			
			 holder = new OrganizationHolder();
			 holder.tvOrganizationName = (TextView) view.findViewById(R.id.name);
			 holder.tbtnFavorite = (ImageButton) view.findViewById(R.id.tbtn_favorite);
			 // The listener is attached once per inflated row and reads the row index from the
			 // button tag at click time. A recycled row therefore acts on the item it currently
			 // shows.
			 holder.tbtnFavorite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = ((Integer) v.getTag()).intValue();
					Organization organization = data.get(position);
					organization.inverseFavorite();
					
					DBHelper phoneBoothDBHelper = DBHelper.getHelper();
					Dao<Organization, Integer> daoOrganization = phoneBoothDBHelper.getOrganizationDao();
					try{
						// A failed update is only logged, and the in-memory flag and the icon
						// still switch.
						daoOrganization.update(organization);
					}catch(SQLException e){
						Log.e(LOG_TAG, "SQLExeption", e);
					}
					
					data.set(position, organization);
					((ImageView) v).setImageDrawable(context.getResources()
							.getDrawable(organization.isFavorite() ? R.drawable.favorite_active : R.drawable.favorite_nonactive));
				}
			 });
			 holder.imgOrgLogo = (ImageView) view.findViewById(R.id.logo);
				
			view.setTag(holder);
	    } else {
	        holder = (OrganizationHolder)view.getTag();
	    }
	    
	    holder.tvOrganizationName.setText(item.name.toString());
	    StringBuilder urlImage = new StringBuilder(String.valueOf(host)).append(item.getLogo());
	    ImageResolver.resolve(context, urlImage.toString(), 0, new ImageResolver.SimpleOnResolveListener(holder.imgOrgLogo));
	    holder.tbtnFavorite.setImageDrawable(context.getResources()
	    			.getDrawable(item.isFavorite() ? R.drawable.favorite_active : R.drawable.favorite_nonactive));
	    
	    // The tag is refreshed on every bind so the shared click listener finds this row's current
	    // position.
	    holder.tbtnFavorite.setTag(position);
	    
	    return view;
	}
	
	class OrganizationHolder {
		TextView tvOrganizationName;
		ImageButton tbtnFavorite;
		ImageView imgOrgLogo;
	}
	
	@Override
	public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new OrganizationFilter();
        }
        return mFilter;
    }
	
	private class OrganizationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
                

                // if constraint is empty return the original names
                if (filterString != null && filterString.length() > 0) {
                    ArrayList<Organization> filteredItems = new ArrayList<Organization>();

                    int l = originalList.size();
                    Organization organization;
                    for (int i = 0; i < l; i++) {
                        organization = originalList.get(i);
                        // Lowercasing both sides makes the match case-insensitive: "bank" matches
                        // a glued name "Central Bank".
                        if (organization.name.getGluedString().toLowerCase().contains(filterString))
                        {
                            filteredItems.add(organization);
                        }
                    }
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    // An empty constraint returns the full list itself, not a copy, so after
                    // publishing, data and originalList are the same object.
                    synchronized (this) {
                        results.values = originalList;
                        results.count = originalList.size();
                    }
                }
                return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing data is what changes the rows, because getCount, getItem and getView read
            // this field rather than the ArrayAdapter's own storage.
            data = (ArrayList<Organization>) results.values;
            notifyDataSetChanged();
            clear();
            int l = data.size();
            for (int i = 0; i < l; i++)
                add(data.get(i));
            notifyDataSetInvalidated();
        }
    }
}
