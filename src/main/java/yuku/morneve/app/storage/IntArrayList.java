/*
 * Keeps ints in an array buffer that doubles when full, avoiding boxing. It offers only appending,
 * indexed reads and the count.
 */
package yuku.morneve.app.storage;

import java.util.Arrays;

/** A growable list of ints. */
public class IntArrayList {
	private int[] buf;
	private int size;

	public IntArrayList() {
		this(16);
	}

	public IntArrayList(int initialCapacity) {
		// Capacity is at least 1, so doubling in add always grows the buffer; from a capacity of
		// 0, size * 2 would stay 0.
		buf = new int[Math.max(initialCapacity, 1)];
	}

	public void add(int value) {
		// A full buffer of 16 becomes 32, keeping the first 16 values.
		if (size == buf.length) buf = Arrays.copyOf(buf, size * 2);
		buf[size++] = value;
	}

	public int get(int index) {
		return buf[index];
	}

	public int size() {
		return size;
	}
}
