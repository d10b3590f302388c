/*
 * Shows the phone's recent inbox text messages as a stacked deck of inflated widget views on an
 * absolute layout. The newest message sits in front as child 0, and each older one below it is
 * drawn smaller, more transparent and higher up. drawSMSs clears the view, reads the messages into
 * the shared messages list (an incoming message passed in a Bundle goes first), and builds up to
 * five widgets. The Older and Newer buttons animate every widget one step, move indexShowing, and
 * add or remove a widget; the resetViews runnable then re-applies each child's size and position
 * by its new index. The inflater and message list are set in drawSMSs, so the click listeners rely
 * on the constructor or updateSMSs having run first.
 */
package com.norrinor.FlyScreen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SmsView extends AbsoluteLayout {

	/**
	 * Length in milliseconds given to every animation in the Older and Newer transitions.
	 */
	private static final int DURATION = 500;
	/**
	 * Caps how many widgets drawSMSs builds, one for each age position 0 to 4.
	 */
	private final int maxSmsThreadsToShow = 5;

	/**
	 * The hosting context cast to CustomControlView; it supplies the pixel scale factor and the
	 * screen lock flags read by the reply button.
	 */
	private CustomControlView ccv;
	private Context context;
	/**
	 * Created in drawSMSs and reused by the click listeners to inflate widgets that join the deck
	 * later.
	 */
	LayoutInflater li;
    /**
     * Rebuilt on each drawSMSs call; ordered newest first, so an index here matches how many steps
     * back a widget is from the newest message.
     */
    ArrayList<SMS> messages;
    /**
     * Index in messages of the message in the front widget (child 0); Older increments it and
     * Newer decrements it.
     */
    int indexShowing = 0;
    /**
     * Set only at the end of the Older animation, so the next resetViews run removes the faded-out
     * front widget exactly once and then clears the flag.
     */
    private boolean isRemove = false;
    /**
     * Runs a little after an Older or Newer animation ends and snaps each of the first five
     * children to the fixed look of its index. Values are unscaled: for index 2, text size is
     * 14-2*2=10, header width 290-2*60=170, header height 27/3=9, alpha 255-2*50=155 and y is 48.
     */
    Runnable resetViews = new Runnable() {
		
    	public void run() {
			
    		LinearLayout ll = (LinearLayout)getChildAt(0);
    		// Every widget is added directly to this SmsView, so this parent is the SmsView
    		// itself.
    		ViewGroup parent = (ViewGroup)ll.getParent();
    		
	        // Removing the front child first shifts every other child down one index, so the loop
	        // below styles each one for its new age.
	        if (isRemove) {
		        isRemove = false; 
				parent.removeViewAt(0);
	        }
	        
			// The layout pass runs later on the UI thread, so the LayoutParams changed in the loop
			// below are still picked up by it.
			parent.requestLayout();
    		// Only indexes 0 to 4 are restyled; a missing child (fewer messages) is skipped by the
    		// null check.
    		for (int i = 0 ; i < 5 ; i++) {
        		View child = parent.getChildAt(i);
        		if (child != null) {
        	    	TextView textViewTime = (TextView)child.findViewById(R.id.TextViewTime);
        	    	TextView textViewFrom = (TextView)child.findViewById(R.id.TextViewFrom);
        	    	// Text size drops by 2 for each age step: 14, 12, 10, 8, 6.
        	    	textViewTime.setTextSize(14-i*2);
        	    	textViewFrom.setTextSize(14-i*2);
        			FrameLayout fl = (FrameLayout)child.findViewById(R.id.FrameLayoutHeader);
        			fl.getLayoutParams().width = 290-i*60;		
        			// Integer division gives header heights 27, 13, 9, 6 and 5 for indexes 0 to 4.
        			fl.getLayoutParams().height = 27/(i+1);
        			// mutate() gives this header its own drawable state, so setting alpha does not
        			// change other widgets that share the same background resource.
        			Drawable d = fl.getBackground().mutate();
        		    d.setAlpha(255-i*50);
        		    fl.setBackgroundDrawable(d);
        			switch (i) {
        				case 0: {
        					// Age 0
        		    		((AbsoluteLayout.LayoutParams)child.getLayoutParams()).y = 70; 
        					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 5;
        					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 5;
        					Button older = (Button)child.findViewById(R.id.ButtonSmsOlder);
        					// The front widget's Older button is only shown when a second widget
        					// exists to move forward.
        					if (parent.getChildAt(1) == null)
        						older.setVisibility(View.INVISIBLE);
        					else
        						older.setVisibility(View.VISIBLE);
        					
        					break;
        	    			}
        				case 1:
        					// Age 1
        		    		((AbsoluteLayout.LayoutParams)child.getLayoutParams()).y = 57; 
        					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 3;
        					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 3;
        					break;        	    			
        				case 2:
        					// Age 2
        		    		((AbsoluteLayout.LayoutParams)child.getLayoutParams()).y = 48; 
        					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 2;
        					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 2;
        					break;        	    			
        				case 3:
        					// Age 3
        		    		((AbsoluteLayout.LayoutParams)child.getLayoutParams()).y = 42; 
        					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 1;
        					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 1;
        					break;        	    			
        				case 4:
        					// Age 4
        		    		((AbsoluteLayout.LayoutParams)child.getLayoutParams()).y = 37; 
        					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 0;
        					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 0;
        					break;        	    			
        			}    				
        		}
    		}
    	}
    };

	/**
	 * The context must be a CustomControlView, or the cast below throws ClassCastException; the
	 * deck is built at once, with no extra message.
	 */
	public SmsView(Context context) {
		super(context);		
		this.context = context;
		ccv = (CustomControlView)getContext();
		drawSMSs(null);
	}

	/**
	 * Rebuilds the whole deck: removes all children, reloads messages (the bundle's message first
	 * when b is not null), then builds the widgets. Widget i shows messages[i] at age i, so the
	 * loop index is both the message index and the position in the stack.
	 */
	private void drawSMSs(Bundle b) {
		
		removeAllViews();
		messages = new ArrayList<SMS>();
		li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		readSMSFromPhone(b);
        // For example, 12 messages give 5 widgets and 3 messages give 3.
        int maxThreads = Math.min(maxSmsThreadsToShow, messages.size());


		// With no messages, a single placeholder widget is shown in the front position, with all
		// three buttons gone so no listener can run against an empty list.
		if (maxThreads == 0) {
	        // Just show a text box saying it's empty
			View smsWidget = li.inflate(R.layout.sms_widget, this, false);
			TextView textViewMessage = (TextView)smsWidget.findViewById(R.id.TextViewMessage);		
			textViewMessage.setText("No messages in your Inbox");
	    	TextView textViewTime = (TextView)smsWidget.findViewById(R.id.TextViewTime);
	    	textViewTime.setText("");
	    	TextView textViewFrom = (TextView)smsWidget.findViewById(R.id.TextViewFrom);
	    	textViewFrom.setText("");
	    	Button ButtonSmsOlder = (Button) smsWidget.findViewById(R.id.ButtonSmsOlder);
	    	ButtonSmsOlder.setVisibility(View.GONE);	    		
	    	Button ButtonSmsNewer = (Button) smsWidget.findViewById(R.id.ButtonSmsNewer);
	    	ButtonSmsNewer.setVisibility(View.GONE);	    	
	    	Button ButtonSmsReply = (Button) smsWidget.findViewById(R.id.ButtonSmsReply);
	    	ButtonSmsReply.setVisibility(View.GONE);	    		    	
    		addView(smsWidget);
			((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = (int)(70*ccv.scale);		
		}
		
		// Widgets are added in order, so child index, message index and age all match after this
		// loop.
		for(int i = 0; i < maxThreads ; i++) {
			
    		// Inflate and add a new sms widget view into the smsView
    		View smsWidget = li.inflate(R.layout.sms_widget, this, false);

    		// If this isn't the newest SMS then make the background, header and body smaller
    		if (i != 0) {
    			// Make the message body disappear
    			RelativeLayout rl = (RelativeLayout)smsWidget.findViewById(R.id.LinearLayoutBody);
    			rl.setVisibility(View.INVISIBLE);
    			
				FrameLayout fl = (FrameLayout)smsWidget.findViewById(R.id.FrameLayoutHeader);
				fl.getLayoutParams().width = (int)((289-i*60)*ccv.scale);		
				fl.getLayoutParams().height = (int)((27/(i+1))*ccv.scale);
				Drawable d = fl.getBackground().mutate();
			    d.setAlpha(255-i*50);
			    fl.setBackgroundDrawable(d);
    		}
    		
    		// Messages are newest first, because the inbox query sorts by date descending and the
    		// bundle message is added before it.
    		SMS sms = messages.get(i);

    		// Populate text views with the relevant sms data
    		TextView textViewTime = (TextView)smsWidget.findViewById(R.id.TextViewTime);
    		textViewTime.setText(sms.date);
    		textViewTime.setTextSize(14-i*2);
    		TextView textViewFrom = (TextView)smsWidget.findViewById(R.id.TextViewFrom);
    		textViewFrom.setText(sms.address);
    		textViewFrom.setTextSize(14-i*2);
    		TextView textViewMessage = (TextView)smsWidget.findViewById(R.id.TextViewMessage);		
    		textViewMessage.setText(sms.message);

    		// Register onclick listeners for the buttons
    		Button ButtonSmsOlder = (Button) smsWidget.findViewById(R.id.ButtonSmsOlder);
    		ButtonSmsOlder.setOnClickListener(olderOnClickListener);
    		
    		Button ButtonSmsNewer = (Button) smsWidget.findViewById(R.id.ButtonSmsNewer);
    		// Only the front widget hides Newer, since nothing newer exists to show.
    		if (i == 0) 
    			// Hide the newer button
    			ButtonSmsNewer.setVisibility(View.INVISIBLE);
    		ButtonSmsNewer.setOnClickListener(newerOnClickListener);
    		
    		Button ButtonSmsReply = (Button) smsWidget.findViewById(R.id.ButtonSmsReply);
    		ButtonSmsReply.setOnClickListener(replyOnClickListener);
    		// The raw sender address is kept in the tag so the reply listener can build its sms:
    		// URI from the button alone.
    		ButtonSmsReply.setTag(sms.phone);

    		// Add the sms widget to this layout
    		addView(smsWidget);
    		
    		// Put it in the right place from top to bottom
    		switch (i) {
    			case 0: {
    		    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = (int)(70*ccv.scale); 
    					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = (int)(5*ccv.scale);
    					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = (int)(5*ccv.scale);	
    					break;
    	    			}
    				case 1:
    					// Age 1
    		    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = (int)(57*ccv.scale); 
    					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = (int)(3*ccv.scale);
    					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = (int)(3*ccv.scale);
    					break;        	    			
    				case 2:
    					// Age 2
    		    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = (int)(48*ccv.scale); 
    					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = (int)(2*ccv.scale);
    					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = (int)(2*ccv.scale);
    					break;        	    			
    				case 3:
    					// Age 3
    		    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = (int)(42*ccv.scale); 
    					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = (int)(1*ccv.scale);
    					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = (int)(1*ccv.scale);
    					break;        	    			
    				case 4:
    					// Age 4
    		    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = (int)(37*ccv.scale); 
    					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 0;
    					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 0;
    					break;        	    			
				}    		
    		
		}

		requestLayout();
    }
    
	/**
	 * Does nothing while screenStillKindaLocked is set; while screenLocked is set it shows the
	 * padlock; otherwise it opens a compose screen for the number stored in the button's tag.
	 */
	View.OnClickListener replyOnClickListener = new View.OnClickListener() {
		
		public void onClick(final View v) {
			if (!ccv.screenStillKindaLocked)
				if (ccv.screenLocked)
					ccv.showPadlock();
				else {
		            Intent i = new Intent(Intent.ACTION_SENDTO);
		            i.setData(Uri.parse("sms:"+v.getTag()));
		            context.startActivity(i);
				}		    	
		}
		
	};
	
	/**
	 * Moves one message back when a second widget exists: the front widget fades out and grows,
	 * age 1 grows into the front slot, and the rest move one step forward. When the front
	 * animation ends, the next message (if any) is appended as a new widget, and resetViews
	 * removes the old front and restyles the rest.
	 */
	View.OnClickListener olderOnClickListener = new View.OnClickListener() {
		
		public void onClick(final View v) {

		    if (getChildAt(1) != null) {
		    	
		    	// Incremented before animating, so indexShowing already names the message that
		    	// becomes the front once the old front is removed.
		    	indexShowing++;
									
		    	// Age 0 gets more transparent
				{
					final LinearLayout ll = (LinearLayout)getChildAt(0);
	
					final AnimationSet animationItem0 = new AnimationSet(true);
					final Animation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(DURATION);
					// Pivot is given in absolute pixels: x 160 at the top edge, so the widget
					// scales from the top center.
					final Animation animation2 = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, 160, 0);
					animation2.setDuration(DURATION);				
					animationItem0.addAnimation(animation);
					animationItem0.addAnimation(animation2);		
					// fillAfter keeps the front widget fully transparent after the fade until
					// resetViews removes it; without it the widget would appear again at full
					// alpha for a moment.
					animationItem0.setFillAfter(true);
					animationItem0.setAnimationListener(new Animation.AnimationListener() {
						
			    		public void onAnimationStart(Animation animation) {}
			    		public void onAnimationRepeat(Animation animation) {}
			    		public void onAnimationEnd(Animation animation) {
			    			
			    			// Old children 1 to 4 hold messages indexShowing to indexShowing+3, so
			    			// the new widget takes indexShowing+4. With indexShowing 1 and 12
			    			// messages, messages[5] is appended. The first test limits
			    			// indexShowing to 14, so message index 18 is the deepest one appended.
			    			if (indexShowing + 5 < 20 && messages.size()>indexShowing+4) {
			    				
					    		SMS sms = messages.get(indexShowing+4);
					    		
					    		// Inflate and add a new view it into the smsView
					    		View smsWidget = li.inflate(R.layout.sms_widget, SmsView.this, false);

				    			// Make the message body disappear
				    			RelativeLayout rl = (RelativeLayout)smsWidget.findViewById(R.id.LinearLayoutBody);
				    			rl.setVisibility(View.INVISIBLE);
				    			
								FrameLayout fl = (FrameLayout)smsWidget.findViewById(R.id.FrameLayoutHeader);
								// Fixed, unscaled sizes for the hidden sixth slot; resetViews
								// restyles the widget once it reaches index 4.
								fl.getLayoutParams().width = 49;		
								fl.getLayoutParams().height = 5;
								Drawable d = fl.getBackground().mutate();
							    d.setAlpha(55);
							    fl.setBackgroundDrawable(d);
					    		
					    		// Populate text views with the relevant sms data
					    		TextView textViewTime = (TextView)smsWidget.findViewById(R.id.TextViewTime);
					    		textViewTime.setText(sms.date);
					    		textViewTime.setTextSize((float)6);
					    		TextView textViewFrom = (TextView)smsWidget.findViewById(R.id.TextViewFrom);
					    		textViewFrom.setText(sms.address);
					    		textViewFrom.setTextSize((float)6);
					    		TextView textViewMessage = (TextView)smsWidget.findViewById(R.id.TextViewMessage);		
					    		textViewMessage.setText(sms.message);

					    		// Register onclick listeners for the buttons
					    		Button ButtonSmsOlder = (Button) smsWidget.findViewById(R.id.ButtonSmsOlder);
					    		ButtonSmsOlder.setOnClickListener(olderOnClickListener);
					    		
					    		Button ButtonSmsNewer = (Button) smsWidget.findViewById(R.id.ButtonSmsNewer);
					    		ButtonSmsNewer.setOnClickListener(newerOnClickListener);
					    		
					    		Button ButtonSmsReply = (Button) smsWidget.findViewById(R.id.ButtonSmsReply);
					    		ButtonSmsReply.setOnClickListener(replyOnClickListener);
					    		ButtonSmsReply.setTag(sms.phone);

								// Age 5
					    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = 37; 
								((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 0;
								((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 0;

								// Appended last; after resetViews removes the front, it sits at
								// index 4.
								addView(smsWidget);
					    		
				    		}
				    		// Set whether or not a widget was appended, so the old front is always
				    		// removed.
				    		isRemove = true;
			    			// Posted through the animating view with a short delay rather than run
			    			// inside the animation callback.
			    			ll.postDelayed(resetViews, 10);	
			    			
			    			}				    
						
						});
					ll.startAnimation(animationItem0);
				}
				{	
					// Age 1 gets bigger
	
					final LinearLayout ll = (LinearLayout)getChildAt(1);

					final AnimationSet animationItem0 = new AnimationSet(true);
					// Age 1 fades in from half alpha, grows to full size and moves 12 pixels down
					// toward the front slot.
					final Animation animation = new AlphaAnimation(0.5f, 1.0f);
					animation.setDuration(DURATION);
					final Animation animation2 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, 160, 0);
					animation2.setDuration(DURATION);
					final Animation animation3 = new TranslateAnimation(0, 0, 0, 12);
					
					
					animation3.setDuration(DURATION);
											
					animationItem0.addAnimation(animation);
					animationItem0.addAnimation(animation2);
					animationItem0.addAnimation(animation3);						
					// No fillAfter here: the widget returns to its layout position, which
					// resetViews then sets to the front values.
					animationItem0.setFillAfter(false);
					animationItem0.setAnimationListener(new Animation.AnimationListener() {
						
			    		// At the start of the animation, this widget gets the full front look:
			    		// body visible, full-size header, a fresh background resource that
			    		// replaces the mutated alpha drawable, and 14-point text.
			    		public void onAnimationStart(Animation animation) {
			    			

							RelativeLayout rl = (RelativeLayout)ll.findViewById(R.id.LinearLayoutBody);
							rl.setVisibility(View.VISIBLE);

							FrameLayout fl = (FrameLayout)ll.findViewById(R.id.FrameLayoutHeader);
							fl.getLayoutParams().width = 290;		
							fl.getLayoutParams().height = 27;
							fl.setBackgroundResource(R.drawable.widget_sms_header);
							fl.requestLayout();
			    			
				    		TextView textViewTime = (TextView)ll.findViewById(R.id.TextViewTime);
				    		TextView textViewFrom = (TextView)ll.findViewById(R.id.TextViewFrom);
				    		textViewTime.setTextSize((float)14);
				    		textViewFrom.setTextSize((float)14);
			    			
			    			}
			    		public void onAnimationRepeat(Animation animation) {}				    		
			    		public void onAnimationEnd(Animation animation) {}
						
						});
					ll.startAnimation(animationItem0);
				}
				{
					// Age 2 grows and moves to the Age 1 position
	
					final LinearLayout ll = (LinearLayout)getChildAt(2);
					// Ages 2 to 4 may not exist when there are fewer messages, so each is
					// null-checked before animating.
					if (ll != null) {
	
						final AnimationSet animationItem0 = new AnimationSet(true);
						final Animation animation2 = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.3f, 160, 0);
						final Animation animation3 = new TranslateAnimation(0, 0, 0, 9);				

						animation2.setDuration(DURATION);
						animationItem0.addAnimation(animation2);
						animation3.setDuration(DURATION);
						animationItem0.addAnimation(animation3);
						ll.startAnimation(animationItem0);
					}
				}
				{
					// Age 3 grows and moves to the Age 2 position
	
					final LinearLayout ll = (LinearLayout)getChildAt(3);
					if (ll != null) {
	
						final AnimationSet animationItem0 = new AnimationSet(true);
						final Animation animation2 = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.3f, 160, 0);
						final Animation animation3 = new TranslateAnimation(0, 0, 0, 6);				

						animation2.setDuration(DURATION);
						animationItem0.addAnimation(animation2);
						animation3.setDuration(DURATION);
						animationItem0.addAnimation(animation3);
						ll.startAnimation(animationItem0);
					}
				}
				{
					// Age 4 grows and moves to the Age 3 position

					final LinearLayout ll = (LinearLayout)getChildAt(4);
					if (ll != null) {

						final AnimationSet animationItem0 = new AnimationSet(true);
						final Animation animation2 = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, 160, 0);	
						final Animation animation3 = new TranslateAnimation(0, 0, 0, 5);			
						animation2.setDuration(DURATION);
						animationItem0.addAnimation(animation2);
						animation3.setDuration(DURATION);
						animationItem0.addAnimation(animation3);							
						ll.startAnimation(animationItem0);
					}
				}
		    }
		}
	};

	/**
	 * Moves one message forward when indexShowing is above 0: a new front widget for
	 * messages[indexShowing] is inserted at index 0 and fades in from enlarged, while the others
	 * shrink and move one step back. When the front animation ends, the body of the widget behind
	 * it is hidden and resetViews restyles every position.
	 */
	View.OnClickListener newerOnClickListener = new View.OnClickListener() {
		
		public void onClick(final View v) {

			if (indexShowing != 0) {
				indexShowing--;
		    	// Inflate and insert a new view at the top - head -> tail
		    	 // (tail needs to be deleted)
		    		View smsWidget = li.inflate(R.layout.sms_widget, SmsView.this, false);

		    		// If indexShowing is past the end of messages, it is clamped to the last entry
		    		// before the lookup.
		    		if (indexShowing >= messages.size())
		    			indexShowing = messages.size()-1;
		    		// Populate text views with the relevant sms data
		    		SMS sms = messages.get(indexShowing);
		    		TextView textViewTime = (TextView)smsWidget.findViewById(R.id.TextViewTime);
		    		textViewTime.setText(sms.date);
		    		textViewTime.setTextSize(14);
		    		TextView textViewFrom = (TextView)smsWidget.findViewById(R.id.TextViewFrom);
		    		textViewFrom.setText(sms.address);
		    		textViewFrom.setTextSize(14);
		    		TextView textViewMessage = (TextView)smsWidget.findViewById(R.id.TextViewMessage);		
		    		textViewMessage.setText(sms.message);

		    		// Register onclick listeners for the buttons
		    		Button ButtonSmsOlder = (Button) smsWidget.findViewById(R.id.ButtonSmsOlder);
		    		ButtonSmsOlder.setOnClickListener(olderOnClickListener);
		    		
		    		Button ButtonSmsNewer = (Button) smsWidget.findViewById(R.id.ButtonSmsNewer);
		    		// Newer stays hidden only when the new front is the newest message.
		    		if (indexShowing == 0) 
		    			// Hide the newer button
		    			ButtonSmsNewer.setVisibility(View.INVISIBLE);
		    		else {
		    			ButtonSmsNewer.setVisibility(View.VISIBLE);
		    			ButtonSmsNewer.setOnClickListener(newerOnClickListener);
		    		}
		    		
		    		Button ButtonSmsReply = (Button) smsWidget.findViewById(R.id.ButtonSmsReply);
		    		ButtonSmsReply.setTag(sms.phone);
		    		ButtonSmsReply.setOnClickListener(replyOnClickListener);

					// Inserting at index 0 shifts every existing child up one index, so the blocks
					// below address the former front as child 1.
					addView(smsWidget,0);
		    		((AbsoluteLayout.LayoutParams)smsWidget.getLayoutParams()).y = 70; 
					((FrameLayout.LayoutParams)textViewTime.getLayoutParams()).topMargin = 5;
					((FrameLayout.LayoutParams)textViewFrom.getLayoutParams()).topMargin = 5;
				    

				
				// Age 0 gets less transparent
				{
					final LinearLayout ll = (LinearLayout)getChildAt(0);
	
					final AnimationSet animationItem0 = new AnimationSet(true);
					final Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(DURATION);
					final Animation animation2 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, 160, 0);
					animation2.setDuration(DURATION);				
					animationItem0.addAnimation(animation);
					animationItem0.addAnimation(animation2);		
					// fillAfter keeps the new front at full alpha and normal scale once the
					// fade-in ends.
					animationItem0.setFillAfter(true);
					animationItem0.setAnimationListener(new Animation.AnimationListener() {
						
			    		public void onAnimationStart(Animation animation) {}
			    		public void onAnimationRepeat(Animation animation) {}
			    		public void onAnimationEnd(Animation animation) {
			    			
			    			
							// Hide the message body of Age 1
							LinearLayout ll = (LinearLayout)getChildAt(1);
							View rl = ll.findViewById(R.id.LinearLayoutBody);
							rl.setVisibility(View.INVISIBLE);
			    			// isRemove is false on this path, so resetViews only restyles and
			    			// removes nothing.
			    			ll.postDelayed(resetViews, 10);		    			
			    		}					    
						
						});
					ll.startAnimation(animationItem0);
				}
				{
					// Age 1 gets smaller
	
					final LinearLayout ll = (LinearLayout)getChildAt(1);
	
					// Age 1 fades to half alpha, shrinks to 0.8 and moves 12 pixels up toward the
					// age 1 slot.
					final AnimationSet animationItem0 = new AnimationSet(true);
					final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
					animation.setDuration(DURATION);
					final Animation animation2 = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, 160, 0);
					animation2.setDuration(DURATION);
					final Animation animation3 = new TranslateAnimation(0, 0, 0, -12);
					
					
					animation3.setDuration(DURATION);
																
					
					animationItem0.addAnimation(animation);
					animationItem0.addAnimation(animation2);
					animationItem0.addAnimation(animation3);						
					animationItem0.setFillAfter(false);
					ll.startAnimation(animationItem0);
				}
				{
					// Age 2 shrinks and moves to the Age 3 position
	
					final LinearLayout ll = (LinearLayout)getChildAt(2);
					if (ll != null) {
	
						final AnimationSet animationItem0 = new AnimationSet(true);
						final Animation animation2 = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.7f, 160, 0);
						final Animation animation3 = new TranslateAnimation(0, 0, 0, -9);				

						animation2.setDuration(DURATION);
						animationItem0.addAnimation(animation2);
						animation3.setDuration(DURATION);
						animationItem0.addAnimation(animation3);
						ll.startAnimation(animationItem0);
					}
				}
				{
					// Age 3 shrinks and moves to the Age 4 position

					final LinearLayout ll = (LinearLayout)getChildAt(3);
					if (ll != null) {
	
						final AnimationSet animationItem0 = new AnimationSet(true);
						final Animation animation2 = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.7f, 160, 0);
						final Animation animation3 = new TranslateAnimation(0, 0, 0, -6);				

						animation2.setDuration(DURATION);
						animationItem0.addAnimation(animation2);
						animation3.setDuration(DURATION);
						animationItem0.addAnimation(animation3);
						ll.startAnimation(animationItem0);
					}
				}
				{
					// Age 4 shrinks and moves further up

					final LinearLayout ll = (LinearLayout)getChildAt(4);
					if (ll != null) {
	
						final AnimationSet animationItem0 = new AnimationSet(true);
						final Animation animation2 = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, 160, 0);	
						final Animation animation3 = new TranslateAnimation(0, 0, 0, -5);			
						animation2.setDuration(DURATION);
						animationItem0.addAnimation(animation2);
						animation3.setDuration(DURATION);
						animationItem0.addAnimation(animation3);							
						ll.startAnimation(animationItem0);
						// After the insert up to six widgets can exist; the sixth (index 5) is
						// removed at once, so at most five remain.
						if (((LinearLayout) getChildAt(5)) != null) {							
							// Remove Age 5
							removeViewAt(5);
						}							
					}
				}
			}
		}
	};
	

	
	/**
	 * Holds one message for display: address is the contact name, raw sender or empty string;
	 * phone is the raw sender used for replies; date is already formatted text; message is the
	 * body.
	 */
	private class SMS {
		String address, date, message, phone;
	}
        
    /**
     * Fills messages with the bundle's message (if any) followed by inbox rows, newest first. The
     * loop stops after adding the row where count exceeds 21, so at most 23 inbox rows are read.
     */
    private void readSMSFromPhone(Bundle bundle) {
        // Month abbreviation, day and 24-hour time, with no year, in the default locale.
        String DATE_FORMAT = "MMM dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        if (bundle != null) {
        	SMS sms = new SMS();
        	sms.address = bundle.getString("address");
        	// A bundle message has no contact lookup, so its display name is the raw address; its
        	// "time" value is read as epoch milliseconds.
        	sms.phone = bundle.getString("address");
        	sms.date = sdf.format(new Date(bundle.getLong("time"))).toString();
        	sms.message = bundle.getString("message");
        	messages.add(sms);
        }
        Uri message = Uri.parse("content://sms/inbox");
        Cursor c = null;
        // A failed query is only logged, which leaves c null; the list then holds just the bundle
        // message, if any.
        try {
            c = context.getContentResolver().query(message, null, null, null, "date desc");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        int count = 0;
        // moveToFirst returns false for an empty inbox, so no rows are read.
        if (c != null && c.moveToFirst()) {   
            int bodyColumn = c.getColumnIndex("body");
            int addressColumn = c.getColumnIndex("address");
            int dateColamn = c.getColumnIndex("date");
            // The person column holds a contact id, or null when the sender has no contact.
            int personColum = c.getColumnIndex("person");
            do {
                String body = c.getString(bodyColumn);
                String address = c.getString(addressColumn);
                String date = c.getString(dateColamn);
                
                // Get phone number
                String phone = address;
                
            	// look up the name
            	String person = c.getString(personColum);
                // A contact id is used to look up the display name in the Contacts.People table. A
                // match replaces address, no match keeps the raw number, and an exception leaves
                // address as an empty string.
                if (person != null) {
                	try {
                		Uri personUri = android.provider.Contacts.People.CONTENT_URI;
                		Cursor c2 = context.getContentResolver().query(personUri, new String[] {android.provider.Contacts.People.DISPLAY_NAME},"People._id =?",new String[] {person}, null);
                		if(c2 != null && c2.moveToFirst()){
                			address = c2.getString(0);
                		}
                		// The lookup cursor is closed whether or not a row matched.
                		if (c2 != null)
                			c2.close();
            		} catch (Exception e1) {
            			address = "";
            		}			            	
                }
                
                Date theDate = new Date();
                // The date column holds epoch milliseconds as text.
                theDate.setTime(Long.parseLong(date));
                
                SMS sms = new SMS();
                sms.address = address;
                sms.phone = phone;
                sms.date = sdf.format(theDate).toString();
                sms.message = body;
                messages.add(sms);
                
                // count is checked after each add: values 0 to 22 pass through here, so the row
                // seen with count 22 is the last one added.
                if (count > 21) 
                	break;
                else
                	count++;
            } while (c.moveToNext());
        }
        // The inbox cursor is closed on every path that got one, including an empty result.
        if (c != null)
        	c.close();
    	
    }
    
	/**
	 * Public entry to rebuild the deck, for example when a message arrives; a non-null bundle's
	 * message is shown in front. indexShowing is not changed here.
	 */
	public void updateSMSs(Bundle b) {

		drawSMSs(b);
	}
    
}
