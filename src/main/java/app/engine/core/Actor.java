package app.engine.core;

/**
 * A small queue of ints, filled by the event thread and emptied by the game thread. A push to a
 * full queue is dropped.
 */
public class Actor {

	protected int[] items;
	protected int head;
	protected int count;

	public Actor(int capacity) {
		items = new int[capacity];
	}

	public synchronized void push(int value) {
		if (count < items.length) {
			items[(head + count) % items.length] = value;
			count++;
		}
	}

	/**
	 * Returns 0 when the queue is empty.
	 */
	public synchronized int pop() {
		if (count == 0)
			return 0;
		int value = items[head];
		head = (head + 1) % items.length;
		count--;
		return value;
	}
}
