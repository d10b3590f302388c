/*
 * Builds list rows for a mixed list of items, picking the styling by each item's exact runtime
 * class. IM rows show a placeholder avatar that a background download then replaces, plus the
 * sender, message and age. RSS rows show a headline styled by the Widget stored in the parent
 * list's tag, plus a read-state dot. Weather rows show the day, the high and low temperatures and
 * an icon. Each row's ViewHolder is kept in the view's tag, and CustomItemSelectedListener reads
 * it back to recolour headlines.
 */
package com.norrinor.FlyScreen.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.ImageDownloader;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.Item;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.WeatherItem;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.List;

public class CustomItemAdapter extends ArrayAdapter<Item> {
	int resource; 
	ImageDownloader imageDownlader; 
	public Util util;
	CustomControlView context; 
	
	/**
	 * The cast to List<Item> is unchecked. The context is cast to CustomControlView, so any other
	 * Context throws ClassCastException when the adapter is constructed.
	 */
	public CustomItemAdapter(Context _context, int _resource, List<? extends Item> _items) { 
		super(_context, _resource, (List<Item>) _items); 
		resource = _resource; 
		context=(CustomControlView)_context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder; 
		// A new view is inflated only when no recycled one is offered. Ids missing from the
		// inflated layout leave null holder fields, which is why rowImage2 and linearLayoutItem
		// are null-checked below.
		if (convertView == null) { 
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
			convertView = vi.inflate(resource, null); 
			holder = new ViewHolder(); 
			holder.rowText = (TextView)convertView.findViewById(R.id.rowText); 
			holder.rowText2 = (TextView)convertView.findViewById(R.id.rowText2); 
			holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3); 
			holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
			holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
			holder.linearLayoutItem=convertView.findViewById(R.id.LinearLayoutItem01);
			holder.dotImage=(ImageView)convertView.findViewById(R.id.dotImage);
			convertView.setTag(holder);
		} else { 
			holder = (ViewHolder)convertView.getTag(); 
		} 
		
		final Item item = getItem(position);
		
