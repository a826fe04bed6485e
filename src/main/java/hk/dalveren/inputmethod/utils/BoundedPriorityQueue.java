/*
 * Holds at most the capacity given to the constructor and keeps the smallest elements in ascending
 * natural order. Each add writes into a spare slot and sorts the live range; when that fills the
 * array, the largest element is dropped by shrinking the count. Removal operations are not
 * supported.
 */
package hk.dalveren.inputmethod.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class BoundedPriorityQueue<E extends Comparable<E>> implements Collection<E> {

	/**
	 * Reads the outer array and count directly, so an add during iteration is visible to it.
	 */
	private class QueueIterator<E> implements Iterator<E> {
		private int cur = 0;
		
		public boolean hasNext() {
			return cur < mSize;
		}
		public E next() {
			return (E)mData[cur++];
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	private Object[] mData;
	private int mSize;
	
	public BoundedPriorityQueue(int size) {
		// The spare slot takes the new element before the largest is dropped: with size 2 holding
		// 5 and 7, adding 3 sorts to 3, 5, 7 and the count falls back to 2, leaving 3 and 5.
		mData = new Object[size +1]; // One extra room
		mSize = 0;
	}
	
	public boolean add(E object) {
		mData[mSize++] = object;
		Arrays.sort(mData, 0, mSize);
		if (mSize == mData.length) {
			mSize--;
		}
		return true;
	}

	public boolean addAll(Collection<? extends E> objs) {
		for (E obj : objs) {
			add(obj);
		}
		return true;
	}

	public void clear() {
		mSize = 0;
	}

	public boolean contains(Object object) {
		boolean result = false;
		for (int i = 0; i < mSize; i++) {
			if (mData[i].equals(object)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean containsAll(Collection<?> collection) {
		for (Object o : collection) {
			if (!contains(o)) return false;
		}
		return true;
	}

	public boolean isEmpty() {
		return mSize == 0;
	}

	public Iterator<E> iterator() {
		return new QueueIterator<E>();
	}

	public boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return mSize;
	}

	public Object[] toArray() {
		// Returns the backing array itself, one longer than the capacity; slots from size() on
		// hold dropped or null entries.
		return mData;
	}

	public <T> T[] toArray(T[] array) {
		throw new UnsupportedOperationException();
	}

}
