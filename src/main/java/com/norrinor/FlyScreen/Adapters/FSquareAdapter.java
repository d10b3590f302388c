/*
 * Renders foursquare venue rows. Each row shows the venue name above a space-joined address line,
 * with a thumbnail slot capped at 50dp wide. The venue id is stored in the row's ViewHolder, which
 * is public so that other code can read it back from the view's tag. The context must be a
 * CustomControlView, because the constructor casts it.
 */
package com.norrinor.FlyScreen.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.foursquare.Venues;

import java.util.List;

public class FSquareAdapter  extends ArrayAdapter<Venues> {
	int resource; 
	CustomControlView context; 
	public FSquareAdapter(Context _context, int _resource, List<Venues> _items) { 
		super(_context, _resource, _items); 
		resource = _resource; 
		context=(CustomControlView)_context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder; 
		if (convertView == null) { 
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
			convertView = vi.inflate(resource, null); 
			holder = new ViewHolder(); 
			holder.rowText = (TextView)convertView.findViewById(R.id.rowText); 
			holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3); 
			holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
			holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
			holder.linearLayoutItem=convertView.findViewById(R.id.LinearLayoutItem01);
			convertView.setTag(holder);
		} else { 
			holder = (ViewHolder)convertView.getTag(); 
		} 
		
		final Venues item = getItem(position);
		
		
		// This compares exact classes, so a Venues subclass is left unbound and the view keeps its
		// recycled contents.
		if(item.getClass() == Venues.class)
		{ 
			Venues venue = item;
			// The holder records the id of the venue currently bound. A recycled row therefore
			// reports its current venue, not its earlier one.
			holder.vid=venue.id;
			
			holder.rowText.setPadding(5, 1, 5, 0);
			holder.rowText.setTextColor(Color.rgb(0, 108, 159));
			
			holder.rowImage.setPadding(5, 5, 0, 0);
			holder.rowImage.setScaleType(ImageView.ScaleType.FIT_START);
			// Converts 50dp to pixels. At density 1.5 this gives 75px, and at 2.0 it gives 100px;
			// the cast truncates any fraction.
			float scale = context.getResources().getDisplayMetrics().density;
			int dpAsPixels = (int) (50*scale);
			holder.rowImage.setMaxWidth(dpAsPixels);
			holder.rowImage.setAdjustViewBounds(true);
			
			holder.rowText3.setPadding(5, 0, 5, 0);
			holder.rowText3.setTextColor(Color.rgb(0, 0, 0));
			
			holder.rowText.setText(venue.name); 
			holder.rowText.setTextColor(Color.rgb(0, 0, 0));
			// The address fields are joined with single spaces. A null field appears as the text
			// "null", because both StringBuilder.append and string concatenation render null that
			// way.
			StringBuilder tmp = new StringBuilder();
			tmp.append(venue.address);
			tmp.append(" "+venue.city);
			tmp.append(" "+venue.state);
			tmp.append(" "+venue.zip);
			
			holder.rowText3.setText(tmp.toString());

		} 
		return convertView; 
	}
	public static class ViewHolder
	{
		View linearLayoutItem;
		TextView rowText; 
		TextView rowText3; 
		ImageView rowImage; 
		ImageView rowImage2; 
		public String vid; 
	}
}
