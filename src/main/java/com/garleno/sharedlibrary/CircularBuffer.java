/*
 * Stores up to a fixed number of items as a ring buffer: add writes at addLocation, removeFirst
 * reads at removeLocation, and both wrap at the array length. get(index) counts from the oldest
 * item.
 */
package com.garleno.sharedlibrary;

public class CircularBuffer<T> {
	
	private Object[] data;
	private int removeLocation = 0;
	private int addLocation = 0;
	private int size = 0;

	public CircularBuffer() {
		this.data = new Object[10];
	}

	public CircularBuffer(int maxSize) {
		this.data = new Object[maxSize];
	}

	public synchronized T removeFirst() {
		if (size > 0) {
			T value = get(0);
			removeLocation++;
			if (removeLocation >= data.length) {
				removeLocation = 0;
			}
			size--;
			return value;
		} else {
			return null;
		}
	}
	
	public synchronized void removeAll() {
		size = 0;
		addLocation = 0;
		removeLocation = 0;
	}

	/**
	 * When the buffer is full, the oldest item is dropped by advancing removeLocation before the
	 * new item overwrites its slot.
	 */
	public synchronized void add(T e) {
		if (size == data.length) {
			removeLocation++;
			if (removeLocation >= data.length) {
				removeLocation = 0;
			}
			size--;
		}
		data[addLocation] = e;
		addLocation++;
		if (addLocation >= data.length) {
			addLocation = 0;
		}
		size++;
	}

	public int size() {
		return size;
	}

	//note: the below function is not synchronized
	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (T) data[(removeLocation + index)%data.length];
	}

}
