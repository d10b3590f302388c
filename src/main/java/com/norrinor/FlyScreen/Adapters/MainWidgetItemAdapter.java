/*
 * Turns a mixed list of feed items into list rows. getView picks a layout and fill steps by the
 * exact runtime class of each item: two kinds of IMItem (tweet-style when the username contains
 * "Twitter @", Facebook-style otherwise), RSS, weather, SMS, missed-call, trend and Gmail. Remote
 * pictures load through one lazily created ImageDownloader tied to the CustomControlView context,
 * while SMS contact photos are read straight from the contacts provider. Every matched item gets a
 * newly inflated row, and a null item yields a row from the adapter's resource layout with its
 * text and image views hidden.
 */
package com.norrinor.FlyScreen.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.GmailItem;
import com.norrinor.FlyScreen.ImageDownloader;
import com.norrinor.FlyScreen.MissedCallItem;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.SMSItem;
import com.norrinor.FlyScreen.Trend;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.Item;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.WeatherItem;

import java.util.List;

public class MainWidgetItemAdapter extends ArrayAdapter<Item>{
	public Util util;
	int resource ;
	CustomControlView context;
	ImageDownloader imageDownlader;
	
	/**
	 * The context must be a CustomControlView, because it is cast here; any other Context fails
	 * with a ClassCastException at construction. That cast context is later used for inflating,
	 * resources, the contacts provider and the image downloader.
	 */
	public MainWidgetItemAdapter(Context _context,int _resource, List<? extends Item> _items) {
		super(_context, _resource, (List<Item>) _items);
		this.resource = _resource;
		context = (CustomControlView) _context;
		
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li;
		ViewHolder holder;
		
		// Each branch below tests the exact class with getClass() ==, so a subclass of a listed
		// type matches none and the method returns convertView as passed in, possibly null. Every
		// matched branch inflates a new row and ignores convertView.
		final Item item = getItem(position);

		if (item != null)
		{
			if (item.getClass() == IMItem.class)
			{
				final IMItem imitem = (IMItem) item;

				// IMItems whose username contains "Twitter @" get the tweet layout. Every other
				// IMItem is drawn with the Facebook-style header layout in the else branch.
				if (imitem.getUsername().contains("Twitter @")){
					
					String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater vi;
					vi = (LayoutInflater)getContext().getSystemService(inflater);
					convertView = vi.inflate(R.layout.item_tw, null);
					  
					holder = new ViewHolder();
					holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
					holder.rowText2 = (TextView)convertView.findViewById(R.id.rowText2);
					holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);      
					holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
					holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
					holder.linearLayoutItem = (View)convertView.findViewById(R.id.LinearLayoutItem01);
					holder.dotImage = (ImageView)convertView.findViewById(R.id.dotImage);
					convertView.setTag(holder);
		            
					holder.rowText.setPadding(5, 1, 5, 0);
					
					// The profile drawable stays as a placeholder until the downloader fills the
					// image. Any exception from the fetch is swallowed, and the placeholder
					// remains.
					holder.rowImage.setImageResource(R.drawable.profile);
					try{
						getImageDownloader().fetchDrawableOnThread(context, imitem.getReplyIcon(), holder.rowImage);
					}
					catch(Exception ex){						
					}
					holder.rowImage.setPadding(5, 5, 0, 0);		    
					holder.rowImage.setScaleType(ScaleType.FIT_START);
					
					
					final float scale = context.getResources().getDisplayMetrics().density;
					// The 50 is in density-independent units: on a screen with density 1.5 the
					// icon is capped at 75 pixels wide. Adjusting view bounds keeps its aspect
					// ratio within that cap.
					int pixels = (int) (50 * scale);
					holder.rowImage.setMaxWidth(pixels);
					holder.rowImage.setAdjustViewBounds(true);
										
					holder.rowText2.setPadding(5, 0, 5, 0);
					holder.rowText3.setPadding(5, 0, 5, 0);
					
					// This is the number of leading characters cut from the username before it is
					// searched for in the message. With limit 8, the username "Twitter @bob"
					// becomes "@bob".
					int substringCharlimit = 8;
					if (imitem.getUsername().length() < 9)
					{
						substringCharlimit = 0;
					}
					// A message starting with "d " has those two characters dropped, so "d hi"
					// shows as "hi". In this case the sender name is also drawn in white.
					if (imitem.getMessage().toString().startsWith("d ")){
						holder.rowText.setText(imitem.getFrom());
						holder.rowText.setTextColor(Color.rgb(255, 255, 255));
						holder.rowText2.setText(imitem.getMessage().substring(2));
						holder.rowText3.setText(imitem.getDiffTime());
					}else{
						 if (imitem.getMessage().toString().contains(imitem.getUsername().substring(substringCharlimit)))
						 {
							holder.rowText.setText(imitem.getFrom());
							holder.rowText2.setText(imitem.getMessage());
							holder.rowText3.setText(imitem.getDiffTime());							
						 }else{

							holder.rowText.setText(imitem.getFrom());					
							holder.rowText2.setText(imitem.getMessage());
							holder.rowText3.setText(imitem.getDiffTime());
						 }
					}

				}else
				{				
					
					
					li = (LayoutInflater) context
	                   				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = li.inflate(R.layout.facebook_item_header, null);
					FacebookViewHolder vholder = new FacebookViewHolder();
					vholder.rowText =(TextView)convertView.findViewById(R.id.rowText);
					vholder.rowText2 =(TextView)convertView.findViewById(R.id.rowText2);
					vholder.rowText3 =(TextView)convertView.findViewById(R.id.rowText3);   
					vholder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
					vholder.commentIndicator = (TextView)convertView.findViewById(R.id.TextViewCommentIndicator);
					vholder.loveIndicator = (TextView)convertView.findViewById(R.id.TextViewLoveIndicator);
					
					vholder.bubble = (ImageView)convertView.findViewById(R.id.bubble);


					convertView.setTag(vholder);

					final IMItem imItem = (IMItem) item;
					// The fbplace drawable is the placeholder. A non-empty reply URL template is
					// turned into a graph picture URL, while an empty one falls back to the item's
					// reply icon.
					vholder.rowImage.setImageResource(R.drawable.fbplace);
					try{						
						String replyUrl = imItem.getReplyUrlTemplate();

						if (replyUrl.length() > 0)
						{
							// The user id sits between the last '/' and the last '_' of the reply URL
							replyUrl = replyUrl.substring(0, replyUrl.length() - 2);
							// Worked example: the template "a/b/123_456xy" first loses its last
							// two characters, giving "a/b/123_456". The last '/' is at index 3 and
							// the last '_' at 7, so userId is "/123", leading slash included. If
							// no '_' comes after that slash, substring throws, the empty catch
							// swallows it, and the placeholder stays.
							int userIdIndex = replyUrl.lastIndexOf('/');
							String userId = replyUrl.substring(userIdIndex, replyUrl.lastIndexOf('_'));
							
							this.getImageDownloader().fetchDrawableOnThread(context, "http://graph.facebook.com/" + userId+"/picture?type=square", vholder.rowImage);
						}
						else
						{
							this.getImageDownloader().fetchDrawableOnThread(context, imItem.getReplyIcon(), vholder.rowImage);
						}
					}
					catch(Exception ex){	
					   
					}
					vholder.rowText.setText(imItem.getFrom());
					vholder.rowText2.setText(imItem.getMessage());
					vholder.rowText3.setText(imItem.getDiffTime());
					vholder.bubble.setVisibility(View.VISIBLE);
					

					if (imItem.isUserLikes())
					{						
						vholder.loveIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.likes_icon, 0, 0, 0);
						
					}
					else
					{
						vholder.loveIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.likes_icon, 0, 0, 0);
					}
					
					// The row is handed to the item only after every field above is filled, so the
					// item receives the finished view.
					imItem.setExtraInfo(convertView);
				}
				
			}
			else if (item.getClass() == RSSItem.class)
			{
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);
				convertView = vi.inflate(resource, null);
				  
				holder = new ViewHolder();
				holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
				// In the adapter's resource layout, the second text is the widgetText view. The
				// extra info is cast to String outside the try block, so a non-String value throws
				// ClassCastException here.
				holder.rowText2 = (TextView)convertView.findViewById(R.id.widgetText);
				holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);      
				holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
				holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
				holder.linearLayoutItem = (View)convertView.findViewById(R.id.LinearLayoutItem01);
				holder.dotImage = (ImageView)convertView.findViewById(R.id.dotImage);
				convertView.setTag(holder);
						
				holder.rowText2.setVisibility(View.VISIBLE);
				holder.rowText2.setText((String)((RSSItem)item).getExtraInfo());
				
				holder.rowText.setText(((RSSItem)item).getHeadline());
				holder.rowText.setPadding(10,10,10,10);
				holder.rowText.setTextColor(Color.WHITE);				
				holder.rowText.setTextSize(14);
				
				try{
						
					// If the image view has a drawing-cache bitmap, that bitmap is recycled before
					// a new image is fetched into the view.
					if (holder.rowImage.getDrawingCache() != null)
					{
						holder.rowImage.getDrawingCache().recycle();
					}
					
					getImageDownloader().fetchDrawableOnThread(context, ((RSSItem)item).iconUrl, holder.rowImage);
					// These sizes are raw pixels with no density scaling, unlike the 50-unit cap
					// in the tweet, SMS and missed-call rows. Any failure in this block only
					// prints a stack trace.
					holder.rowImage.getLayoutParams().width = 50;
					holder.rowImage.getLayoutParams().height = 40;
					holder.rowImage.setPadding(10,0,10,0);
					holder.rowImage.setScaleType(ScaleType.FIT_CENTER);
				}
				catch(Exception ex){					
					ex.printStackTrace();
				}
			}			
			else if (item.getClass() == WeatherItem.class){
				// The weather row's views are filled directly, and no tag is set on this row. The
				// first line shows the string from getNightWeatherIcon, the next two show the
				// night and day descriptions, and the big icon comes from a drawable resource id.
				final WeatherItem witem = (WeatherItem) item;
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);
				convertView = vi.inflate(R.layout.item_we_header, null);
				  
				holder = new ViewHolder();
				holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
				holder.rowText2 = (TextView)convertView.findViewById(R.id.rowText2);
				holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);      
				holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
						
				holder.rowText.setPadding(10,5,5,5);
				holder.rowText.setTextColor(Color.WHITE);		
				holder.rowText.setText(witem.getNightWeatherIcon());
				holder.rowText2.setPadding(10,0,0,0);
				holder.rowText2.setTextColor(Color.WHITE);		
				holder.rowText2.setText(witem.getBriefDescNight());
				holder.rowText3.setTextColor(Color.WHITE);		
				holder.rowText3.setText(witem.getBriefDescDay());

				holder.rowImage.setImageResource(witem.getBigIconDrawable());
			}else if (item.getClass() == SMSItem.class){
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);
				convertView = vi.inflate(R.layout.item_sms, null);
				SMSItem smsitem = (SMSItem) item;
				holder = new ViewHolder();
				holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
				holder.rowText2 = (TextView)convertView.findViewById(R.id.rowText2);
				holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);      
				holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
				holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
				holder.linearLayoutItem = (View)convertView.findViewById(R.id.LinearLayoutItem01);
				holder.dotImage = (ImageView)convertView.findViewById(R.id.dotImage);
				convertView.setTag(holder);
				holder.rowText.setPadding(5, 0, 5, 0);
				
				// A non-null photo value is used as the _ID of a contacts Data row, and the PHOTO
				// blob from that row is decoded into the image. A null value shows the sms
				// drawable instead.
				if (smsitem.getPhoto() != null)
				{
					Cursor picCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data._ID+"=?",new String[] { smsitem.getPhoto() }, null);
					
					/*only the first row is used*/
					if (picCursor != null) {
					    // When the query returns no row, the image keeps whatever source the
					    // layout gives it; the cursor is closed in either case.
					    if (picCursor.moveToFirst()) {
					        byte[] imageBytes = picCursor.getBlob(picCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
					        
					        Bitmap picBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					          holder.rowImage.setImageBitmap(picBitmap);
					    }
					    picCursor.close();
					}
				}
				else
				{
					holder.rowImage.setImageResource(R.drawable.sms);
				}
				holder.rowImage.setPadding(5, 5, 0, 0);		    
				holder.rowImage.setScaleType(ScaleType.FIT_START);
				
				final float scale = context.getResources().getDisplayMetrics().density;
				int pixels = (int) (50 * scale);
				holder.rowImage.setMaxWidth(pixels);
				holder.rowImage.setAdjustViewBounds(true);
									
				holder.rowText2.setPadding(5, 0, 5, 0);
				holder.rowText3.setPadding(5, 0, 5, 0);
				
				// An empty person name falls back to the phone number. Because "".equals is called
				// on the literal, a null name takes the else branch without throwing.
				if ("".equals(smsitem.getPerson()))
				{
					holder.rowText.setText(smsitem.getPhone());
				}
				else
				{
					holder.rowText.setText(smsitem.getPerson());	
				}				
				holder.rowText2.setText(smsitem.getMessage());
												
				holder.rowText3.setText(smsitem.getDate());
	
			}else if (item.getClass() == MissedCallItem.class){
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);
				// Missed calls reuse the SMS layout. The second line gets the fixed text "Missed
				// call", and the third gets the call time.
				convertView = vi.inflate(R.layout.item_sms, null);
				MissedCallItem callitem = (MissedCallItem) item;
				holder = new ViewHolder();
				holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
				holder.rowText2 = (TextView)convertView.findViewById(R.id.rowText2);
				holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);      
				holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
				holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
				holder.linearLayoutItem = (View)convertView.findViewById(R.id.LinearLayoutItem01);
				holder.dotImage = (ImageView)convertView.findViewById(R.id.dotImage);
				convertView.setTag(holder);
				holder.rowText.setPadding(5, 1, 5, 0);
				
				holder.rowImage.setImageResource(R.drawable.missed_call);

				holder.rowImage.setPadding(5, 5, 0, 0);		    
				holder.rowImage.setScaleType(ScaleType.FIT_START);
				
				final float scale = context.getResources().getDisplayMetrics().density;
				int pixels = (int) (50 * scale);
				holder.rowImage.setMaxWidth(pixels);
				holder.rowImage.setAdjustViewBounds(true);
									
				holder.rowText2.setPadding(5, 0, 5, 0);
				holder.rowText3.setPadding(5, 0, 5, 0);
				
				// As with SMS, an empty person name shows the raw number instead.
				if ("".equals(callitem.getPerson()))
				{
					holder.rowText.setText(callitem.getNumber());
				}
				else
				{
					holder.rowText.setText(callitem.getPerson());	
				}				
				holder.rowText3.setText(callitem.getTime());
												
				holder.rowText2.setText("Missed call");
	
			
			} 
			else if (item.getClass() == Trend.class)
			{
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);
				convertView = vi.inflate(resource, null);
				  
				holder = new ViewHolder();
				holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
				holder.rowText2 = (TextView)convertView.findViewById(R.id.widgetText);
				holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);      
				holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
				holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
				holder.linearLayoutItem = (View)convertView.findViewById(R.id.LinearLayoutItem01);
				holder.dotImage = (ImageView)convertView.findViewById(R.id.dotImage);
				convertView.setTag(holder);
						
				// A trend row hides the image and the first text, and shows only the headline in
				// the widgetText view with the same padding, colour and size as the RSS headline.
				holder.rowImage.setVisibility(ImageView.GONE);
				holder.rowText2.setVisibility(View.VISIBLE);
				holder.rowText.setVisibility(View.GONE);
				
				holder.rowText2.setText(((Trend)item).getHeadline());
				holder.rowText2.setPadding(10,10,10,10);
				holder.rowText2.setTextColor(Color.WHITE);				
				holder.rowText2.setTextSize(14);				
			}
			else if (item.getClass() == GmailItem.class)
			{
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(inflater);
				convertView = vi.inflate(resource, null);
				  
				holder = new ViewHolder();
				// The Gmail row fills its views directly without storing the holder as a tag. The
				// sender name goes in widgetText, the title in rowText, and the fixed gmail
				// drawable is sized at 50 by 40 pixels.
				holder.rowText2 = (TextView)convertView.findViewById(R.id.widgetText);
				holder.rowText2.setText(((GmailItem)item).getSenderName());
				holder.rowText2.setVisibility(View.VISIBLE);				
				holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
				holder.rowText.setPadding(10,20,10,10);
				holder.rowText.setTextColor(Color.WHITE);				
				holder.rowText.setTextSize(14);
				holder.rowText.setVisibility(View.VISIBLE);
				holder.rowText.setText(((GmailItem)item).getTitle());
		        
				holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
				holder.rowImage.getLayoutParams().width = 50;
				holder.rowImage.getLayoutParams().height = 40;
				holder.rowImage.setPadding(10,0,10,0);

				holder.rowImage.setScaleType(ScaleType.FIT_CENTER);
				holder.rowImage.setImageResource(R.drawable.gmail);
			}
		}
		else
		{
			// No item: show an empty row with every field hidden
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(inflater);
			convertView = vi.inflate(resource, null);
			
			// The same resource layout as the RSS and trend rows is used, so rowText2 again maps
			// to widgetText before all five views are hidden.
			holder = new ViewHolder();
			holder.rowText = (TextView)convertView.findViewById(R.id.rowText);
			holder.rowText2 = (TextView)convertView.findViewById(R.id.widgetText);
			holder.rowText3 = (TextView)convertView.findViewById(R.id.rowText3);
			holder.rowImage = (ImageView)convertView.findViewById(R.id.rowImage);
			holder.rowImage2 = (ImageView)convertView.findViewById(R.id.rowImage2);
			
			holder.rowText.setVisibility(View.GONE);
			holder.rowText2.setVisibility(View.GONE);
			holder.rowText3.setVisibility(View.GONE);
			holder.rowImage.setVisibility(View.GONE);
			holder.rowImage2.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the row views found by id. rowText2 maps to widgetText in the adapter's resource
	 * layout and to rowText2 in the tweet, SMS and weather layouts.
	 */
	static class ViewHolder {    	
        TextView rowText; 
        TextView rowText2;  
        TextView rowText3;
        ImageView rowImage;
        ImageView rowImage2;
        ImageView dotImage;
        View linearLayoutItem;        
    }
	
	/**
	 * This holder is for the Facebook-style header layout, which adds comment and like indicators
	 * and a bubble image to the three texts and the picture.
	 */
	static class FacebookViewHolder {
		TextView rowText; 
		TextView rowText2;
		TextView rowText3;
		TextView commentIndicator;
		TextView loveIndicator;
        ImageView rowImage;
        ImageView bubble;
 
    }
	
	/**
	 * The downloader is created on first use with the CustomControlView context, and that instance
	 * is reused for every later row of this adapter, so all image fetches share it.
	 */
	private ImageDownloader getImageDownloader()
	{
		if (this.imageDownlader == null)
		{
			this.imageDownlader = new ImageDownloader(context);
		}
		return this.imageDownlader;
	}

	
}
