package com.norrinor.FlyScreen.Toast;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.norrinor.FlyScreen.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A dialog that uses the toast layout. With autoDissapear set, it dismisses itself 3000 ms after
 * being created.
 */
public class CustomToast extends Dialog 
{
	Timer mTimer;

	public CustomToast(Context context, int theme, String msg, boolean autoDissapear) 
    {
        super(context, theme);
        // Sets the view for the dialog, without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.toast);
        
        // Hide the Title Bar
        setTitle(null);
        // Get access to the TextView in res/layout/toast.xml
        TextView toast_message = (TextView) findViewById(R.id.toast_message);
        // Write the String, given as a Parameter, into the TextView
        toast_message.setText(msg);
        
        if (autoDissapear==true)
        {
		    // Make the Timer to set off the Dismiss
		    mTimer = new Timer();
		    RecurringTimerTask mRecurringTask = new RecurringTimerTask();
				
		    // This runs only once, despite the task's name. It fires on the Timer's own thread,
		    // not the UI thread.
		    mTimer.schedule(mRecurringTask, 3000 );
        }
    }

	class RecurringTimerTask extends TimerTask 
    {
        public RecurringTimerTask() 
        {
        }
        public void run() 
        {
            // Errors during dismissal are swallowed, so a dismiss that fails leaves the dialog
            // open.
            try
            {
    	        // its one task running, the timer's thread ends after it
    	        mTimer.cancel();
            	// Call the method that sets off the Dismiss 
    	        CustomToast.this.dismiss();
            }
            catch (Exception e) {
			}
        }
    }    
}