		// This compares exact classes, not instanceof. A subclass of these item types matches no
		// branch, and the returned view keeps whatever a previous row put in it.
		if( item.getClass() == IMItem.class )
		{
			IMItem imItem = (IMItem) item;

			// The placeholder is set before the download starts, so a recycled row does not keep
			// showing the previous row's avatar. Any exception thrown while starting the download
			// is swallowed, and the placeholder stays.
			holder.rowImage.setImageResource(R.drawable.profile);
			try {
				getImageDownloader().fetchDrawableOnThread(context, imItem.getReplyIcon(), holder.rowImage);
			} catch (Exception e) {
			}
			holder.rowImage.setPadding(5, 5, 0, 0);
			holder.rowImage.setScaleType(ImageView.ScaleType.FIT_START);
			holder.rowImage.setMaxWidth(50);
			holder.rowImage.setAdjustViewBounds(true);
			
			holder.rowText.setText(imItem.getFrom()); 
			holder.rowText2.setText(imItem.getMessage()); 
			holder.rowText3.setText(imItem.getDiffTime());
			
		}
		else if(item.getClass() == RSSItem.class)
		{ 
			holder.rowText.setText(((RSSItem)item).getHeadline());
			holder.rowText.setPadding(10, 10, 10, 10);
			holder.rowText.setTextColor(Color.rgb(0, 0, 0));
			holder.rowText.setTextSize(14);
			
			// The list's tag holds its owning Widget. Without a tag, the headline keeps the black
			// 14sp styling set just above, and no background is applied.
			Widget widget=(Widget)parent.getTag();
			if (widget!=null)
			{
				if(widget.getId()==Widget.WIDGET_ID_BNET)
				{	
					holder.rowText.setBackgroundResource(R.drawable.shape_1);
					holder.rowText.setTextColor(Color.rgb(0, 0, 0));
				}
				else if(widget.getId()==Widget.WIDGET_ID_CNET)
				{	
					holder.rowText.setBackgroundColor(Color.rgb(0, 0, 0));					
					holder.rowText.setBackgroundColor(Color.parseColor("#ededed"));

					if(holder.linearLayoutItem!=null)
					{           holder.linearLayoutItem.setBackgroundColor(Color.parseColor("#ededed"));          
					}
				}
				else if(widget.getId()==Widget.WIDGET_ID_CBS_NEWS)
				{	
					holder.rowText.setBackgroundColor(Color.rgb(0, 0, 0));
					holder.rowText.setBackgroundColor(Color.parseColor("#ededed"));
					
					if(holder.linearLayoutItem!=null)
					{
						holder.linearLayoutItem.setBackgroundColor(Color.parseColor("#ededed"));
					}
				}
				else if(widget.getId()==Widget.WIDGET_ID_TMZ)
				{	
					holder.rowText.setTypeface(holder.rowText.getTypeface(), Typeface.BOLD_ITALIC);
					holder.rowText.setTextSize(16);
					// The TMZ headline is uppercased using the default locale's rules, in addition
					// to the bold-italic 16sp style.
					holder.rowText.setText(((RSSItem)item).getHeadline().toUpperCase());					
					
					holder.rowText.setBackgroundColor(Color.parseColor("#ededed"));
			
					if(holder.linearLayoutItem!=null)
					{
						holder.linearLayoutItem.setBackgroundColor(Color.parseColor("#ededed"));
					}

				}
				else
				{
					holder.rowText.setBackgroundColor(Color.parseColor("#ededed"));
					if(holder.linearLayoutItem!=null)
					{
						holder.linearLayoutItem.setBackgroundColor(Color.parseColor("#ededed"));
					}
				}
			}

			RSSItem rssitem=(RSSItem)item;
			// Putting the constant first means a null read status does not throw. A null status
			// falls through to the read dot, along with any unrecognised value.
			if("unread".equals(rssitem.getReadstatus()) ){
				holder.dotImage.setImageResource(R.drawable.widget_rsswvga_dot_unread);
			}
			else if("shortpreview".equals(rssitem.getReadstatus())){
				holder.dotImage.setImageResource(R.drawable.widget_rsswvga_dot_half);
			}
			else
			{
				holder.dotImage.setImageResource(R.drawable.widget_rsswvga_dot_read);
			}
				
		}
		else if(item.getClass() == WeatherItem.class) 
		{
			WeatherItem wi = (WeatherItem) item; 
			int max = wi.getMaxTemp();
			int min = wi.getMinTemp();
			util = Util.getInstance(context.getApplicationContext());
			// Temperatures arrive in Celsius and are converted only when the user prefers
			// Fahrenheit. For example, 20 gives 20*9=180, then 180/5f=36.0, rounded to 36, plus 32
			// gives 68. For -3, -27/5f=-5.4 rounds to -5, giving 27.
			if(!util.isUseCelsius())
			{
				// Celsius to Fahrenheit, rounded
				max = Math.round(max * 9 / 5f) + 32;
				min = Math.round(min * 9 / 5f) + 32;
			}
			

			holder.rowText.setPadding(10, 5, 5, 5);
			holder.rowText.setTextColor(Color.rgb(255, 255, 255));
			holder.rowText.setText(wi.getDayString());
			
			holder.rowText2.setTextColor(Color.rgb(255, 255, 255));
			holder.rowText2.setText(max + "\u00B0");
			holder.rowText3.setText(min + "\u00B0");
			if( holder.rowImage2 != null )
			{
				// The icon is set only when the layout has a rowImage2 view, so layouts without it
				// still render the text.
				holder.rowImage2.setImageResource(wi.getIconDrawable());
				holder.rowImage2.setPadding(0, 0, 0, 0);
			}
		}

		return convertView; 
	}
	
	static class ViewHolder
	{
		View linearLayoutItem;
		TextView rowText; 
		TextView rowText2; 
		TextView rowText3; 
		ImageView rowImage; 
		ImageView rowImage2; 
		ImageView dotImage; 
	}
	
	/**
	 * Creates one downloader lazily, on the first IM row, and reuses it for every later row of
	 * this adapter.
	 */
	private ImageDownloader getImageDownloader()
	{
		if( imageDownlader == null )
		{
			imageDownlader = new ImageDownloader(context);
		}
		return imageDownlader;
	}
	
	

}
