/*
 * A long-running service that brings up the lock-screen activity when the screen turns off,
 * disables the system keyguard, and schedules update alarms. Static fields hold the running
 * instance, a started flag and the keyguard lock, so killKeyguard and getFreshContent work only
 * after onCreate has run. onCreate registers the screen receivers and a call listener and records
 * the start time. onStart schedules the first alarm. timeToUpdate reschedules and then fetches
 * content off the main thread. onDestroy reverses the registrations, re-enables the keyguard and
 * adds the elapsed seconds to the stored uptime total.
 */
package com.norrinor.FlyScreen;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.ProtocolFacade;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;

public class FlyScreenService extends Service {
	public static final String TAG = "FlyScreen";

	public static final String TIME_TO_UPDATE = "com.norrinor.FlyScreen.TIME_TO_UPDATE";
	public static final String SMS_RECEIVED = "SMS_RECEIVED";
	public static final String UPDATE_DONE = "UPDATE_DONE";

	public static final String TIME_TO_UPDATE_FULL_CONTENT = "com.norrinor.FlyScreen.TIME_TO_UPDATE_FULL_CONTENT";

	/**
	 * The time the last update alarm was set for. setAlarm writes it.
	 */
	public static Calendar nextAlarm;

	private static boolean hasStarted = false;
	private static boolean hasDisabledKeyguard = false;
	static KeyguardManager mKeyguardManager = null;
	public static KeyguardManager.KeyguardLock mKeyguardLock = null;
	/**
	 * Set in onCreate and cleared in onDestroy. getFreshContent and timeToUpdateFullContent read
	 * it from worker threads.
	 */
	private static FlyScreenService instance = null;

	private TelephonyManager mTelMgr = null;
	private PhoneStateListener mPhoneListener = null;
	// brings the lock screen back when a call that lowered it ends
	private PhoneStateListener mCallListener = null;
	private Util util = null;

	/**
	 * The sync setting chosen by calculateSync, either the peak or the off-peak value.
	 */
	private String sync;
	private boolean isPeak = false;
	/**
	 * Minutes until the next update. It keeps its previous value when the sync setting matches
	 * none of the known strings.
	 */
	private int minutesToSchedule = 20;

	/**
	 * Read by the call listener. When a call ends while this is true, the lock screen is shown
	 * again.
	 */
	public boolean loweredByCall = false;

	AlarmManager alarms;
	PendingIntent alarmIntent;
	PendingIntent alarmIntentFullContent;
	TelephonyManager telephonyManager;

