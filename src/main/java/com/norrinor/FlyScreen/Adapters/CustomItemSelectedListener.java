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
		if((widget!=null)&&(widget.getClass() == RSSWidget.class) ){			
			switch(widget.getId())
			{
				case 44515:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 55584:
				case 2043759:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 55586:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 55606:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 56583:
				case 2043761:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 56587:
					setImages(parent,widget,selectedView,Color.rgb(255,255,255),Color.rgb(0,0,0));
					break;
				case 56591:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 56611:
				case 56613:					
				   setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
				break;
				case 56645:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 1903163:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043755:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043757:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043758:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043760:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043762:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043763:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043764:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043765:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043766:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043770:
					setImages(parent,widget,selectedView,Color.rgb(0,0,0),Color.rgb(255,255,255));
					break;
				case 2043771:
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
		   String filesPath =parent.getContext().getFilesDir().getAbsolutePath();
		   
		   if(imwidget.getTitle().contains("Twitter")){
		        //Draw background
			   for(int z = 0; z < parent.getChildCount(); z++){
				   View v = parent.getChildAt(z);
				   Drawable bg = Drawable.createFromPath(filesPath+"/"+44516+"_item.png");
				   v.setBackgroundDrawable(bg);
			   }
			   Drawable bgActive = Drawable.createFromPath(filesPath+"/"+44516+"_item_selected.png");
			   selectedView.setBackgroundDrawable(bgActive); 
		   }
		}

			
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
		
	}
	
	private void setImages(ViewGroup adapterView,Widget widget,View selectedView, int normalColor, int selectedColor){
		   
		   String filesPath =adapterView.getContext().getFilesDir().getAbsolutePath();		 
		   
		   Drawable bgActive = Drawable.createFromPath(filesPath+"/"+widget.getId()+"_item_selected.png");
			   
		   //Draw background
		   for(int z = 0; z < adapterView.getChildCount(); z++){
			  View v = adapterView.getChildAt(z);	  
			  v.setBackgroundColor(Color.rgb(245,245,245));

			  CustomItemAdapter.ViewHolder v_holder = (CustomItemAdapter.ViewHolder)v.getTag();
			  v_holder.rowText.setTextColor(normalColor);
		   }		  
   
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
