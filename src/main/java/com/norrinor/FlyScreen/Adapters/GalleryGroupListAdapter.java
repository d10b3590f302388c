/*
 * Shows each RSS widget of a gallery group as a row with its title and a remove icon, and lets the
 * user delete the widget through a confirmation dialog. getView binds the row and wires the icon
 * to a dialog. Its OK button calls removeWidget, which rewrites the GalleryActivity's
 * selectedWidgets list, asks the activity to reattach its adapter and then queues a request
 * carrying the widget on the activity's protocol object. All dialogs and removals go through the
 * activity passed to the constructor.
 */
package com.norrinor.FlyScreen.Adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.GalleryActivity;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.RSSWidget;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.List;

public class GalleryGroupListAdapter extends ArrayAdapter<RSSWidget>{
	public Util util;
	int resource ;
	GalleryActivity context;
	ProgressDialog dialog;
		
	
	/**
	 * The list is cast to List<RSSWidget> without a check, so callers must pass RSSWidget elements
	 * or a subtype; the adapter reads them back through getItem.
	 */
	public GalleryGroupListAdapter(GalleryActivity _context,int _resource, List<? extends RSSWidget> _items) {
		super(_context, _resource, (List<RSSWidget>) _items);
		this.resource = _resource;
		context = _context;
		this.util = Util.getInstance( context.getApplicationContext() );
	
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		final RSSWidget widget = getItem(position);
		
		// A row is inflated only when the list hands in no recycled view. A recycled view carries
		// its ViewHolder in its tag, so the findViewById lookups run once per row view.
		if (convertView == null) {			
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    LayoutInflater vi;
		    vi = (LayoutInflater)getContext().getSystemService(inflater);			
			convertView = vi.inflate(resource, null);			
			holder = new ViewHolder();
			holder.line1 = (TextView)convertView.findViewById(R.id.line1);			
			holder.remove = (ImageView)convertView.findViewById(R.id.ImageViewRemove);
			convertView.setTag(holder);			
		} 
		else
        {
            holder = (ViewHolder)convertView.getTag();            
        }
		holder.line1.setText(widget.getTitle());
		
		// The listener is set again on every bind. A recycled row's icon therefore deletes the
		// widget it shows now, not the one it showed before.
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d =new Dialog(context, R.style.DialogTransparent);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.delete_popup);
				TextView ok=(TextView)d.findViewById(R.id.ok);
				TextView cancel=(TextView)d.findViewById(R.id.cancel);
				
				ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeWidget(widget);
						d.dismiss();
						
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						
					}
				});
				d.show();
			}
		});
		 
		
		return convertView;
	}
    
    static class ViewHolder {    	
        TextView line1;  
        ImageView icon;
        ImageView remove;
    }
    
    /**
     * Widgets are matched by id, not by reference, and only RSS-type widgets are taken out of the
     * list. The adapter reattach and the queued request run even when no id matches.
     */
    public void removeWidget(Widget widget){
    	for (Widget item : context.selectedWidgets){
    		if (item.getId() == widget.getId()){
    			if (widget.getType() == Widget.WIDGET_TYPE_RSS){
    				context.selectedWidgets = Util.getInstance(context).removeWidgetFromGroup(context.selectedWidgets, (RSSWidget) widget);    			
    			}    			
    			// The loop stops at the first widget whose id matches.
    			break;
    		}
    	}
    	
    	context.reatachAdapter();
    	context.protocol.addToQueue(new Object[]{context,context.protocol, "2",widget });
    }
    

}
