/*
 * Keeps a fixed number of words in parallel arrays of words and frequencies, sorted by descending
 * frequency. Each add shifts lower entries down one place, and when full the lowest entry falls
 * off the end. The getters return the backing arrays, of which only the first getSize() entries
 * are valid.
 */
package hk.dalveren.inputmethod.utils;

import java.util.Arrays;
import java.util.List;

public class BoundedPriorityQueue3 {

	private int[] mFreqs;
	private String[] mWords;
	private int mSize;
	
	public BoundedPriorityQueue3(int size) {
		mFreqs = new int[size];
		mWords = new String[size];
		mSize = 0;
	}
	
	public void add(final char[] charWord, final int freq) {
		
		final int[]  freqs = mFreqs;
		final String[] words = mWords;
		final int size = mSize;
		
		final int insert_pos = findInsertionPosition(freq);
		
		if(insert_pos != size) {
			if(size < freqs.length) {
				// With room left, the last entry is first copied into the free slot, since the
				// loop below starts at size - 1.
				words[size] = words[size - 1];
				freqs[size] = freqs[size - 1];
				mSize++;
			}
			
			// When full, this overwrites the old last entry: with capacity 4 and frequencies 9, 7,
			// 7, 4, adding 7 gets position 3 and gives 9, 7, 7, 7.
			for(int i = size - 1; i > insert_pos; i--) {
				words[i] = words[i - 1];
				freqs[i] = freqs[i - 1];
			}
			
			words[insert_pos] = new String(charWord);
			freqs[insert_pos] = freq;
			return;
		}
		
		// A frequency at or below the lowest is appended only while space remains.
		if(size < freqs.length) {
			words[size] = new String(charWord);
			freqs[size] = freq;
			mSize++;
		}
	}
	
	// Frequencies are kept in descending order
	private int findInsertionPosition(int freq) {
		
		final int size = mSize;

		if(size == 0) {
			return 0;
		} else {
			final int[] freqs = mFreqs;
			if(freq <= freqs[size - 1]) {
				return size;
			} else if(freq > freqs[0]) {
				return 0;
			}

			//small array for the faster linear search:
			if(size <= 5)
			{
				// Index size - 1 is already known to be below freq, so the scan starts one
				// earlier.
				for(int i = size - 2; i >= 0; --i) {
					if(freq <= freqs[i]) {
						return i + 1;
					}
				}

				return 0;
			}

			//bigger arrays:
			int low = 0;
			int high = size - 1;
			while (low <= high) {
				final int midIndex = (low + high) >>> 1; // average

				int midVal = freqs[midIndex];

				if (freq < midVal) {
					//continue lower
					low = midIndex + 1; // low increases
				} else if (freq > midVal) {
					//continue upper
					high = midIndex - 1; // high decreases
				} else {
					//equal: insert after the run of equal values
					freq = midIndex + 1;
					while (freq < freqs.length) {
						if (freqs[freq] < midVal) {
							return freq;
						}
						freq++;
					}
					throw new RuntimeException("Unreachable code");
				}
			}
		    
			// Entries up to high exceed freq, so the scan returns the first smaller entry after
			// them.
			int pos = high;
			while (pos < freqs.length) {
				if (freqs[pos] < freq) {
					return pos;
				}
				pos++;
			}
			throw new RuntimeException("Unreachable code");
		}
	}
	
	public void clear() {
		mSize = 0;
	}

	public int getSize() {
		return mSize;
	}

	public String[] getWords() {
		return mWords;
	}

	public int[] getFreqs() {
		return mFreqs;
	}

	/**
	 * A view onto the backing array rather than a copy.
	 */
	public List<String> getWordList() { 
		return Arrays.asList(mWords).subList(0, mSize);
	}

}
