/*
 * Suggests Chinese words for a pinyin letter string, using a four-section binary asset that
 * loadDictionary slices into byte arrays, each with its own read cursor. getWords first splits the
 * input into spelling segments by a breadth-first search over the spell trie, storing the matches
 * for each offset in SpellingCombinations. It then walks every segmentation with the fewest
 * segments, following the word trie segment by segment, and keeps the set of word caches whose
 * best score is highest. The words in that set are scored into a bounded priority queue and
 * returned together with the end offsets of their segments. All of this state lives in fields that
 * are reset on each call, so calls must not overlap.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;

import hk.dalveren.inputmethod.utils.BoundedPriorityQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class PinyinDictionary {
	private final static String DICT_FILE = "pinyin.bin";
	private final static int MAX_CANDIDATES = 100;
	private Context mContext;
	/**
	 * The spell trie leads letters to spell-cache addresses, the spell cache lists spelling
	 * indices, the word trie is keyed by spelling index and the word cache holds words with
	 * frequencies. Every lookup moves a section's pos, so readers set pos before reading.
	 */
	private ByteDict mDictSpellTrie;
	private ByteDict mDictSpellCache;
	private ByteDict mDictWordTrie;
	private ByteDict mDictWordCache;
	
	private BoundedPriorityQueue<WordFreq> mWordFreqs;
	
	/**
	 * Per-query search state, reset at the start of getWords.
	 */
	SpellingCombinations mComb = new SpellingCombinations();
	
	public PinyinDictionary(Context context) {
		mContext = context;
		mWordFreqs = new BoundedPriorityQueue<WordFreq>(MAX_CANDIDATES);
		// Load errors are printed and swallowed, so the object is still built even when the
		// sections stay null.
		try {
			loadDictionary();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The first 12 bytes hold four 3-byte big-endian section lengths, at offsets 0, 3, 6 and 9.
	 * The sections follow back to back from byte 12 in the order spell trie, spell cache, word
	 * trie, word cache. For example, lengths 100, 40, 600 and 900 place the word trie at bytes 152
	 * to 751.
	 */
	public void loadDictionary() throws Exception {
		InputStream in = mContext.getAssets().open(DICT_FILE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int count = in.read(buf); count > 0; count = in.read(buf)){
			out.write(buf, 0, count);
		}
		in.close();
		
		byte[] dict = out.toByteArray();
		int pos = 12;
		int length = read3BytesForPos(dict, 0);
		buf = new byte[length];
		System.arraycopy(dict, pos, buf, 0, buf.length);
		pos += length;
		mDictSpellTrie = new ByteDict(buf);
		
		length = read3BytesForPos(dict,  3);
		buf = new byte[length];
		System.arraycopy(dict, pos, buf, 0, buf.length);
		pos += length;
		mDictSpellCache = new ByteDict(buf);
		
		length = read3BytesForPos(dict, 6);
		buf = new byte[length];
		System.arraycopy(dict, pos, buf, 0, buf.length);
		pos += length;
		mDictWordTrie = new ByteDict(buf);
		
		
		length = read3BytesForPos(dict, 9);
		buf = new byte[length];
		System.arraycopy(dict, pos, buf, 0, buf.length);
		pos += length;
		mDictWordCache = new ByteDict(buf);
		
		System.out.printf("All: %d, SpellTrie: %d, SpellCache: %d, WordTire: %d, WordCache: %d\n", dict.length,
				mDictSpellTrie.dict.length,
				mDictSpellCache.dict.length,
				mDictWordTrie.dict.length,
				mDictWordCache.dict.length
				);
	}
	
	/**
	 * Reads a big-endian unsigned 24-bit value, so bytes 0x01 0x02 0x03 give 66051.
	 */
	private int read3BytesForPos(byte[] dict, int pos) {
		return (dict[pos] & 0xFF) << 16 | (dict[pos+1] & 0xFF) << 8 | (dict[pos+2] & 0xFF);
	}
	
	public void close() {
		mDictSpellTrie = null;
		mDictSpellCache = null;
		mDictWordTrie = null;
		mDictWordCache = null;
	}
	
	/**
	 * @param chars
	 * @param size number of characters to match words
	 * @return suggested words
	 */
	public Suggestion getWords(char[] chars, int size) {
		mWordFreqs.clear();
		
		mComb.reset(chars, size);
		// Offset 0 is queued as the first segment. With size 0 nothing is queued, no segmentation
		// completes and the empty Suggestion is returned.
		mComb.enqueue(0, 1);
		
		getSpellingIndices();
		getWordListRecursive(0);
		
		
		// maxWordCaches stays null when no segmentation reached the end of the spelling.
		if(mComb.maxWordCaches!=null){
			List<Integer> wordCacheAddrs = mComb.maxWordCaches.wordCacheAddrs;
			List<Integer> depths = mComb.maxWordCaches.depths;
			List<int[]> spellingEnds = mComb.maxWordCaches.spellingEnds;
			int i;
			for(i=0;i<wordCacheAddrs.size();i++) {
				// depth is zero-based, so depth+1 is the number of characters in each word of that
				// cache.
				getWordFreq(wordCacheAddrs.get(i), depths.get(i)+1, spellingEnds.get(i));
			}
			
			
			String[] words = new String[mWordFreqs.size()];
			int[][] ends = new int[mWordFreqs.size()][];
			i=0;
			for (WordFreq wf : mWordFreqs) {
				words[i] = wf.word;
				ends[i] = wf.ends;
				i++;
			}
			return new Suggestion(words, ends);
		}
		else{
			String[] words = new String[0];
			int[][] ends = new int[0][0];
			return new Suggestion(words, ends);
		}
	}

	/**
	 * A word-cache entry is a count byte, then count records, each made of `words` big-endian
	 * chars and one frequency byte. The score freq + words*255 puts every longer word above every
	 * shorter one. For example, a two-char word with freq 10 scores 520 and beats a one-char word
	 * with freq 255, which scores 510.
	 */
	private void getWordFreq(int wordCacheAddr, int words, int[] ends) {
		mDictWordCache.pos = wordCacheAddr;
		int count = mDictWordCache.readByte();
		
		char[] str = new char[words];
		for (int i = 0; i < count; i++) {
			for(int j=0 ; j<words ; j++) {
				str[j] = (char)mDictWordCache.readWord();
			}
			int freq = mDictWordCache.readByte();
			mWordFreqs.add(new WordFreq(new String(str), ends, freq + words*255));
		}
	}

	/*
	 * find all possible spelling combinations
	 */
	private void getSpellingIndices() {
		// Fewest segments of any complete segmentation seen so far.
		int minLength = Integer.MAX_VALUE;
		// The FIFO queue starts at offset 0 with count 1, so offsets are processed in order of
		// segment count.
		for(SpellingCombinations.NextStart from = mComb.next(); from!=null; from=mComb.next()){
			List<SpellingIndexPair> spellingIndexPairs = findNextSpellingStarts(mComb.spelling, from.start, from.length);
			for (SpellingIndexPair pair : spellingIndexPairs) {
				if(pair.end==mComb.spelling.length() && pair.minLength<minLength) minLength=pair.minLength;
				// Paths are extended only while they are shorter than the best complete
				// segmentation.
				if(pair.minLength<minLength){
					mComb.enqueue(pair.end, pair.minLength+1);
				}
			}
			mComb.addProcessed(from.start, spellingIndexPairs);
		}
	}
	
	
	
	/**
	 * Matches the spellings that start at from by walking the spell trie letter by letter. The
	 * first letter reads a root entry at c*4 made of a flag word and a cache word, where flag 0
	 * means no entry. Each later letter scans the previous child node: a count byte, then 5-byte
	 * entries of letter, flag word and cache word. Flag bit 15 marks a complete spelling, and the
	 * low 15 bits give the child node, with 0 meaning a leaf.
	 */
	private List<SpellingIndexPair> findNextSpellingStarts(String spelling, int from, int length) {
		List<SpellingIndexPair> spellingIndexPairs = new ArrayList<>();
		int lastSpellNodeAddr = -1;
		int lastSpellCacheAddr = -1;
		int cur;
		for(cur=from ; cur<spelling.length() ; cur++) {
			int c = spelling.charAt(cur);
			boolean isTerminal = false;
			int childAddr = -1;
			int spellCacheAddr = -1;
			
			mDictSpellTrie.pos = lastSpellNodeAddr;
			if(mDictSpellTrie.pos>=0){
				int count = mDictSpellTrie.readByte();
				for (int i = 0; i < count; i++) {
					int nodeC = mDictSpellTrie.readByte();
					if(c!=nodeC){
						// Skips the flag and cache words of the entry that did not match.
						mDictSpellTrie.pos+=4;
					}
					else{
						int flag = mDictSpellTrie.readWord(); 
						isTerminal = (0x8000 & flag) != 0;
						childAddr = 0x7FFF & flag;
						spellCacheAddr = mDictSpellTrie.readWord();
						break;
					}
				}
			}
			else{
				mDictSpellTrie.pos = c*4;
				int flag = mDictSpellTrie.readWord();
				if(flag==0){
					childAddr = -1;
					spellCacheAddr = -1;
				}
				else{
					isTerminal = (0x8000 & flag) != 0;
					childAddr = 0x7FFF & flag;
					spellCacheAddr = mDictSpellTrie.readWord();
				}
			}
			// No entry for this letter, so the walk stops with cur at the unmatched letter.
			if(spellCacheAddr<0) break;
			if(isTerminal) {
				spellingIndexPairs.add(new SpellingIndexPair(cur+1, spellCacheAddr, length));
				lastSpellNodeAddr = childAddr;
				lastSpellCacheAddr = spellCacheAddr;
			}
			else {
				lastSpellNodeAddr = childAddr;
				lastSpellCacheAddr = spellCacheAddr;
			}
			if(childAddr==0) break;
		}
		// If no complete spelling was found but the matched letters reached a node with children,
		// the prefix up to cur becomes one pair. For example, if letters 0 and 1 match and letter
		// 2 fails, the pair ends at 2.
		if(spellingIndexPairs.isEmpty() && lastSpellNodeAddr>0) spellingIndexPairs.add(new SpellingIndexPair(cur, lastSpellCacheAddr, length));
		// Pairs were added shortest first, so reversing puts the longest match first.
		Collections.reverse(spellingIndexPairs);
		return spellingIndexPairs;
	}
	
	/**
	 * Depth-first walk over the recorded offsets, with spellingIndexCaches as the stack of
	 * segments on the current path. When a path reaches the end of the spelling, a smaller segment
	 * count discards the earlier best. An equal count competes on maxFreq, and longer paths are
	 * ignored.
	 */
	private void getWordListRecursive(int from) {
		List<SpellingIndexPair> pairs = mComb.getProcessed(from);
		for (SpellingIndexPair pair : pairs) {
			mComb.spellingIndexCaches.add(new SpellingCombinations.SpellingIndexCache(from, pair.end, pair.spellCacheAddr));
			if (pair.end < mComb.spelling.length()) {
				getWordListRecursive(pair.end);
			} else {
				if (mComb.spellingIndexCaches.size() < mComb.minLength) {
					mComb.minLength = mComb.spellingIndexCaches.size();
					mComb.maxWordCaches = null;
				}
				if (mComb.spellingIndexCaches.size() <= mComb.minLength) {
					WordCaches wordCaches = getWordCache();
					if(mComb.maxWordCaches==null || mComb.maxWordCaches.maxFreq<wordCaches.maxFreq)
						mComb.maxWordCaches = wordCaches;
				}
			}
			// Pops this segment so the next pair starts from the same prefix.
			mComb.spellingIndexCaches.remove(mComb.spellingIndexCaches.size()-1);
		}
	}
	
	private WordCaches getWordCache(){
		WordCaches wordCaches = new WordCaches();
		getWordCacheRecursive(0, -1, wordCaches);
		return wordCaches;
	}
	
	/**
	 * Depth 0 reads 6-byte root entries at index*6, each a 3-byte child address and a 3-byte
	 * word-cache address. Deeper nodes at parentAddr hold a count word, then entries of a flag
	 * word followed by optional 3-byte child and word-cache addresses. Each cache found is scored
	 * as depth*255 plus the frequency of its first word.
	 */
	private void getWordCacheRecursive(int depth, int parentAddr, WordCaches wordCaches) {
		SpellingCombinations.SpellingIndexCache spellingIndexCache = mComb.spellingIndexCaches.get(depth);
		int[] spellingIndices = getSpellingIndex(spellingIndexCache.cacheAddress);
		
		int splIdxCur;
		if(depth==0){
			for(int spellingIndex : spellingIndices){
				mDictWordTrie.pos = spellingIndex * 6;
				int childAddr = mDictWordTrie.read3Bytes();
				int wordCacheAddr = mDictWordTrie.read3Bytes();

				mDictWordCache.pos = wordCacheAddr;
				// 1 for num, 2 for each char
				mDictWordCache.pos += (depth + 1) * 2 + 1;
				int freq = mDictWordCache.readByte();

				int[] spellingEnd = getSpellingEnd(mComb.spellingIndexCaches, depth);
				wordCaches.addWordCachesWithMaxFreq(wordCacheAddr, depth, depth*255+freq, spellingEnd);
				if (depth + 1 < mComb.spellingIndexCaches.size() && childAddr > 0) {
					getWordCacheRecursive(depth + 1, childAddr, wordCaches);
				}
			}
		}
		else {
			mDictWordTrie.pos = parentAddr;
			// In each flag, bit 15 marks a child address, bit 14 a word-cache address, and the low
			// 14 bits the spelling index. The loop merges the node's entries with spellingIndices
			// and relies on both being in ascending order.
			int count = mDictWordTrie.readWord();

			int splIdxCurIdx = 0;
			splIdxCur = spellingIndices[splIdxCurIdx];
			for (int i = 0; i < count; i++) {
				int flag = mDictWordTrie.readWord();
				int dictSplIndex = flag & 0x3FFF;
				/*
				 * try to get to the suitable splIdxXXX
				 */
				while (splIdxCur < dictSplIndex && splIdxCurIdx < spellingIndices.length - 1)
					splIdxCur = spellingIndices[++splIdxCurIdx];

				if (dictSplIndex == splIdxCur) {
					boolean hasChild = (flag & 0x8000) != 0, hasWordCache = (flag & 0x4000) != 0;
					int childAddr = -1, wordCacheAddr = -1;
					if (hasChild) {
						childAddr = mDictWordTrie.read3Bytes();
					}
					if (hasWordCache) {
						wordCacheAddr = mDictWordTrie.read3Bytes();
					}
					if (hasWordCache) {
						mDictWordCache.pos = wordCacheAddr;
						// 1 for num, 2 for each char
						mDictWordCache.pos += (depth + 1) * 2 + 1;
						int freq = mDictWordCache.readByte();
						int[] spellingEnd = getSpellingEnd(mComb.spellingIndexCaches, depth);
						wordCaches.addWordCachesWithMaxFreq(wordCacheAddr, depth, depth*255+freq, spellingEnd);
					}
					if (depth + 1 < mComb.spellingIndexCaches.size() && hasChild) {
						// The child walk moves the shared cursor; the next entry is read from here.
						int next = mDictWordTrie.pos;
						getWordCacheRecursive(depth + 1, childAddr, wordCaches);
						mDictWordTrie.pos = next;
					}
				}
				else if(dictSplIndex<splIdxCur){
					boolean hasChild = (flag&0x8000)!=0;
					boolean hasWordCache = (flag&0x4000)!=0;
					if(hasChild){
						mDictWordTrie.pos+=3;
					}
					if(hasWordCache){
						mDictWordTrie.pos+=3;
					}
				}
				else {
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the end offsets of segments 0 to depth, one for each character of a word found at
	 * that depth.
	 */
	private int[] getSpellingEnd(List<SpellingCombinations.SpellingIndexCache> spellingIndexCaches, int depth) {
		int[] result = new int[depth+1];
		for(int i=0 ; i<result.length ; i++){
			result[i] = spellingIndexCaches.get(i).end;
		}
		return result;
	}

	/**
	 * A spell-cache entry is a count byte followed by count big-endian 2-byte spelling indices.
	 */
	private int[] getSpellingIndex(int spellingIndexCacheAddr) {
		mDictSpellCache.pos = spellingIndexCacheAddr;
		int count = mDictSpellCache.readByte();
		int[] result = new int[count];
		for (int i = 0; i < result.length; i++) {
			result[i] = mDictSpellCache.readWord();
		}
		return result;
	}
	
	/**
	 * Every read is big-endian and unsigned and advances pos by its width.
	 */
	private static class ByteDict{
		byte[] dict;
		int pos;
		
		public ByteDict(byte[] dict) {
			this.dict = dict;
			this.pos = 0;
		}
		
		public int read3Bytes(){
			return (dict[pos++] & 0xFF) << 16 | (dict[pos++] & 0xFF) << 8 | (dict[pos++] & 0xFF);
		}
		
		public int readWord(){
			return (dict[pos++] & 0xFF) << 8 | (dict[pos++] & 0xFF);
		}
		
		public int readByte(){
			return (dict[pos++] & 0xFF);
		}
	}
	
	/**
	 * offsetResult maps a start offset to its matches, and spellingIndexCaches is the current
	 * path. minLength and maxWordCaches track the best path.
	 */
	static class SpellingCombinations {
		String spelling = null;
		Map<Integer, List<SpellingIndexPair>> offsetResult = new HashMap<>();
		Queue<NextStart> toProcessQueue = new LinkedList<>();
		int minLength = Integer.MAX_VALUE;
		List<SpellingIndexCache> spellingIndexCaches = new ArrayList<>(6);
		WordCaches maxWordCaches = null;

		private SpellingCombinations() {
		}

		public List<SpellingIndexPair> getProcessed(int from) {
			List<SpellingIndexPair> pairs = offsetResult.get(from);
			if (pairs == null)
				pairs = Collections.emptyList();
			return pairs;
		}

		/**
		 * length is the segment count for the segment that starts at pos.
		 */
		public void enqueue(int pos, int length) {
			if (pos < spelling.length() && !offsetResult.containsKey(pos))
				toProcessQueue.offer(new NextStart(pos, length));
		}

		public NextStart next() {
			return toProcessQueue.poll();
		}

		public void addProcessed(Integer key, List<SpellingIndexPair> spellingIndexPairs) {
			offsetResult.put(key, spellingIndexPairs);
		}

		public void reset(char[] chars, int size) {
			spelling = new String(chars, 0, size);
			offsetResult.clear();
			toProcessQueue.clear();
			spellingIndexCaches.clear();
			minLength = Integer.MAX_VALUE;
			maxWordCaches = null;
		}

		static class NextStart {
			int start;
			int length;

			private NextStart(int start, int length) {
				this.start = start;
				this.length = length;
			}
		}
 		

		static class SpellingIndexCache {
			int start;
			int end;
			int cacheAddress;

			public SpellingIndexCache(int start, int end, int cacheAddress) {
				this.start = start;
				this.end = end;
				this.cacheAddress = cacheAddress;
			}
		}
	}
	
	/**
	 * Holds one spelling match: its end offset, its spell-cache address and the segment count at
	 * which it was found.
	 */
	private static class SpellingIndexPair{
		int end;
		int spellCacheAddr;
		int minLength;
		
		private SpellingIndexPair(int end, int spellIndex, int minLength) {
			super();
			this.end = end;
			this.spellCacheAddr = spellIndex;
			this.minLength = minLength;
		}
		
		@Override
		public String toString() {
			return "("+end+ " "+spellCacheAddr+")";
		}
		
	}
	
	/**
	 * words[i] pairs with ends[i], which holds the end offset of each character's spelling.
	 */
	public static class Suggestion {
		private String[] words;
		private int[][] ends;
		
		public Suggestion(String[] words, int[][] ends) {
			super();
			this.words = words;
			this.ends = ends;
		}

		public String[] getWords() {
			return words;
		}

		public int[][] getEnds() {
			return ends;
		}
	}

	/**
	 * Parallel lists with one element per word cache; maxFreq is the highest score added, starting
	 * at 0.
	 */
	static class WordCaches {
		List<Integer> wordCacheAddrs = new ArrayList<Integer>(4);
		List<Integer> depths = new ArrayList<Integer>(4);
		List<int[]> spellingEnds = new ArrayList<int[]>(4);
		int maxFreq = 0;

		public WordCaches() {
			super();
		}

		public void addWordCachesWithMaxFreq(int wordCacheAddr, int depth, int freq, int[] spellingEnd) {
			wordCacheAddrs.add(wordCacheAddr);
			depths.add(depth);
			spellingEnds.add(spellingEnd);
			if (maxFreq < freq)
				maxFreq = freq;
		}
	}
	
	private static class WordFreq implements Comparable<WordFreq>{
		String word;
		int[] ends;
		int freq;
		
		public WordFreq(String word, int[] ends, int freq) {
			super();
			this.word = word;
			this.freq = freq;
			this.ends = ends;
		}

		@Override
		public int compareTo(WordFreq f2) {
			// Higher freq sorts first: returns -1 when this freq exceeds f2's, and 0 on a tie.
			return (f2.freq < freq) ? -1 : ((f2.freq == freq) ? 0 : 1);
		}
		
	}
}
