/*
 * Binds Gmail conversation rows from a Cursor, filling in four fields: a shortened subject, a
 * date, a sender line and a snippet. Each date is formatted with the device's 12/24-hour and
 * date-format settings, which are read once in the constructor. The sender line is built by
 * convertFrom from a newline-separated field. newView inflates item_gmail and binds it straight
 * away.
 */
package com.norrinor.FlyScreen.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Gmail ArrayAdapter
 * @category Adapter
 */
public class GmailAdapter extends CursorAdapter {
  
  /**
   * Device TIME_12_24 setting; null or "12" selects 12-hour time.
   */
  String hoursType;
  /**
   * Device date pattern; when null, the Util default date string is used.
   */
  String dateFormat;
  
  public GmailAdapter(Context context, Cursor c) {
    super(context, c);

    // Both settings are read only here, so a later change on the device is seen only by a new
    // adapter.
    hoursType = Settings.System.getString( context.getContentResolver(), Settings.System.TIME_12_24  );
    dateFormat = Settings.System.getString( context.getContentResolver(), Settings.System.DATE_FORMAT);
    
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // Obtenemos referencias a los elementos de la vista
    TextView summary = (TextView) view.findViewById(R.id.rowSubject);
    TextView date = (TextView) view.findViewById(R.id.rowDate);
    TextView from = (TextView) view.findViewById(R.id.rowFrom);
    TextView content = (TextView) view.findViewById(R.id.rowContent);

    // Extraemos el contenido del cursor
    String summaryText = cursor.getString(cursor.getColumnIndex("subject"));
    // Subjects longer than 18 characters keep their first 17 plus "..."; a 25-character subject
    // becomes 20 characters, while an 18-character one is kept whole.
    if (summaryText.length() > 18){
      summaryText = summaryText.substring(0, 17) + "...";
    }
    summary.setText(summaryText);
    
    Calendar cal = Calendar.getInstance();
    // The date column holds epoch milliseconds.
    cal.setTime(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
    
    date.setText(getDate(cal));

    String fromText = cursor.getString(cursor.getColumnIndex("fromAddress"));

    from.setText(convertFrom(fromText));

    String _content = cursor.getString(cursor.getColumnIndex("snippet"));

    content.setText(_content);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Inflamos la vista a partir del xml
    View v = LayoutInflater.from(context).inflate(R.layout.item_gmail, parent, false);

    bindView(v, context, cursor);

    return v;
  }
  
  public String getDate(Calendar calendar){
    // Si es hoy le aplicamos formato 12/24 horas a la hora.
    String strCal = "";
    Calendar now = Calendar.getInstance(); 

    // Treats a date as today when Util renders both now and the item as the same date string;
    // today shows only the time.
    if (Util.CalendarToStringDate(now).equals(Util.CalendarToStringDate(calendar))) {
        
      // Today.
      if (hoursType == null || "12".equals(hoursType)){
        // 12 hours (default).
        strCal += Util.CalendarToStringTime12(calendar);
      }else{
        // 24 hours.
        strCal += Util.CalendarToStringTime24(calendar);
      }
    } else {
      
      if (dateFormat == null){
        // Default device format.
        strCal += Util.CalendarToStringDate(calendar);
      }else{
        // CUstom date format.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        strCal += sdf.format(calendar.getTime());
      }
    }
    return strCal;
  }

  /**
   * Converts From 0AUTHOR 1origin 2From 3AUTHOR 4from 5AUTHOR 6 -5 .... to:
   * (from,from,from (origin))
   * 
   * @param from
   */
  public static String convertFrom(String from){
      StringBuilder sb = new StringBuilder();
      String[] strArr = from.split("\\n");
      String conversation = "";
      int i = 2;
      sb.append("» ");
      if ("n".equals(strArr[0])){
          conversation = " ("+strArr[1]+")";
          i = 4;
      }
      for ( ;i<strArr.length; i = i+3){
          if ("".equals(strArr[i].trim())){
            sb.append("Me, ");
          }else{
            sb.append(strArr[i]).append(", ");
          }
      }
      // The "» " prefix is 2 characters, so the trailing ", " is cut only when at least one sender
      // was added; with none the result stays "» ".
      if (sb.length() > 2)
          sb.replace(sb.length()-2, sb.length(),"");
      sb.append(conversation);

      return sb.toString();
  }

}
