/*
 * Lists the widgets the user has selected in GalleryActivity, each with its title, a remove icon
 * and, only for the weather widget, an edit button. Removal is confirmed in a dialog and then
 * handled by removeWidget. removeWidget mutates the activity's public selectedWidgets list and
 * refreshes its mAdapter. Seven widget ids only clear a persisted Util flag. Any other widget is
 * also handed to the activity's protocol queue. showError is a standalone static dialog helper.
 */
package com.norrinor.FlyScreen.Adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.GalleryActivity;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.Iterator;
import java.util.List;

/**
 * Selected widget rearranging ArrayAdapter
 * @see GalleryActivity
 * @category Adapter
 */
public class GalleryReorderAdapter extends ArrayAdapter<Widget> {

  int resource;
  /**
   * Owning activity; its fields selectedWidgets, mAdapter, list and protocol are read and changed
   * directly.
   */
  GalleryActivity context;

  /**
   * Obtained with the application context, not the activity.
   */
  public Util util;
  ProgressDialog dialog;

  /**
   * Default creator
   * 
   * @param _context
   * @param _resource
   * @param _items
   */
  public GalleryReorderAdapter(GalleryActivity _context, int _resource,
                               List<? extends Widget> _items) {
    super(_context, _resource, (List<Widget>) _items);
    resource = _resource;
    context = _context;

    util = Util.getInstance(context.getApplicationContext());

  }

  /**
   * ViewHolder
   */
  static class ViewHolder {
    TextView line1;
    Button edit;
    ImageView icon;
    ImageView remove;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View row = convertView;
    ViewHolder holder = null;
    if (row == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                                                                         Context.LAYOUT_INFLATER_SERVICE);
      row = vi.inflate(resource, null);

      holder = new ViewHolder();
      holder.line1 = (TextView) row.findViewById(R.id.line1);
      holder.edit = (Button) row.findViewById(R.id.ButtonEditWidget);
      holder.remove = (ImageView) row.findViewById(R.id.ImageViewRemove);
      row.setTag(holder);
    } else {
      holder = (ViewHolder) row.getTag();
    }

    // set data
    final Widget widget = getItem(position);
    holder.line1.setText(widget.getTitle());

    // Reassigned on every bind so the dialog and the removal use this row's widget, not one left
    // over from a recycled row.
    holder.remove.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setTitle("Are you sure you want to delete the widget " + widget.getTitle()
                      + "?");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Removal happens only on OK; Cancel does nothing beyond the default dismiss.
            removeWidget(widget);
          }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });
        adb.create();
        adb.show();
      }
    });

    // weather widget
    if (Widget.WIDGET_ID_WEATHER == widget.getId()) {
      holder.edit.setVisibility(View.VISIBLE);
      // The widget travels in the button's tag, and the click handler reads it back from the
      // clicked view.
      holder.edit.setTag(widget);
      holder.edit.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          Widget widget = (Widget) view.getTag();
          context.addWeather(widget, null, true);
        }
      });
    } else {
      holder.edit.setVisibility(View.GONE);
    }

    return row;
  }

  /**
   * Remove widget from ArrayList
   * @param widget
   */
  public void removeWidget(Widget widget) {

    // Each of these seven ids clears its own Util flag, persists it with save(), removes the
    // widget with List.remove(Object) and returns early. These widgets are therefore never queued
    // to the protocol, and list.invalidateViews() is not called for them.
    if (widget.getId() == Widget.WIDGET_ID_CALENDAR) {

      util.setHasCalendarWidget(false);
      util.save();

      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();

      return;
    } else if (widget.getId() == Widget.WIDGET_ID_GMAIL) {

      util.setHasGmailWidget(false);
      util.save();

      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();

      return;
    } else if (widget.getId() == Widget.WIDGET_ID_SMS) {

      util.setHasSMSWidget(false);
      util.save();

      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();

      return;
    } else if (widget.getId() == Widget.WIDGET_ID_TUNEWIKI) {

      util.setHasTuneWikiWidget(false);
      // TuneWiki also resets its first-time flag before saving.
      util.setFirstTimeTuneWikiWidget(false);
      util.save();

      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();

      return;
    } else if (widget.getId() == Widget.WIDGET_ID_FSQUARE) {

      util.setHasFSquareWidget(false);

      util.save();

      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();

      return;
    } else if (widget.getId() == Widget.WIDGET_ID_NATIVE1) {
      util.setHasNative1Widget(false);
      util.save();
      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();
      return;
    } else if (widget.getId() == Widget.WIDGET_ID_NATIVE2) {
      util.setHasNative2Widget(false);
      util.save();
      context.selectedWidgets.remove(widget);
      context.mAdapter.notifyDataSetChanged();
      return;
    }

    /**
     * Remove from Array List
     */
    Iterator<Widget> it = context.selectedWidgets.iterator();
    while (it.hasNext()) {
      Widget w = it.next();
      if (w.getId() == widget.getId()) {
        context.selectedWidgets.remove(w);
        // Breaking right after the removal stops the loop before the iterator's next step can
        // detect that the list was changed behind it.
        break;
      }
    }

    // remove item from view
    context.mAdapter.notifyDataSetChanged();
    context.list.invalidateViews();

    // Queues one Object array holding the activity, its protocol, the string "2" and the removed
    // widget; the queue's handling is not part of this adapter.
    context.protocol.addToQueue(new Object[] { context, context.protocol,
      "2", widget });

  }

  /**
   * Show Error Dialog
   * @param context
   * @param title
   * @param msg
   */
  public static void showError(Context context, String title, String msg) {
    final String button1String = "OK";

    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    ad.setTitle(title);
    ad.setMessage(msg);

    ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int arg1) {
        // do nothing...
      }
    });
    ad.setCancelable(true);
    try {
      ad.show();
    } catch (Exception e) {
      // do nothing...
    }
  }
}
