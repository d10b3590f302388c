/*
 * Turns the flat item list of an IMWidget into a two-level expandable list. Each item of type
 * "post" becomes a group, and every other item is filed as a child under the string form of its
 * parent key. The grouping is computed once, in the constructor. Group and child rows are inflated
 * from separate layouts, reuse recycled views through a shared holder, and start a fetch of each
 * row's reply icon. Group rows also show like and comment counters, and tapping either counter
 * toggles that group's expansion unless the host view is locked.
 */
package com.norrinor.FlyScreen.Facebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.ImageDownloader;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FacebookExpandableListAdapter extends BaseExpandableListAdapter 
{
	/**
	 * Groups in display order: the post items in the order the widget returned them. Every group
	 * position used by this adapter indexes this list.
	 */
	private ArrayList<IMItem> availableCategoryNames=new ArrayList<IMItem>();
    /**
     * Child lists keyed by the item key with "" appended. A post's permanent key and a child's
     * parent key therefore match only when they print as the same text.
     */
    private HashMap<String, ArrayList<IMItem>>mapchildren;
    
    protected static final String TAG = "Flyscreen";
    private CustomControlView context;
    private IMWidget imWidget=null;
    /**
     * Created lazily by getImageDownloader on the first row bind, then shared by all rows.
     */
    ImageDownloader imageDownlader =null;
    
    
	public FacebookExpandableListAdapter(CustomControlView context,IMWidget imWidget1)
	{
		this.context=context;
		this.imWidget=imWidget1;
		
		ArrayList<IMItem> rawList=imWidget.getAllItems();
		ArrayList<IMItem> sublist=new ArrayList<IMItem>();
		
		mapchildren=new HashMap<String, ArrayList<IMItem>>();
		
		// posts become groups, all other items are children keyed by their parent
		for (IMItem imItem : rawList)
		{
			if ("post".equals(imItem.getType()))
			{
				availableCategoryNames.add(imItem);
				// Creates an empty child list for every post, even one with no replies, so
				// getChildrenCount and getChild always find a list for a group. A post repeated
				// with the same key appears as two groups that share one list.
				if (!mapchildren.containsKey(imItem.getItemPermanentKey()+""))
					mapchildren.put(imItem.getItemPermanentKey()+"",new ArrayList<IMItem>());
			}
			else
			{
				// Children are filed under their parent key whether or not a post with that key
				// exists. Entries with no matching post stay in the map, but no group reaches
				// them.
				if (!mapchildren.containsKey(imItem.getParentKey()+""))
					mapchildren.put(imItem.getParentKey()+"",new ArrayList<IMItem>());
				mapchildren.get(imItem.getParentKey()+"").add(imItem);				
			}
		}
		
		// Each child list is sorted by IMItem's natural ordering and then reversed, so children
		// show in descending order of that comparison. Collections.sort requires IMItem to be
		// Comparable.
		for (ArrayList<IMItem> sub : mapchildren.values()) 
		{
			Collections.sort(sub);
			Collections.reverse(sub);
		}
    }
    
	/**
	 * Looks up the group's post, turns its permanent key into the same string form used as the map
	 * key, and indexes that post's sorted child list.
	 */
	public IMItem getChild(int groupPosition, int childPosition) 
	{
		 return mapchildren.get(availableCategoryNames.get(groupPosition).getItemPermanentKey()+"").get(childPosition);
	}

	/**
	 * Child ids are only positions, so they are unique within one group only.
	 */
	public long getChildId(int groupPosition, int childPosition)
	{
		 return childPosition;
	}

	public int getChildrenCount(int groupPosition) 
	{
		return mapchildren.get(availableCategoryNames.get(groupPosition).getItemPermanentKey()+"").size();
	}

	
    /**
     * One holder type serves both group rows and child rows. It is stored as the row's tag, so
     * recycled views skip the findViewById lookups.
     */
    static class FacebookViewHolder
    {
        ImageView rowImage;
        
        TextView rowText;
        TextView rowText2;
        TextView rowText3;
        
        TextView loveIndicator;
        TextView commentIndicator;

    }
	
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		
		FacebookViewHolder holder;
		final IMItem imItem = getChild(groupPosition,childPosition);
		
        // A non-null convertView is a row inflated here earlier, so its tag already holds a
        // holder.
        if (convertView != null)
        {
            // get the ViewHolder back to get fast access to the TextViews.
            holder = (FacebookViewHolder) convertView.getTag();
        }
        else
        {
            // Inflating the row.
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.facebook_item, null);
            // setting the ViewHolder.
            holder = new FacebookViewHolder();

            holder.rowText = (TextView) convertView.findViewById(R.id.rowText);
            holder.rowText2 = (TextView) convertView.findViewById(R.id.rowText2);
            holder.rowText3 = (TextView) convertView.findViewById(R.id.rowText3);
            holder.rowImage = (ImageView) convertView.findViewById(R.id.rowImage);
            
            holder.commentIndicator = (TextView) convertView.findViewById(R.id.TextViewCommentIndicator);
            holder.loveIndicator = (TextView) convertView.findViewById(R.id.TextViewLoveIndicator);

            convertView.setTag(holder);

        }

        // Reset to the placeholder on every bind, because a recycled row would otherwise still
        // show the image of the item it displayed before.
        holder.rowImage.setImageResource(R.drawable.fbplace); 
        
        // Any exception from starting the icon fetch is ignored, so the text fields below are
        // still filled in.
        try
        {
        	getImageDownloader().fetchDrawableOnThread(context,imItem.getReplyIcon(), holder.rowImage);
        }
        catch (Exception e) {
		}
                            
        holder.rowText.setText(imItem.getFrom());
        holder.rowText2.setText(imItem.getMessage());
        holder.rowText3.setText(imItem.getDiffTime());
        
        // Passes the bound row view to the item on every bind, so the item receives the view that
        // currently shows it.
        imItem.setExtraInfo(convertView);
        context.startWidgetInteraction();
		
 		return convertView;
	}

	public Object getGroup(int groupPosition) 
	{
		return availableCategoryNames.get(groupPosition);
	}

	public int getGroupCount() 
	{
		return availableCategoryNames.size();
	}

	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	/**
	 * Binds a post row. The final parameters are captured by the click listeners created below.
	 */
	public View getGroupView(final int groupPosition, final boolean isExpanded,View convertView, final ViewGroup parent)
	{
		final IMItem imItem = (IMItem)getGroup(groupPosition);
		FacebookViewHolder holder;
		
        if (convertView != null)
        {
            // get the ViewHolder back to get fast access to the TextViews.
            holder = (FacebookViewHolder) convertView.getTag();
        }
        else
        {
            // Inflating the row.
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.facebook_item_header, null);
            // setting the ViewHolder.
            holder = new FacebookViewHolder();

            holder.rowText = (TextView) convertView.findViewById(R.id.rowText);
            holder.rowText2 = (TextView) convertView.findViewById(R.id.rowText2);
            holder.rowText3 = (TextView) convertView.findViewById(R.id.rowText3);
            holder.rowImage = (ImageView) convertView.findViewById(R.id.rowImage);
            
            holder.commentIndicator = (TextView) convertView.findViewById(R.id.TextViewCommentIndicator);
            holder.loveIndicator = (TextView) convertView.findViewById(R.id.TextViewLoveIndicator);

            convertView.setTag(holder);
        }

        holder.rowImage.setImageResource(R.drawable.fbplace); 
                
        try
        {
        	getImageDownloader().fetchDrawableOnThread(context,imItem.getReplyIcon(), holder.rowImage);
        }
        catch (Exception e) {
		}
                            
        holder.rowText.setText(imItem.getFrom());
        holder.rowText2.setText(imItem.getMessage());
        holder.rowText3.setText(imItem.getDiffTime());
        
        // The likes counter shows the number: for example, 3 likes displays "3". At zero it is
        // INVISIBLE rather than GONE, so the row keeps its layout space.
        if (imItem.getLikesCount()>0)
        {
        	holder.loveIndicator.setVisibility(View.VISIBLE);
        	holder.loveIndicator.setText(imItem.getLikesCount()+"");
        }
        else
        	holder.loveIndicator.setVisibility(View.INVISIBLE);
        
        if (imItem.isUserLikes())
            holder.loveIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.widget_fb_love_indicator,0, 0, 0);
        else
        	holder.loveIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.widget_fb_love_indicator,0, 0, 0);
        
        // The comment counter is the number of children grouped under this post in the
        // constructor, not a count read from the item. For example, two replies display "2".
        if (getChildrenCount(groupPosition)>0)
        {
        	holder.commentIndicator.setVisibility(View.VISIBLE);
        	holder.commentIndicator.setText(getChildrenCount(groupPosition)+"");
        	
        	if (imItem.getReplyUrlTemplate().length()>0)
        	{
        	}
        }
        else
        	holder.commentIndicator.setVisibility(View.INVISIBLE);
        
        if(imItem.getMessage().toLowerCase().contains("http://"))
		{
		}

        imItem.setExtraInfo(convertView);
                
        // New listeners are set on every bind and replace those from the row's earlier use, so a
        // recycled header toggles the group it now shows.
        holder.loveIndicator.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// While the host view reports screenLocked, a tap shows the padlock and leaves the
				// expansion state as it is.
				if (context.screenLocked==true)
					context.showPadlock();
				else
				{
					// isExpanded is the state at the time this row was bound. The cast requires
					// the adapter's parent to be an ExpandableListView.
					if (isExpanded)	
			             ((ExpandableListView) parent).collapseGroup(groupPosition);
					else
						((ExpandableListView) parent).expandGroup(groupPosition);	
				}
			}
		});
        
        // Same toggle as the likes counter, so tapping either counter expands or collapses the
        // replies.
        holder.commentIndicator.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				if (context.screenLocked==true)
					context.showPadlock();
				else
				{
					if (isExpanded)	
			             ((ExpandableListView) parent).collapseGroup(groupPosition);
					else
						((ExpandableListView) parent).expandGroup(groupPosition);	
				}
			}
		});
            
		return convertView;
	}

	
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Creates the downloader on first use, with the host view as context, and reuses that instance
	 * for all later rows.
	 */
	private ImageDownloader getImageDownloader()
	{
		if (imageDownlader==null)
			imageDownlader = new ImageDownloader(context);
		return imageDownlader;
	}

	/**
	 * Finds a post's group with List.indexOf, which relies on IMItem.equals, and returns -1 if the
	 * item is not a group.
	 */
	public int getGroupPosition(IMItem parent) 
	{
		return availableCategoryNames.indexOf(parent);
	}

	
}
