/*
 * Renders Twitter-style IMItem rows showing the sender, the message, a relative time and a profile
 * image. The image is fetched through an ImageDownloader created on first use. Each row's
 * background and text are chosen among three cases: a direct message starting "d ", a message
 * containing part of the username, or a plain message.
 */
package com.norrinor.FlyScreen.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.ImageDownloader;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.protocol.IMItem;

import java.util.List;

/**
 * Twitter ArrayAdapter
 * 
 * @category Adapter
 */
public class TwitterItemAdapter extends ArrayAdapter<IMItem> {

  int resource;
  /**
   * Created lazily by getImageDownloader and reused for every row of this adapter.
   */
  ImageDownloader imageDownlader;
  /**
   * The constructor casts the Context to CustomControlView, which fails for any other Context.
   */
  CustomControlView context;

  /**
   * 
   * @param _context
   * @param _resource
   * @param _items
   */
  public TwitterItemAdapter(Context _context, int _resource, List<IMItem> _items) {
    super(_context, _resource, _items);
    resource = _resource;
    context = (CustomControlView) _context;
  }

  static class ViewHolder {
    TextView rowText;
    TextView rowText2;
    TextView rowText3;

    ImageView rowImage;
    ImageView rowImage2;
    View linearLayoutItem;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ViewHolder holder = null;
    if (row == null) {
      LayoutInflater vi = (LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = vi.inflate(resource, null);

      holder = new ViewHolder();
      holder.rowText = (TextView) row.findViewById(R.id.rowText);
      holder.rowText2 = (TextView) row.findViewById(R.id.rowText2);
      holder.rowText3 = (TextView) row.findViewById(R.id.rowText3);

      holder.rowImage = (ImageView) row.findViewById(R.id.rowImage);
      holder.rowImage2 = (ImageView) row.findViewById(R.id.rowImage2);
      holder.linearLayoutItem = (View) row.findViewById(R.id.LinearLayoutItem01);

      row.setTag(holder);
    } else {
      holder = (ViewHolder) row.getTag();
    }

    IMItem item = getItem(position);

    // The match is on the exact class, so subclasses of IMItem leave the recycled row unchanged.
    if (item.getClass() == IMItem.class) {
      IMItem imitem = item;

      // Icon profile
      holder.rowText.setPadding(5, 1, 5, 0);
      // Reset on every bind because the direct-message branch turns this text white.
      holder.rowText.setTextColor(Color.rgb(37, 172, 215));

      // The default profile drawable is set before the fetch so a recycled row does not keep the
      // previous user's image.
      holder.rowImage.setImageResource(R.drawable.profile);

      // Any exception from the fetch is dropped, leaving the default drawable in place.
      try {
        getImageDownloader().fetchDrawableOnThread(context, imitem.getReplyIcon(),
                                                   holder.rowImage);
      } catch (Exception e) {
        // null pointer Exception
      }

      holder.rowImage.setPadding(5, 5, 0, 0);
      holder.rowImage.setScaleType(ImageView.ScaleType.FIT_START);
      // Converts 50 dp to pixels; at density 1.5 the maximum width is 75 px.
      float scale = context.getResources().getDisplayMetrics().density;
      int dpWidthInPx = (int) (50 * scale);
      holder.rowImage.setMaxWidth(dpWidthInPx);
      holder.rowImage.setAdjustViewBounds(true);

      holder.rowText2.setPadding(5, 0, 5, 0);
      holder.rowText3.setPadding(5, 0, 5, 0);

      holder.rowText2.setTextColor(Color.rgb(0, 0, 0));
      holder.rowText3.setTextColor(Color.rgb(97, 97, 97));

      // number of chars of the username skipped before looking for it in
      // the message; short usernames are matched whole
      int namePos = 8;
      if (imitem.getUsername().length() < 9) {
        namePos = 0;
      }

      // DIRECT MESSAGE
      if (imitem.getMessage().toString().startsWith("d ")) {
        holder.linearLayoutItem.setBackgroundColor(Color.rgb(219, 237, 251));
        // text
        holder.rowText.setText(imitem.getFrom());
        holder.rowText.setTextColor(Color.rgb(255, 255, 255));
        holder.rowText2.setText(imitem.getMessage().substring(2));
        holder.rowText3.setText(imitem.getDiffTime());

      } // RE USER MESSAGE
      else if (imitem.getMessage().toString()
          .contains(imitem.getUsername().substring(namePos))) {
        holder.linearLayoutItem.setBackgroundColor(Color.rgb(230, 252, 228));
        // text
        holder.rowText.setText(imitem.getFrom());
        holder.rowText2.setText(imitem.getMessage());
        holder.rowText3.setText(imitem.getDiffTime());

      } // NORMAL WITHOUT RE MESSAGE
      else {
        holder.linearLayoutItem.setBackgroundColor(Color.rgb(255, 255, 255));
        // text
        holder.rowText.setText(imitem.getFrom());
        holder.rowText2.setText(imitem.getMessage());
        holder.rowText3.setText(imitem.getDiffTime());
      }
    }

    return row;
  }

  /**
   * Creates the downloader on first call and returns the same instance afterwards.
   */
  private ImageDownloader getImageDownloader() {
    if (imageDownlader == null) {
      imageDownlader = new ImageDownloader(context);
    }
    return imageDownlader;
  }

}
