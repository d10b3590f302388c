/*
 * Renders foursquare check-in rows. Each row shows the display text and a profile image that is
 * downloaded over a placeholder. It also shows how long ago the check-in was made, taken from its
 * created timestamp. The timestamp is parsed with a fixed US-locale pattern, and getDiffTime turns
 * the gap from now into a minutes, hours or days label. If parsing fails, the age is left blank.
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
import com.norrinor.FlyScreen.ImageDownloader;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.foursquare.Checkins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FSquareCheckinAdapter  extends ArrayAdapter<Checkins> {
	int resource; 
	ImageDownloader imageDownlader; 
	CustomControlView context; 
	public FSquareCheckinAdapter(Context _context, int _resource, List<Checkins> _items) { 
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
		
		final Checkins item = getItem(position);	
		
		if(item.getClass() == Checkins.class)
		{ 
			Checkins checkins = item;
			
			holder.rowText.setPadding(5, 1, 5, 0);
			holder.rowText.setTextColor(Color.rgb(0, 108, 159));
			
			// The placeholder is set before the download starts, so a recycled row does not keep
			// the previous user's photo. Exceptions thrown while starting the download are
			// swallowed.
			holder.rowImage.setImageResource(R.drawable.profile);
			try {
				getImageDownloader().fetchDrawableOnThread(context, checkins.photo, holder.rowImage);
			} catch (Exception e) {
				
			}
			holder.rowImage.setPadding(5, 5, 0, 0);
			holder.rowImage.setScaleType(ImageView.ScaleType.FIT_START);
			float scale = context.getResources().getDisplayMetrics().density;
			int dpAsPixels = (int) (50*scale);
			holder.rowImage.setMaxWidth(dpAsPixels);
			holder.rowImage.setAdjustViewBounds(true);
			
			holder.rowText3.setPadding(5, 0, 5, 0);
			
			holder.rowText.setText(checkins.display); 
			holder.rowText.setTextColor(Color.rgb(0, 0, 0));				    
			
			String strdate=checkins.created;
			
			// Locale.US makes the weekday and month abbreviations parse the same way on any device
			// locale. The pattern expects a short weekday, a two-digit day, a short month, a
			// two-digit year, 24-hour time and a numeric zone offset.
			SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yy HH:mm:ss Z", Locale.US);
			
			Date date = null;
			try {
				date = formatter.parse(strdate);
			} catch (ParseException e) {
			
				e.printStackTrace();
			}
			// A parse failure leaves date null, so the age text is cleared. Otherwise a recycled
			// row would keep its previous age.
			if( date != null )
			{
				 holder.rowText3.setText(getDiffTime(date));
			}
			else
			{
				 holder.rowText3.setText("");
			}
		} 
		return convertView; 
	}
	static class ViewHolder
	{
		View linearLayoutItem;
		TextView rowText; 
		TextView rowText3; 
		ImageView rowImage; 
		ImageView rowImage2; 
	}
	
	/**
	 * Creates one downloader lazily, on the first row, and shares it across all later rows.
	 */
	private ImageDownloader getImageDownloader()
	{
		if( imageDownlader == null )
		{
			imageDownlader = new ImageDownloader(context);
		}
		return imageDownlader;
	}
	/**
	 * Each division truncates toward zero. For example, 59 minutes 59 seconds gives "59 m ago", 90
	 * minutes gives "1 h ago", and 47 hours gives "1 d ago". A future timestamp makes the
	 * difference negative, so it lands in the minutes branch as a negative count.
	 */
	public String getDiffTime(Date message)
	{
		Date currentDate = new Date();
		long time = currentDate.getTime() - message.getTime();
		
		if( time / 1000 / 60 < 60 )
			return time / 1000 / 60 + " m ago";
		else if( time / 1000 / 60 / 60 < 24 )
			return time / 1000 / 60 / 60  + " h ago";
		else
			return time / 1000 / 60 / 60 / 24 + " d ago";
	}
}
