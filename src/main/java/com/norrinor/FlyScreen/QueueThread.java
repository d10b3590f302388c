/*
 * Runs queued server requests on one background thread, one after another. Each packet is an
 * Object array of context, Protocol, a string code and a payload, and the code chooses the request
 * to send. The thread ends once it finds the queue empty.
 */
package com.norrinor.FlyScreen;

import android.content.Context;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueThread extends Thread {

	/**
	 * Thread-safe queue, so other threads can add packets while run() drains it.
	 */
	public ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<Object[]>();

	public void addToList(Object[] packet) {
		this.queue.add(packet);
	}

	@Override
	public void run() {

		Object[] data = null;
		Protocol protocol = null;
		Context context = null;

		// A packet added after the queue is seen empty is not handled here; a finished Thread
		// cannot be started again, so it needs a new QueueThread.
		while (this.queue.peek() != null) {

			data = this.queue.poll();

			try {
				context = (Context) data[0];
				protocol = (Protocol) data[1];
				String code = (String) data[2];

				if ("1".equals(code)) {
					int response_code = protocol.sendPostAddWidget(context, (Widget) data[3], false);
					// Any response other than 0, 403, 500 or 600 is stored as the widget's feed
					// id.
					if (response_code != 0 && response_code != 403 && response_code != 500 && response_code != 600)
						((Widget) data[3]).setFeedId(response_code);
				} else if ("2".equals(code)) {
					protocol.sendPostRemoveWidget(context, (Widget) data[3]);
				} else if ("3".equals(code)) {
					protocol.sendWidgetOrder(context, (ArrayList<Widget>) data[3]);
				} else if ("4".equals(code)) {
					((CustomControlView) context).callServer();
				}
			} catch (Exception e) {
				// A bad packet is logged and skipped, and the rest of the queue is still
				// processed.
				e.printStackTrace();
			}
		}
	}
}
