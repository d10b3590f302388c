/*
 * Shows one post from the Facebook widget with its comments and lets the user like, unlike or
 * comment on it. onCreate finds the widget through the widget_pos extra and groups its items into
 * posts and per-post child lists. It then builds commentsList with the post at index pos first and
 * that post's children after it. Button clicks send requests on a background thread and pass the
 * numeric result as a string to a Handler made on the UI thread. That Handler shows a toast and,
 * for a sent comment, appends a local item and rebuilds the adapter.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Item;
import com.norrinor.FlyScreen.protocol.Protocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FacebookPostActivity extends Activity {
	
	CustomControlView ccv;
	
	Protocol protocol;
	Util util;
	
	/**
	 * Holds the posts in the widget's item order; the pos extra indexes into this list.
	 */
	private ArrayList<IMItem> availableCategoryNames = new ArrayList<IMItem>();
	/**
	 * Maps the string form of a post's permanent key to the items whose parent key has the same
	 * string form.
	 */
	private HashMap<String, ArrayList<IMItem>> mapchildren;
	IMWidget wid;
	/**
	 * Index 0 is always the post and later entries are its children. The adapter, the like action
	 * and the comment action all rely on this.
	 */
	private ArrayList<IMItem> commentsList = new ArrayList<IMItem>();
	
	EditText txt;
	ListView list;
	RelativeLayout butt_layout;
	
	ImageView comment;
	ImageView like;
	ImageView cancel;
	private Boolean commentOrLike;
	
	/**
	 * Every callback here only prints its exception, and onComplete ignores the response.
	 */
	AsyncFacebookRunner.RequestListener requestListener = new AsyncFacebookRunner.RequestListener() {
		public void onComplete(final String response) {
		}
		
		@Override
		public void onIOException(IOException e) {
			e.printStackTrace();
			
		}
		
		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			e.printStackTrace();
			
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e) {
			e.printStackTrace();
			
		}
		
		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
			
		}
	};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		getWindow().getAttributes().flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        
		super.onCreate(savedInstanceState);
		
		// This call must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fb_post);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Shared instances are fetched from the singleton control view. The Protocol and Util
        // helpers are bound to it.
        ccv = CustomControlView.getInstance();
    	protocol = Protocol.getInstance(ccv);
    	util = Util.getInstance(ccv);
        
		// Both extras default to -1 when absent.
		int w = getIntent().getIntExtra("widget_pos", -1);
		int p = getIntent().getIntExtra("pos", -1);
    	// The screen is only built when the widget at widget_pos has the title "Facebook".
    	// Otherwise the activity returns a cancelled result and finishes, and return stops the
    	// rest of onCreate from running.
    	if(ccv.getArrWidget()[w].getTitle().equals("Facebook")){ wid = (IMWidget) ccv.getArrWidget()[w]; }
    	else{
    		setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}
    	if(wid == null){
    		setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}
    	
    	ArrayList<IMItem> rawList = wid.getAllItems();
		mapchildren = new HashMap<String, ArrayList<IMItem>>();
		
		// Posts become top-level entries; other items are grouped under their parent post
		for (IMItem item : rawList) {
			if("post".equals(item.getType())){
				availableCategoryNames.add(item);
				// Every post gets a child list even with no comments, so the lookup for the chosen
				// post below finds a list instead of null.
				if (!mapchildren.containsKey(""+item.getItemPermanentKey())){
					ArrayList<IMItem> itemsList = new ArrayList<IMItem>();
					mapchildren.put(""+item.getItemPermanentKey(), itemsList);
				}
			} else {
				// A child can come before its post in the raw list, so its list is created when it
				// is first seen.
				if (!mapchildren.containsKey(""+item.getParentKey())){
					ArrayList<IMItem> itemsList = new ArrayList<IMItem>();
					mapchildren.put(""+item.getParentKey(), itemsList);
				}
				mapchildren.get(""+item.getParentKey()).add(item);
			}
		}
		
		// Sorting by IMItem's natural order and then reversing leaves each child list in
		// descending order.
		for (ArrayList<IMItem> imItems : mapchildren.values()) {
			Collections.sort(imItems);
			Collections.reverse(imItems);
		}
    	IMItem post = availableCategoryNames.get(p);
    	IMItem child;
    	commentsList.add(post);
    	int size = mapchildren.get(""+post.getItemPermanentKey()).size();
		// The list is looked up by key again on each pass. A post with no children adds nothing,
		// leaving only the post row.
		for (int i = 0; i < size; i++) {
    		child = mapchildren.get(""+post.getItemPermanentKey()).get(i);
    		commentsList.add(child);
		}
		
		txt = (EditText) findViewById(R.id.comm_text);
        list = (ListView) findViewById(R.id.fblist);
        butt_layout = (RelativeLayout) findViewById(R.id.buttonsContainer);
        comment = (ImageView) findViewById(R.id.comment_butt);
        like = (ImageView) findViewById(R.id.like);
        cancel = (ImageView) findViewById(R.id.cancelButton);
        
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        // Returning false leaves the event unconsumed, so the click listener above still fires
        // after the pressed image swaps.
        cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					cancel.setImageResource(R.drawable.fb_cancel_butt_pressed);
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					cancel.setImageResource(R.drawable.fb_cancel_butt);
					break;
				}
				
				}
				return false;
			}
			
        });
        
        like.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The handler is created on the UI thread, so the toasts run there even though the
            	// request runs on the worker thread.
            	Handler handlerCall1 = new Handler() {
    				public void handleMessage(Message message) {
    		        	String code = (String) message.obj;
    					// The result arrives as a string made from an int. For example, 200
    					// becomes "200" and counts as success, while any other code is shown
    					// inside the error text.
    					if(code.equals("200")){
    						Toast mToast2 = Toast.makeText(ccv, R.string.message_sent, Toast.LENGTH_LONG);
    						mToast2.show();
    						ccv.startWidgetInteraction();
    					}else{
    						Toast mToast3 = Toast.makeText(ccv, ccv.getResources().getString(R.string.error_ocurred)+" ("+code+")\n\n", Toast.LENGTH_LONG);
    						mToast3.show();
    					}
    				}
    			};
    			new Thread() {
    	    		public void run() {
    	    			int result;
    					// Liking toggles: if the post is already liked, "remove" is sent,
    					// otherwise "add". Both send an empty message through the post's reply URL
    					// template.
    					if(commentsList.get(0).isUserLikes()){
    						result = ccv.protocol.sendPostMessage(commentsList.get(0).getReplyUrlTemplate(), "", "remove");
    						ccv.startWidgetInteraction();
    					}else{
    						result = ccv.protocol.sendPostMessage(commentsList.get(0).getReplyUrlTemplate(), "", "add");
    					}
    	    			Message message = handlerCall1.obtainMessage(1, ""+result);
    	    			handlerCall1.sendMessage(message);    			
    	    		}
    	    	}.start();
    	    	// This toast appears at once, before the request finishes.
    	    	Toast mToast3 = Toast.makeText(ccv, R.string.contacting_server, Toast.LENGTH_LONG);
    			mToast3.show();		
            }
        });
        
        comment.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(final View view) {
            	
	    			Handler handlerCall = new Handler() {
	    				public void handleMessage(Message message) {
	    					String code = (String) message.obj;
	    					// The parent is the post at index 0, which the new comment is attached
	    					// to.
	    					IMItem parent = commentsList.get(0);
	    					if(code.equals("200")){
	    						Toast mToast2 = Toast.makeText(FacebookPostActivity.this, R.string.message_sent, Toast.LENGTH_LONG);
	    						mToast2.show();
	    						
	    						IMItem newIm = new IMItem();
	    						newIm.setFrom("Me");
	    						newIm.setMessage(txt.getText().toString());
	    						// Milliseconds are divided by 1000 to get whole seconds before the
	    						// int cast. For example, 5,250 ms becomes 5.
	    						newIm.setTimestamp((int)((Calendar.getInstance().getTimeInMillis())/1000));
	    						newIm.setReplyUrlTemplate("");
	    						if(wid != null){
	    							newIm.setType("comment");
	    							// The local item goes into the widget's list and into
	    							// commentsList. A fresh adapter over that list then shows it
	    							// without reloading from the server.
	    							wid.addArtificilItemToList(parent, newIm);
	    							commentsList.add(newIm);
	    							CustomItemAdapter adapter = new CustomItemAdapter(ccv, R.layout.fb_comment_item, commentsList);
	    							list.setAdapter(adapter);
	    							adapter.notifyDataSetChanged();
	    							// The field is cleared only after its text has been copied
	    							// into the new item.
	    							txt.setText("");
	    						}
	    						
	    					}else{
	    						Toast mToast3 = Toast.makeText(ccv, getResources().getString(R.string.error_ocurred)+" ("+code+")\n\n", Toast.LENGTH_LONG);
	    						mToast3.show();
	    					}
	    				}
	    			};
	    			new Thread() {
	    	    		public void run() {
	    	    			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    						// The third argument is empty here, while the like button passes "add"
    						// or "remove".
    						int result = protocol.sendPostMessage(commentsList.get(0).getReplyUrlTemplate(), txt.getText().toString(), "");
	    	    			Message message = handlerCall.obtainMessage(1, ""+result);
	    	    			handlerCall.sendMessage(message);    			
	    	    		}
	    	    	}.start();
	    	    	Toast mToast2 = Toast.makeText(FacebookPostActivity.this, R.string.contacting_server, Toast.LENGTH_LONG);
	    			mToast2.show();	
            }
        });
        
        comment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					comment.setImageResource(R.drawable.comm_butt_pressed);
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					comment.setImageResource(R.drawable.comm_butt);
					break;
				}
				
				}
				return false;
			}
        	
        });
		
        
        // The first adapter is built after commentsList is filled, so row 0 is the post.
        CustomItemAdapter adapter = new CustomItemAdapter(ccv, R.layout.fb_comment_item, commentsList);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        txt.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int arg2,
					int count) {
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int count) {
				txt.getText().toString().length();
			}
        });
		
	}
	
	/**
	 * Builds an intent for HtmlActivity and starts it from the given control view, not from this
	 * activity. The content extra is always an empty string, and a null headline becomes an empty
	 * string. An IMItem has its extra info set to null before it is attached.
	 */
	public void openUrl(CustomControlView ccv_a, String headline, String url, boolean showAd, Item _item) {
		String content = "";
		if(headline == null)
			headline = "";
		Intent helpIntent = new Intent(ccv_a, HtmlActivity.class);
		helpIntent.putExtra("webviewHeadline", headline);
		helpIntent.putExtra("webviewUrl", url);
		helpIntent.putExtra("webviewContent", content);
		helpIntent.putExtra("showAd", showAd);
		if(_item.getClass().equals(IMItem.class)){
			((IMItem)_item).setExtraInfo(null);
		}
		helpIntent.putExtra("item", _item);
		ccv_a.startActivity(helpIntent);
	}
	
	/**
	 * Rows are read from commentsList by position, the same list passed to super. A new row view
	 * is inflated for every call, and convertView is not reused.
	 */
	private class CustomItemAdapter extends ArrayAdapter<IMItem> {
		int resource;
		public CustomItemAdapter(Context _context, int _resource,
				List<? extends IMItem> _items) {
			super(_context, _resource, (List<IMItem>) _items);
			resource = _resource;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View commItemView;
			final IMItem item = commentsList.get(position);
			ViewHolder holder;
			// Rows after the first are comments and use the given resource. Row 0 uses the post
			// layout and also fills the like and comment counters.
			if(position>0){
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				commItemView = vi.inflate(resource, null);
				holder = new ViewHolder();
				holder.rowText = (TextView) commItemView.findViewById(R.id.rowText);
				holder.rowText2 = (TextView) commItemView.findViewById(R.id.rowText2);
				holder.rowText3 = (TextView) commItemView.findViewById(R.id.rowText3);
				holder.rowImage = (ImageView) commItemView.findViewById(R.id.rowImage);
				holder.rowImage2 = (ImageView) commItemView.findViewById(R.id.rowImage2);
				holder.rowText2.setTextColor(Color.parseColor("#4c4c4c"));
				commItemView.setTag(holder);
				// The placeholder stays if fetching the reply icon throws, because the exception
				// is swallowed.
				holder.rowImage.setImageResource(R.drawable.fbplace);
				try{
					getImageDownloader().fetchDrawableOnThread(getApplicationContext(), item.getReplyIcon(), holder.rowImage);
				}catch(Exception ex){}	
			}else{
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				commItemView = vi.inflate(R.layout.fb_post_item, null);
				holder = new ViewHolder();	
				holder.rowText = (TextView) commItemView.findViewById(R.id.rowText);
				holder.rowText2 = (TextView) commItemView.findViewById(R.id.rowText2);
				holder.rowText3 = (TextView) commItemView.findViewById(R.id.rowText3);
				holder.rowImage = (ImageView) commItemView.findViewById(R.id.rowImage);
				holder.rowImage2 = (ImageView) commItemView.findViewById(R.id.rowImage2);
				holder.txtLike = (TextView) commItemView.findViewById(R.id.TextViewLikeIndicator);
				holder.txtComment = (TextView) commItemView.findViewById(R.id.TextViewCommentIndicator);
				
				commItemView.setTag(holder);
				// The like counter is hidden but still takes its space when the count is zero or
				// less.
				if(item.getLikesCount()>0){ holder.txtLike.setVisibility(View.VISIBLE); holder.txtLike.setText(""+item.getLikesCount()); } else { holder.txtLike.setVisibility(View.INVISIBLE); }
				holder.txtLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.likes_icon, 0, 0, 0);
				// The comment count leaves out the post row. For example, 4 entries show "3", and
				// 1 entry hides the counter with GONE.
				if((commentsList.size()-1)>0){
					holder.txtComment.setVisibility(View.VISIBLE);
					holder.txtComment.setText(""+(commentsList.size()-1));
				}else{
					holder.txtComment.setVisibility(View.GONE);
				}
				holder.rowImage.setImageResource(R.drawable.fbplace);
				try{
					// Derive the poster's id from the reply URL to fetch the profile picture
					String _userName = item.getReplyUrlTemplate();
					// Two trailing characters are dropped, and the id is the text between the last
					// "/" and the last "_". For example, "x/111_222/c" becomes "x/111_222", which
					// gives "111". A URL of another shape throws, and the placeholder stays.
					_userName = _userName.substring(0,_userName.length()-2);
					String _id = _userName.substring(_userName.lastIndexOf("/")+1,_userName.lastIndexOf("_"));
					getImageDownloader().fetchDrawableOnThread(getApplicationContext(),"http://graph.facebook.com/"+_id+"/picture?type=square", holder.rowImage);

				}catch(Exception ex){}	
			}
			
			holder.rowText.setText(item.getFrom());
			holder.rowText2.setText(item.getMessage());
			holder.rowText3.setText(item.getDiffTime());
			
			return commItemView;
		}
		
		/**
		 * One downloader is created lazily for each adapter instance. Each sent comment builds a
		 * new adapter, so it also gets a new downloader.
		 */
		private ImageDownloader imageDownlader = null;
		private ImageDownloader getImageDownloader(){
			if(imageDownlader == null){
				imageDownlader = new ImageDownloader(FacebookPostActivity.this.getApplicationContext());
			}
			return imageDownlader;
		}
	}
	
	/**
	 * Caches a row's views as its tag. txtLike and txtComment are only filled for the post row.
	 */
	static class ViewHolder {
		TextView rowText;
		TextView rowText2;
		TextView rowText3;
		ImageView rowImage;
		ImageView rowImage2;
		
		TextView txtLike;
		TextView txtComment;
	}
}
