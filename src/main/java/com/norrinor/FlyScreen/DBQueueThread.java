/*
 * Runs queued database jobs for Protocol objects off the calling thread. Each entry is an Object
 * array of a Context, a Protocol and a method code, plus a Widget for codes "2" and "3". run
 * drains the queue once and returns when it is empty, so entries added later are not handled by
 * this thread.
 */
package com.norrinor.FlyScreen;

import android.content.Context;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DBQueueThread extends Thread {
	public ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<Object[]>();

	public void addToList(Object[] object) {
		queue.add(object);
	}

	@Override
	public void run() {
		// Unknown method codes are skipped. Any exception, including a wrong cast or a too-short
		// array, is printed and the loop continues with the next entry.
		while (queue.peek() != null) {
			Object[] obj = queue.poll();
			try {
				Context context = (Context) obj[0];
				Protocol protocol = (Protocol) obj[1];
				String method = (String) obj[2];
				if ("1".equals(method)) {
					protocol.saveToDb(context);
				} else if ("2".equals(method)) {
					Widget widget = (Widget) obj[3];
					protocol.saveToDbTwitter(context, widget);
				} else if ("3".equals(method)) {
					Widget widget = (Widget) obj[3];
					protocol.saveToDbFB(context, widget);
				} else if ("4".equals(method)) {
					protocol.loadFromDb(context);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