	/**
	 * Reloads settings on every broadcast. It loads once more only when the lock screen is enabled
	 * and the action is screen-on.
	 */
	BroadcastReceiver mIntentReceiverOn = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			util.load();
			if (util.isEnableLockScreen()
					&& intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				util.load();
			}
		}
	};

	/**
	 * On screen-off with the lock screen enabled, it creates the telephony manager and a listener
	 * the first time. It shows the lock screen only when no call is active. During a call it
	 * starts listening to call state instead.
	 */
	BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (util.isEnableLockScreen()
					&& intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Protocol.writeToFile("Service caught ACTION_SCREEN_OFF");
				if (mTelMgr == null) {
					mTelMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					if (mPhoneListener == null) {
						mPhoneListener = new PhoneStateListener() {
							public void onCallStateChanged(int state, String incomingNumber) {
								mTelMgr.getCallState();
							}
						};
					}
				}
				// only bring up the screen when no call is active, otherwise keep listening
				if (mTelMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					mTelMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
					bringupFlyScreen();
				} else {
					mTelMgr.listen(mPhoneListener,
							PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
		}
	};

	private Timer mTimer = null;

	public IBinder onBind(Intent intent) {
		return null;
	}

	
	public static boolean isStarted() {
		return hasStarted;
	}

	
	public static FlyScreenService getInstance() {
		return instance;
	}

	
	public static boolean hasDisabledKeyguard() {
		return hasDisabledKeyguard;
	}

	
	/**
	 * Does nothing before onCreate or while the keyguard is in restricted input mode.
	 * hasDisabledKeyguard keeps it to one disable until onDestroy re-enables the keyguard.
	 */
	public static void killKeyguard() {
		if (hasStarted && !hasDisabledKeyguard
				&& !mKeyguardManager.inKeyguardRestrictedInputMode()) {
					Protocol.writeToFile("Service !KeyguardRestrictedInput");
			mKeyguardLock.disableKeyguard();
			hasDisabledKeyguard = true;
		}
	}

	
	public void onCreate() {
		super.onCreate();

		alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(TIME_TO_UPDATE);
		// The two PendingIntents share request code 0 but carry different actions, so they stay
		// distinct and each can be cancelled on its own.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);

		Intent intentToFireFullContent = new Intent(
				TIME_TO_UPDATE_FULL_CONTENT);
		alarmIntentFullContent = PendingIntent.getBroadcast(this, 0,
				intentToFireFullContent, 0);

		hasStarted = true;
		FlyScreenService.instance = this;
		util = Util.getInstance(getApplicationContext());
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);

		// disable the keyguard automatically
		if (util.isEnableLockScreen()) {
			mKeyguardLock.disableKeyguard();
		}

		// register screen on
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_SCREEN_ON);
		this.registerReceiver(mIntentReceiverOn, filter2);

		// register screen off


		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		this.registerReceiver(mIntentReceiver, filter);

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// On going idle, it re-shows the lock screen only when loweredByCall is set. Going
		// off-hook clears the flag, so an answered call does not bring the screen back when it
		// ends.
		mCallListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				if (telephonyManager != null) {
					if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
						if (loweredByCall) {
							loweredByCall = false;
							bringupFlyScreen();
						}
					}else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
						loweredByCall = false;
					}
				}

			}
		};

		telephonyManager.listen(mCallListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		Protocol.writeToFile("service created: ");

		
		Calendar mCal = Calendar.getInstance();

		// Seconds since the epoch at startup. onDestroy subtracts this to find how long the
		// service ran.
		int timeStampWhenWeCameUp = (int) ((mCal.getTimeInMillis()) / 1000);
		util.setTimeStampWhenWeCameUp(timeStampWhenWeCameUp);
		util.save();

	}

	/**
	 * Peak counts only when now is strictly between today's start and end, because
	 * Calendar.compareTo returns -1, 0 or 1. A window whose start is after its end never counts as
	 * peak. With "Manual", the delay runs until the window's next edge. For example, start 08:00
	 * and now 20:30 off-peak moves start to tomorrow and gives 690 minutes.
	 */
	private void calculateSync() {
		Protocol.writeToFile("calculateSync");
		util = Util.getInstance(getApplicationContext());

		int hoursStart = util.getHourStartTime();
		int minutesStart = util.getMinuteStartTime();

		int hoursEnd = util.getHourEndTime();
		int minutesEnd = util.getMinuteEndTime();

		Calendar nowCal = Calendar.getInstance();
		Calendar startCal = Calendar.getInstance();
		startCal.set(Calendar.HOUR_OF_DAY, hoursStart);
		startCal.set(Calendar.MINUTE, minutesStart);

		Calendar endCal = Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY, hoursEnd);
		endCal.set(Calendar.MINUTE, minutesEnd);

		// peak if now is greater than start time and
		// now is less than end time, then we are in peak

		if (nowCal.compareTo(startCal) == 1 && nowCal.compareTo(endCal) == -1) {
			sync = util.getPeakSync();
			isPeak = true;
		} else {
			sync = util.getOffPeak();
			isPeak = false;
		}

		// now we can switch on the sync setting
		if ("Manual".equals(sync)) {
			// if we are in peak time, then schedule the next update
			// for the end of peak time
			if (isPeak) {
				minutesToSchedule = (int) (((endCal.getTimeInMillis() - nowCal
						.getTimeInMillis()) / 1000) / 60);
				Protocol.writeToFile("minutesToSchedule: "
						+ minutesToSchedule);
			} else {
				// now must in off peak
				if (startCal.getTimeInMillis() - nowCal.getTimeInMillis() < 0)
					startCal.add(Calendar.DAY_OF_MONTH, 1);

				minutesToSchedule = (int) (((startCal.getTimeInMillis() - nowCal
						.getTimeInMillis()) / 1000) / 60);
				Protocol.writeToFile("minutesToSchedule: "
						+ minutesToSchedule);
			}

		} else
		// fixed intervals of 2 hours, 1 hour, 1/2 hour, and Frequent (server
		// set) which is currently 20 minutes
		if ("Every 2 hours".equals(sync)) {
			minutesToSchedule = 120;
			Protocol.writeToFile("check every 120: ");
		} else if ("Every hour".equals(sync)) {
			minutesToSchedule = 60;
			Protocol.writeToFile("check every 60: ");
		} else if ("Every 30 minutes".equals(sync)) {
			minutesToSchedule = 30;
			Protocol.writeToFile("check every 30: ");
		} else if ("Frequent (server set)".equals(sync)) {
			minutesToSchedule = 20;
			Protocol.writeToFile("check every 20: ");
		}

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. The boolean
	 * extra, keyed by a string resource, marks the launch as coming from the service.
	 */
	void bringupFlyScreen() {
		
		util.load();
		Protocol.writeToFile("service bringupFlyscreen: ");

		try {
			Intent i = new Intent();
			i.setClass(getBaseContext(), CustomControlView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(this.getString(R.string.started_by_service),
					true);
			getBaseContext().startActivity(i);

		} catch (ActivityNotFoundException noSuchActivityError) {
			noSuchActivityError.printStackTrace();
		}
		
		util.load();
	}

	public void onDestroy() {
		instance = null;
		Protocol.writeToFile("service onDestroy");
		hasStarted = false;
		this.unregisterReceiver(mIntentReceiver);
		this.unregisterReceiver(mIntentReceiverOn);
		telephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
		if (mTelMgr != null && mPhoneListener != null) {
			mTelMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			mPhoneListener = null;
			mTelMgr = null;
		}
		mKeyguardLock.reenableKeyguard();
		hasDisabledKeyguard = false;

		if (mTimer != null)
			mTimer.cancel();

		
			util = Util.getInstance(getApplicationContext());
			Calendar nowtemp = Calendar.getInstance();
			int timeNow = (int) ((nowtemp.getTimeInMillis()) / 1000);
			// For example, startup at 1000 s and now at 4600 s adds 3600 seconds to the saved
			// total.
			int numSecondsUp = timeNow - util.getTimeStampWhenWeCameUp();
			int currentSecondsUp = util.getSecondsUp();
			currentSecondsUp += numSecondsUp;
			util.setSecondsUp(currentSecondsUp);
			util.save();
	}

	public boolean getFreshContent() {
		Protocol.writeToFile("service getFreshContent: ");

		// get the parameters and make the calls to the server
		// now get the info from the webservice
		int resultServer;
		// Uses the static instance, so this needs a created service. Only HTTP 200 counts as fresh
		// content.
		Protocol protocol = ProtocolFacade.setAccount(FlyScreenService.instance);
		// get response and do stuff
		resultServer = protocol.sendPost(FlyScreenService.instance, true);

		return resultServer == 200;

	}

	/**
	 * Any value other than -1 schedules exactly that many seconds ahead. -1 derives the delay from
	 * the sync settings and adds random jitter.
	 */
	public void setAlarm(int secondsForNextUpdate) {
		if (secondsForNextUpdate != -1) {
			nextAlarm = Calendar.getInstance();
			nextAlarm.add(Calendar.SECOND, secondsForNextUpdate);
			// Schedule the alarm!
			alarms.cancel(alarmIntent);
			alarms.set(AlarmManager.RTC, nextAlarm.getTimeInMillis(),
					alarmIntent);
		} else {
			calculateSync();
			if (minutesToSchedule != -1) {

				nextAlarm = Calendar.getInstance();
				nextAlarm.add(Calendar.MINUTE, minutesToSchedule);

				// create a random number of seconds between 0 and 360 (the
				// total spread)
				// half of it (180) will put the random number between -180 180
				// now we add or subtract the randomNumberOfSeconds

				// default for frequent updates
				int randomizeSeconds = 360;
				int timeOffsetSeconds = 0;
				// if we are in off peak, widen the spread and shift it earlier
				if ("Manual".equals(sync)) {
					if (!isPeak) {
						randomizeSeconds = 1200;
						timeOffsetSeconds = 600;
					}
				}

				// By default the jitter falls within [-180, 180) seconds. For Manual off-peak it
				// is nextInt(1200) - 600 - 600, within [-1200, 0), so the alarm fires up to 20
				// minutes early. For example, 690 minutes with a draw of 300 gives -900 seconds,
				// which is 675 minutes.
				Random random = new Random();
				int randomNumberOfSeconds = random.nextInt(randomizeSeconds); // [0,360)
				randomNumberOfSeconds -= (randomizeSeconds / 2); // [-180 180)
				randomNumberOfSeconds = randomNumberOfSeconds
						- timeOffsetSeconds;
				nextAlarm.add(Calendar.SECOND, randomNumberOfSeconds);

				Calendar nowCal = Calendar.getInstance();
				// if our alarm is in the past, then make it 5 minutes from now
				if (nextAlarm.getTimeInMillis() - nowCal.getTimeInMillis() < 0) {
					nextAlarm = nowCal;
					nextAlarm.add(Calendar.MINUTE, 5);
				}
				// Schedule the alarm!
				alarms.cancel(alarmIntent);
				alarms.set(AlarmManager.RTC, nextAlarm.getTimeInMillis(),
						alarmIntent);
			}
		}
	}

	/**
	 * Replaces any pending full-content alarm with one exactly secondsForNextUpdate from now. No
	 * jitter is added.
	 */
	public void setAlarmFullContent(int secondsForNextUpdate) {
		alarms.cancel(alarmIntentFullContent);

		Calendar twitterWidgetFullContentAlarm = Calendar.getInstance();
		twitterWidgetFullContentAlarm.add(Calendar.SECOND,
				secondsForNextUpdate);

		alarms.set(AlarmManager.RTC,
				twitterWidgetFullContentAlarm.getTimeInMillis(),
				alarmIntentFullContent);

	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Protocol.writeToFile("service start: ");
		// Each start command reschedules from the settings, replacing any pending update alarm.
		setAlarm(-1);

	}

	

	public void timeToUpdate() {
		// The next alarm is set before fetching, so scheduling continues even when the fetch
		// fails. Exceptions from the worker are swallowed, and UPDATE_DONE is broadcast only on a
		// 200 reply.
		setAlarm(-1);
		
		Thread thread = new Thread() {
			public void run() {
				try{
					if(getFreshContent()){
					Protocol.writeToFile("update done");
					Intent intent = new Intent(UPDATE_DONE);
					FlyScreenService.this.sendBroadcast(intent);
					}	
				}
				catch(Exception ex) {
				}		
				
			}

		};
		thread.start();
	}

	/**
	 * Sends the full-items request on a worker thread through the static instance. It does not
	 * schedule a further full-content alarm.
	 */
	public void timeToUpdateFullContent() {
		Thread thread = new Thread() {
			public void run() {

				Protocol protocol = Protocol
						.getInstance(FlyScreenService.instance
								.getApplicationContext());

				protocol.sendRequestFullItems(FlyScreenService.instance);

			}

		};
		thread.start();

	}

}
