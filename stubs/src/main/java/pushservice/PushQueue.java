/*
 * Stand-in for the outside push services (Apple APNs for iOS and OS X, Google GCM for Android)
 * that notifications for the mobile app are queued for. It keeps every enqueued notification in
 * order; nothing is sent on.
 */
package pushservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushQueue<T> {

	private final String service;
	private final List<T> queued = Collections.synchronizedList(new ArrayList<>());

	public PushQueue(String service) {
		this.service = service;
	}

	public void enqueue(T notification) {
		queued.add(notification);
		System.out.println("[" + service + " stand-in] queued " + notification);
	}

	/** The notifications enqueued so far, oldest first. */
	public List<T> getQueued() {
		return new ArrayList<>(queued);
	}
}
