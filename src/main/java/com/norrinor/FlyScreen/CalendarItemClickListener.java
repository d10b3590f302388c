/*
 * Handles a tap on a day cell of a month grid by opening a popup that lists that day's calendar
 * events. When the hosting CustomControlView reports a locked screen, only its padlock is shown.
 * Otherwise the cell's text becomes a day of the current month, and a GMT time range for that day
 * is used to query the calendar instances provider. For each instance, a second query on the
 * events provider supplies its title and all-day flag. Each row becomes one string, either a time
 * range above the title or the title alone, and the strings feed a plain list adapter in the
 * dialog.
 */
package com.norrinor.FlyScreen;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarItemClickListener implements View.OnClickListener {

    static long firstClick = 0;
    
	public void onClick(final View view) {
		
		// The cast requires the tapped cell to belong to a CustomControlView context, which
		// supplies the lock state and the padlock.
		final CustomControlView ccv = (CustomControlView)view.getContext(); 
		
		if (ccv.screenLocked){
			ccv.showPadlock();
		}
		else 
		{
			final Dialog mDialog = new Dialog(view.getContext(), R.style.MyDialog);
			
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			mDialog.setContentView(R.layout.calendar_popup);
			mDialog.setTitle("");
			
			Button ButtonClose = (Button) mDialog.findViewById(R.id.ButtonCalendarClose);
			ButtonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mDialog != null && mDialog.isShowing())
					{
						mDialog.dismiss();
					}
				}
			});
			
			TextView title = (TextView) mDialog.findViewById(R.id.TextViewTitle);
			
			//get the clicked day
			final int day = Integer.parseInt(((TextView)view).getText().toString());
			// The cell's text must be a plain integer, or parseInt throws. Month and year come
			// from the current date, so tapping 12 during March makes the title show March 12 in
			// the MMM dd pattern, in local time.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, day);
			
			String DATE_FORMAT = "MMM dd";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			String formatedDate = sdf.format(calendar.getTime());
			
			title.setText(formatedDate);
			
			//set startTime to 00:00:01 o'clock 
	        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			// After the switch to GMT, the day is set again together with the time, so the query
			// range is the tapped day read in GMT rather than in local time. Start is one second
			// past midnight and end is one minute before midnight, so the day's last minute lies
			// outside the range.
			calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            long start = calendar.getTimeInMillis();
            
            //set endTime to 23:59:00 o'clock
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 0);
            long end = calendar.getTimeInMillis();
    
            //get all the events for a given day
            Uri alertsUri = Uri.parse(String.format("content://calendar/instances/when/%d/%d", start, end));
            // Columns 0, 1 and 2 of each instance row are read below by position as event id,
            // begin and end, so this order must stay.
            String[] projection = new String[] { "event_id", "begin", "end"};
            final Cursor alertsCursor = view.getContext().getContentResolver().query(alertsUri, projection, null, null, null);
            
            final ListView lv = (ListView) mDialog.findViewById(R.id.ListView01);
            final ArrayList<String> names = new ArrayList<String>(); //array of strings
            
            if (alertsCursor != null)
            {
                if (alertsCursor.moveToFirst()) 
                {
                	int id_col;
                	String id;
                	String startTime;
                	String endTime;
                	String eventTitle;
                	Uri uriInternal;
                	String[] projectionInternal;
                	Cursor cursorInternal;
                	
                	// A null setting is treated like 12, so 24-hour output appears only when the
                	// setting holds some other value.
                	String hoursType = Settings.System.getString( view.getContext().getContentResolver(), Settings.System.TIME_12_24 );
                	
                	do 
   					{
                		id_col = 0;
                		id = alertsCursor.getString(id_col);
                		startTime = alertsCursor.getString(1);
                		endTime = alertsCursor.getString(2);
                		
                		//get event name
                		eventTitle = "";
                        uriInternal = Uri.parse("content://calendar/events");
                        projectionInternal = new String[] {"_id", "title", "allDay"};
                        // The event id from the instance row is concatenated into the selection. A
                        // missing event row leaves the title empty, and it is then shown as
                        // UNKNOWN.
                        cursorInternal = view.getContext().getContentResolver().query(uriInternal, projectionInternal, "Events._id  = "+id, null, null);
                        
                        if (cursorInternal != null && cursorInternal.moveToFirst())
                            eventTitle = cursorInternal.getString(1);
                        
                        if (eventTitle == null || eventTitle.length() == 0)
                            eventTitle = "UNKNOWN";
                        
                        String text = "";
                        
                        int i = 2; //we want the 3rd column (allDay)
                        // moveToFirst above left the cursor on the first row, so the all-day flag
                        // is read there, and no matching row counts as a timed event. The cursor
                        // is closed before formatting, so no event cursor stays open from one
                        // instance to the next.
                        int allDay = (cursorInternal != null && cursorInternal.getCount() > 0) ? cursorInternal.getInt(i) : 0;
                        if (cursorInternal != null)
                            cursorInternal.close();
                        // All-day events show the title alone, with no time line.
                        if (allDay != 1)
                        {
	                        //get time of the event 
	                        Calendar cal1 =  Calendar.getInstance();  
	                        // Both ends are shown in GMT, the same zone the query range was built
	                        // in.
	                        cal1.setTimeZone(TimeZone.getTimeZone("GMT"));
	                        cal1.setTimeInMillis(Long.parseLong(startTime));
	      
	                        Calendar cal2 =  Calendar.getInstance();  
	                        cal2.setTimeZone(TimeZone.getTimeZone("GMT"));
	                        if (endTime != null) 
	                        {
	                        	cal2.setTimeInMillis(Long.parseLong(endTime));
	                        } 
	                        else 
	                        {
	                        	// Without an end value, the shown range runs one hour (3,600,000
	                        	// ms) past the start, and ??? is appended so the guessed end
	                        	// stands out.
	                        	cal2.setTimeInMillis(Long.parseLong(startTime) + 1000 * 60 * 60);	//we set 1h duration  
	                        }
	                        
	                        if (hoursType == null || "12".equals(hoursType))
	                        {
	                        	text += Util.CalendarToStringTime12(cal1);
								text += " - " + Util.CalendarToStringTime12(cal2);
	                        }
	                        else
	                        {
	                        	text += Util.CalendarToStringTime24(cal1);
	                        	text += " - " + Util.CalendarToStringTime24(cal2);
	                        }
	                        if (endTime == null)
	                        	text += "???";
	                        text += "\n";
                        }
                        text += eventTitle;
                        names.add(text);
                        
   					} 
                	while (alertsCursor.moveToNext());
                }
                // The instance cursor is closed whether or not it had rows. The adapter is set
                // only when the query returned a cursor, so a null cursor leaves the list empty
                // while the dialog still opens.
                alertsCursor.close();

                //get the events into the ListView
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(),
                		android.R.layout.simple_list_item_1, names);
                lv.setAdapter(adapter);
			}

			mDialog.show();
		}
	}
}
