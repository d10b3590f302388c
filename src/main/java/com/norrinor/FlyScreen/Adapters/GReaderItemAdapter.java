/*
 * Renders Google Reader items as list rows that show the headline, the origin, a read or unread
 * background and a star icon. Tapping the star starts a background thread that posts the opposite
 * star state through the Protocol singleton. The resulting code is passed to a Handler on the UI
 * thread. On "200" that Handler flips the item's starred flag and redraws the list; on any other
 * code it shows a toast that includes the code.
 */
package com.norrinor.FlyScreen.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.GReaderItem;
import com.norrinor.FlyScreen.protocol.Item;
import com.norrinor.FlyScreen.protocol.Protocol;

import java.util.List;

/**
 * GReader ArrayAdapter
 * @category Adapter
 */
public class GReaderItemAdapter extends ArrayAdapter<Item> {

  /**
   * Layout id inflated for every new row.
   */
  int resource;

  /**
   * The constructor casts the given Context to CustomControlView, so any other Context type fails
   * there with a ClassCastException.
   */
  CustomControlView context;
  public Util util;

  /**
   * Constructor
   * 
   * @param _context
   * @param _resource
   * @param _items
   */
  public GReaderItemAdapter(Context _context, int _resource,
                            List<? extends Item> _items) {
    super(_context, _resource, (List<Item>) _items);
    resource = _resource;
    context = (CustomControlView) _context;

  }

  /**
   * ViewHolder Google Reader
   */
  static class ViewHolderGReader {
    TextView rowText;
    TextView rowTextOrigin;
    ImageView star;
    View LinearLayoutItem;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ViewHolderGReader holder = null;
    // A recycled row already carries its holder in its tag; only a brand-new row is inflated and
    // given a holder.
    if (row == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                                                                         Context.LAYOUT_INFLATER_SERVICE);
      row = vi.inflate(resource, null);

      holder = new ViewHolderGReader();
      holder.rowText = (TextView) row.findViewById(R.id.rowText);
      holder.rowTextOrigin = (TextView) row.findViewById(R.id.rowTextOrigin);
      holder.LinearLayoutItem = (LinearLayout) row.findViewById(R.id.LinearLayoutItem01);
      holder.star = (ImageView) row.findViewById(R.id.ImageViewStar);
      row.setTag(holder);
    } else {
      holder = (ViewHolderGReader) row.getTag();
    }

    Item item = getItem(position);
    // The match is on the exact class, so a subclass of GReaderItem is not bound and its row keeps
    // whatever the recycled view last showed.
    if (item.getClass() == GReaderItem.class) {
      final GReaderItem gitem = (GReaderItem) item;

      // text
      holder.rowText.setText(gitem.getHeadline());
      holder.rowTextOrigin.setText(gitem.getOrigin());
      if (gitem.isRead()) {
        holder.LinearLayoutItem.setBackgroundColor(Color.rgb(255, 255, 255));
      } else {
        holder.LinearLayoutItem.setBackgroundResource(R.drawable.shape_1);
      }

      if (gitem.isStarred()) {
        holder.star.setImageResource(R.drawable.widget_greader_starred);
        // The tag records the state now shown ("+" starred, "-" not starred); the click thread
        // reads it to decide which state to send.
        holder.star.setTag("+");
      } else {
        holder.star.setImageResource(R.drawable.widget_greader_star);
        holder.star.setTag("-");
      }
      // The listener is replaced on every bind, so a recycled row's star always acts on the item
      // currently bound to it.
      holder.star.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
          // Created inside onClick on the UI thread, this Handler is bound to the main looper, so
          // handleMessage may safely touch views and the adapter.
          final Handler handlerCall = new Handler() {
            /**
             * If code is 200 -> finish Else error.
             */
            @Override
            public void handleMessage(Message message) {
              // Message toast: update result
              String code = (String) message.obj;
              // message.obj is the code built as code + "" on the worker thread, for example 200
              // becomes "200".
              if (code.equals("200")) {
                // the item keeps its new state; the row showing it now is drawn again from it
                gitem.setStarred(!gitem.isStarred());
                notifyDataSetChanged();
              } else {
                // Toast
                Toast mToast3 = Toast.makeText(
                                               context,
                                               context.getResources().getString(R.string.error_ocurred)
                                                   + " (" + code + ")" + "\n\n",
                                               Toast.LENGTH_LONG);
                mToast3.show();
              }
            }
          };
          // Calling in other Thread
          Thread thread = new Thread() {
            @Override
            public void run() {
              // star
              String star;
              // A "-" tag means the item is shown unstarred, so "+" is sent to star it; otherwise
              // "-" is sent to unstar it.
              if ((String) v.getTag() == "-") {
                star = "+";
              } else {
                star = "-";
              }

              // Runs on the worker thread; only the returned int code travels back to the UI.
              int code = Protocol.getInstance(context).sendPostMessageGReader(
                                                                              Protocol.getInstance(context).getSendUrlTemplateForGReader(),
                                                                              gitem.getId(), star, "0",
                                                                              "0", "0");

              // what is 1, but handleMessage ignores it and reads only obj.
              Message message = handlerCall.obtainMessage(1, code + "");
              handlerCall.sendMessage(message);

            }
          };
          thread.start();

        }
      });

    }

    // The row is returned even when the item was not bound.
    return row;
  }
}
