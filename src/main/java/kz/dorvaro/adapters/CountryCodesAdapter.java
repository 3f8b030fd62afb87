/*
 * Backs a country-code picker list whose entries are single "#"-separated strings. getView splits
 * each entry into dial code, country name and flag resource name, and reuses row views through a
 * holder. getCountryPosition searches the same strings by name, so a stored choice can be mapped
 * back to a row index.
 */
package kz.dorvaro.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kz.dorvaro.pb.R;

public class CountryCodesAdapter extends ArrayAdapter<String> { 
	private Context context;
	public String[] data = null;
	/**
	 * Loaded once and shown for entries that have no flag name, or a flag name that matches no
	 * drawable.
	 */
	private Drawable mBlankFlag;

	public CountryCodesAdapter(Context context, String[] data) {
	    super(context, 0, data);
	    this.context = context;
	    this.data = data;
	    mBlankFlag = context.getResources().getDrawable(R.drawable.blank_flag);
	}
	
	/**
	 * Returns the first entry whose country name is countryName, in any case (the picker passes the
	 * stored name, "kazakhstan" by default), or -1.
	 */
	public int getCountryPosition(String countryName){
		int position = -1;
		for (int i = 0; i < data.length; i++){
			// A plain split drops trailing empty fields, but index 1 still exists as long as the
			// name is not empty. The search stops at the first match.
			if (data[i].split("#")[1].equalsIgnoreCase(countryName)){
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public int getCount() {
	    return data.length;
	}
	
	@Override
	public String getItem(int position) {
	    return data[position];
	}
	
	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
	    String item = data[position];
	    
		CountryCodeHolder holder;
	    if(view == null) {
	        LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.country_code_list_item, parent, false);
			
			holder = new CountryCodeHolder();
			holder.tvCode = (TextView) view.findViewById(R.id.tv_code);
			holder.tvCountryName = (TextView) view.findViewById(R.id.tv_country_name);
			holder.imgCountryFlag = (ImageView) view.findViewById(R.id.img_country_flag);
			
			view.setTag(holder);
	    } else {
	        holder = (CountryCodeHolder)view.getTag();
	    }
	    
	    // Item format: code#country name#flag drawable name (flag may be empty)
	    String[] values = item.split("#", -1);
	    // The -1 limit on the split above keeps a trailing empty flag field. "7#Kazakhstan#" gives
	    // three values and renders "(+7)" with the blank flag; the default split would leave two
	    // values and values[2] would throw.
	    holder.tvCode.setText(String.format("(+%s)", values[0]));
	    holder.tvCountryName.setText(values[1]);
	    
	    if(TextUtils.isEmpty(values[2])){
	    	holder.imgCountryFlag.setImageDrawable(mBlankFlag);
	    }else{
	    	try{
	    		// getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
	    		// NotFoundException, which falls back to the blank flag.
	    		Drawable drawable = context.getResources().getDrawable(context.getResources().getIdentifier(values[2], "drawable", context.getPackageName()));
	    		if(drawable !=null){
	    			holder.imgCountryFlag.setImageDrawable(drawable);
	    		}
	    	}catch (Resources.NotFoundException e){
	    		holder.imgCountryFlag.setImageDrawable(mBlankFlag);
	    	}
	    }
	    
	    return view;
	}
	
	class CountryCodeHolder {
		TextView tvCode;
		TextView tvCountryName;
		ImageView imgCountryFlag;
	}
}
