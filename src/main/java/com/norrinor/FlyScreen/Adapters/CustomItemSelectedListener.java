/*
 * Recolours the visible rows of a list when one row is selected, keyed on the Widget stored in the
 * list's tag. For an RSSWidget, every visible row gets a light grey background and a normal
 * headline colour, and the selected row gets a selected background and a contrasting colour. For
 * an IMWidget whose title contains "Twitter", backgrounds are loaded from PNG files in the app's
 * files directory. Rows must come from CustomItemAdapter, because its ViewHolder is read from each
 * child's tag. A missing tag or any other widget type changes nothing.
 */
package com.norrinor.FlyScreen.Adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.RSSWidget;
import com.norrinor.FlyScreen.protocol.Widget;

public class CustomItemSelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
			long id) {
		Widget widget = (Widget) parent.getTag();
		// This compares exact classes, so subclasses of RSSWidget are ignored here.
		if((widget!=null)&&(widget.getClass() == RSSWidget.class) ){			
			switch(widget.getId())
			{
				// Almost every listed feed uses black normal text and white selected text. CBS
				// News inverts this. Any id not listed falls to the default, which uses black for
				// both, so its selected row differs only by background.
				case Widget.WIDGET_ID_YAHOO:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_ENGADGET:
				case Widget.WIDGET_ID_ENGADGET_MOBILE:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_BBC:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_CNN:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_TECHCRUNCH:
				case Widget.WIDGET_ID_TECHCRUNCH_EU:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_CBS_NEWS:
					setImages(parent,widget,selectedView,Color.rgb(255,255,255),Color.rgb(0,0,0));
					break;
				case Widget.WIDGET_ID_BBC_SPORTS:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_MTV_G:
				case Widget.WIDGET_ID_MTV:					
				   setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
				break;
				case Widget.WIDGET_ID_CNET:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_BNET:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_TMZ:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_POPEATER:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_ASYLUM:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_AOL:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_CBS2LANEWS:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_WBZ_BOSTON:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_WCCO:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_KTVT:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_WBBM:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_GIGAOM:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case Widget.WIDGET_ID_GDGT:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;

				default:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(0,0,0));
					break;
			}
				
		}
		else if((widget!=null)&&(widget.getClass() == IMWidget.class) )
		{
		   IMWidget imwidget = (IMWidget) widget;
		   // Background images are looked up as plain files under the app's private files
		   // directory.
		   String filesPath =parent.getContext().getFilesDir().getAbsolutePath();
		   
		   if(imwidget.getTitle().contains("Twitter")){
		        //Draw background
			   for(int z = 0; z < parent.getChildCount(); z++){
				   View v = parent.getChildAt(z);
				   Drawable bg = Drawable.createFromPath(filesPath+"/"+Widget.WIDGET_ID_TWITTER+"_item.png");
				   v.setBackgroundDrawable(bg);
			   }
			   Drawable bgActive = Drawable.createFromPath(filesPath+"/"+Widget.WIDGET_ID_TWITTER+"_item_selected.png");
			   selectedView.setBackgroundDrawable(bgActive); 
		   }
		}

			
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
		
	}
	
	/**
	 * Looks for an optional per-widget image named "<widgetId>_item_selected.png" in the files
	 * directory; for example, widget id 7 reads "7_item_selected.png". Every child and the
	 * selected view must carry a CustomItemAdapter.ViewHolder tag, or the cast or the rowText
	 * access fails.
	 */
	private void setImages(ViewGroup adapterView,Widget widget,View selectedView, int normalColor, int selectedColor){
		   
		   String filesPath =adapterView.getContext().getFilesDir().getAbsolutePath();		 
		   
		   Drawable bgActive = Drawable.createFromPath(filesPath+"/"+widget.getId()+"_item_selected.png");
			   
		   //Draw background
		   for(int z = 0; z < adapterView.getChildCount(); z++){
			  View v = adapterView.getChildAt(z);	  
			  // The grey background and normalColor are applied to every visible row first, which
			  // clears the highlight from the previously selected row before the new one is
			  // marked.
			  v.setBackgroundColor(Color.rgb(245,245,245));

			  CustomItemAdapter.ViewHolder v_holder = (CustomItemAdapter.ViewHolder)v.getTag();
			  v_holder.rowText.setTextColor(normalColor);
		   }		  
   
		   // If the file is absent or cannot be decoded, the bundled selected drawable is used
		   // instead. In both branches the selected row's text gets selectedColor, overriding the
		   // normalColor set in the loop.
		   if(bgActive==null)
		   {
				selectedView.setBackgroundResource(R.drawable.widget_rss_item_selected); 
				CustomItemAdapter.ViewHolder sv_holder = (CustomItemAdapter.ViewHolder)selectedView.getTag();
				sv_holder.rowText.setTextColor(selectedColor); 
		   }
			  else 
			  {
				  selectedView.setBackgroundDrawable(bgActive); 
				  CustomItemAdapter.ViewHolder sv_holder = (CustomItemAdapter.ViewHolder)selectedView.getTag();
				  sv_holder.rowText.setTextColor(selectedColor); 
			  }
		   		  
	}

}
