package com.megasoft.ikernel;

import java.util.ArrayDeque;

/**
 * First-in first-out queue shared between threads. The size is only the starting room: addItem
 * never blocks. A null item is refused.
 */
public class MSCola {
	private final ArrayDeque items;

	public MSCola() {
		this(16);
	}

	public MSCola(int size) {
		items = new ArrayDeque(size);
	}

	public synchronized void addItem(Object obj) {
		items.addLast(obj);
		notify();
	}

	/** Waits as long as it takes for an item. */
	public synchronized Object removeItem() throws InterruptedException {
		while (items.isEmpty()) wait();
		return items.removeFirst();
	}

	/** Waits at most millis for an item; null when none came. */
	public synchronized Object removeItem(int millis) throws InterruptedException {
		long fin = System.currentTimeMillis() + millis;
		while (items.isEmpty()) {
			long resta = fin - System.currentTimeMillis();
			if (resta <= 0) return null;
			wait(resta);
		}
		return items.removeFirst();
	}

	public synchronized int getCountObjects() {
		return items.size();
	}
}
