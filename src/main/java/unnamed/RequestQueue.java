package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Prioritized queue for transport requests.
 */
public class RequestQueue {
	/**
	 * Index 0 is the head, so it is the next request take() returns.
	 */
	private List<Request> items = new ArrayList<>(); 

/**
 * Constructor
 */
public RequestQueue() {}

/**
 * Add a request at default priority
 * @param r the request
 */
public synchronized void add(Request r) {
	items.add(r);
	// This wakes every thread blocked in take().
	notifyAll();
}

/**
 * Add a request at specified priority; priority 900 puts it at the head
 * of the queue, any other value at the tail
 * @param r the request
 * @param p the request priority
 */
public synchronized void addWithPriority(Request r, int p) {
	// Only 900 jumps the queue. 100 and every other value append at the tail. A later 900 request
	// goes ahead of an earlier one.
	if (p == 900) {
		items.add(0, r);
		notifyAll();
	} else if (p == 100) {
		add(r);
	} else {
		add(r);
	}
}

/**
 * Take the next request off the queue
 * @exception InterruptedException if interrupted blocked on empty queue
 */
public synchronized Request take()
throws InterruptedException {
	// The emptiness check is re-tested after each wake, because another taker may already have
	// drained the queue.
	while (items.isEmpty())
		wait();
	return items.remove(0);
}

/**
 * Check for empty queue
 * @return true if empty
 */
public synchronized boolean isEmpty() {
	return items.isEmpty();
}

/**
 * Clear the queue
 */
public synchronized void clear() {
	items.clear();
}

}
