/*
 * Appends numbers as ints or shorts into two lazily allocated arrays that share one size counter
 * and capacity, so each add advances the same index whichever array receives it. Once size reaches
 * capacity, both allocated arrays extend by the growth step, which then rises by 1000.
 */
package welroren.secsignerext;

import java.util.Arrays;

public class GrowableNumberBuffer {
	int[] values;
	short[] shortValues;
	
	int size;
	int capacity;
	int growth;
	
	public GrowableNumberBuffer(int initialCapacity) {
		this.capacity = initialCapacity;
		size = 0;
		growth = 1000;
	}
	
	private final void ensureIntCapacity() {
		if(values == null) {
			values = new int[Math.max(capacity, 16)];
		}
		if(size >= capacity) {
			capacity += growth;
			values = Arrays.copyOf(values, capacity);
			if(shortValues != null) {
				shortValues = Arrays.copyOf(shortValues, capacity);
			}
			grow();
		}
	}
	
	private final void ensureShortCapacity() {
		if(shortValues == null) {
			shortValues = new short[Math.max(capacity, 16)];
		}
		if(size >= capacity) {
			capacity += growth;
			shortValues = Arrays.copyOf(shortValues, capacity);
			if(values != null) {
				values = Arrays.copyOf(values, capacity);
			}
			grow();
		}
	}
	
	private final void grow() {
		growth += 1000;
	}
	
	public void addShort(short value) {
		ensureShortCapacity();
		shortValues[size++] = value;
	}
	
	public void addInt(int value) {
		ensureIntCapacity();
		values[size++] = value;
	}
	
	public int getInt(int index) {
		return values[index];
	}
	
	/**
	 * Returns the backing array, null before any addInt, whose length can exceed the number of
	 * values added.
	 */
	public int[] getValues() {
		return values;
	}
	
	public short[] getShortValues() {
		return shortValues;
	}
	
}
