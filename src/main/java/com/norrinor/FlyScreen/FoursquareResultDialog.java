/*
 * Builds a title-less dialog from a check-in result. On null it shows only the failure text.
 * Otherwise it shows the message, one row per score and per badge under headings, and the points
 * total. Tapping the footer dismisses it, and that dismissal also closes the parent dialog passed
 * in if it is still showing.
 */
package com.norrinor.FlyScreen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrinor.FlyScreen.foursquare.CheckinResult;

// Shows what Foursquare answered to a check-in: its message, the points with their total and the badges
public class FoursquareResultDialog extends Dialog {

	public FoursquareResultDialog(Context context, CheckinResult result, final Dialog parent) {
		super(context);
		// Window features have to be requested before setContentView, because the platform refuses
		// them once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.checkin_result_dialog);

		TextView message = (TextView) findViewById(R.id.checkin_result);
		if (result == null) {
			message.setText(R.string.checkin_failed);
		} else {
			message.setText(result.message);
			LinearLayout list = (LinearLayout) findViewById(R.id.result_list);
			// A heading is added only above a group that has entries, so a result without badges
			// shows no badges heading.
			if (!result.scores.isEmpty())
				addRow(list, context.getString(R.string.checkin_score));
			for (CheckinResult.Score score : result.scores)
				addRow(list, context.getString(R.string.checkin_points, score.points, score.message));
			if (!result.badges.isEmpty())
				addRow(list, context.getString(R.string.checkin_badges));
			for (String badge : result.badges)
				addRow(list, badge);
			TextView totals = (TextView) findViewById(R.id.totals);
			// The total was summed by the parser from each score's points, so scores of 5 and 3
			// show 8.
			totals.setText(context.getString(R.string.checkin_totals, result.total));
			totals.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.footer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		// the check-in dialog goes with its result
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// The parent may be null, and the isShowing check skips a parent dialog that has
				// already been closed.
				if (parent != null && parent.isShowing())
					parent.dismiss();
			}
		});
	}

	/**
	 * Rows are plain TextViews appended in call order, so each heading sits directly above its own
	 * items.
	 */
	private void addRow(LinearLayout list, String text) {
		TextView row = new TextView(getContext());
		row.setText(text);
		list.addView(row);
	}
}
