/*
 * Receives incoming SMS broadcasts and sends a simpler broadcast that only this app's package can
 * receive. That broadcast carries the joined message text, the time and the sender address.
 */
package com.norrinor.FlyScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

public class SMSReceiverClass extends BroadcastReceiver {
	public SMSReceiverClass() {
	}

	public void onReceive(Context context, Intent intent) {

		SmsMessage[] smsMsg = getMessagesFromIntent(intent);

		Intent newIntent = new Intent(FlyScreenService.SMS_RECEIVED);
		newIntent.setPackage(context.getPackageName());
		try {
			// If parsing failed, smsMsg may be null. The resulting exception is ignored, and the
			// broadcast still goes out without the message extras.
			if (smsMsg.length > 0) {
				// a long message comes in several parts, in order
				String body = "";
				for (SmsMessage part : smsMsg)
					body += part.getMessageBody();
				newIntent.putExtra("message", body);
				// Time and sender are taken from the first part only, since every part belongs to
				// the same message.
				newIntent.putExtra("time", smsMsg[0].getTimestampMillis());
				newIntent.putExtra("address", smsMsg[0]
						.getDisplayOriginatingAddress());
			}
		} catch (Exception e) {
		}
		context.sendBroadcast(newIntent);
	}

	/**
	 * Rebuilds each PDU byte array from the "pdus" extra into an SmsMessage. A missing extra or
	 * bundle makes this return null, and a failed part can leave a null entry.
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] receivedSMS = null;
		Bundle bndl = intent.getExtras();
		try {
			Object[] pdus_obj = (Object[]) bndl.get("pdus");
			receivedSMS = new SmsMessage[pdus_obj.length];
			for (int n = 0; n < pdus_obj.length; n++) {
				byte[] byte_data = (byte[]) pdus_obj[n];
				receivedSMS[n] = SmsMessage.createFromPdu(byte_data);
			}
		} catch (Exception e) {
			Log.e("GetMessages", "fail", e);
		}
		return receivedSMS;
	}
}
