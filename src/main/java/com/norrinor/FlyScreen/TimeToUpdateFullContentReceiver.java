/*
 * Forwards each received broadcast to the running FlyScreenService as a full content update, and
 * does nothing when no service instance exists.
 */
package com.norrinor.FlyScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeToUpdateFullContentReceiver extends BroadcastReceiver{
	public void onReceive(Context context, Intent intent){
		FlyScreenService fss = FlyScreenService.getInstance();
		if(fss != null)
			fss.timeToUpdateFullContent();
	}
}
