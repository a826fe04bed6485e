/*
 * Looks up Chinese characters for one or two root codes in a table loaded from an asset into
 * memory. getWords maps the codes to a line of a 3-byte address table, reads the character records
 * at that address and ranks them in a bounded queue. Counts from the user character dictionary can
 * optionally boost the ranking, and code 25 on its own yields two fixed punctuation characters
 * instead.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import hk.dalveren.inputmethod.Settings;
import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class QuickDictionary extends ChineseCharDictionary{
	private static final String DICT_FILE = "quick.bin";
	private static final int USER_FREQ_RATE = 42;
	private ChineseUserCharDictionary mChineseUserCharDictionary;
	private final static String LOG_TAG = "QuickDictionary";
    
	private Context mContext;
	private byte[] mDict;
	private BoundedPriorityQueue3 mWordFreqs;
	private boolean mShowExtended;
	private char[] mTmpChar;

	public QuickDictionary(Context context, ChineseUserCharDictionary chineseUserCharDictionary, boolean showExtended) {
		mContext = context;
		mChineseUserCharDictionary = chineseUserCharDictionary;
		mShowExtended = showExtended;
		mWordFreqs = new BoundedPriorityQueue3(115);
		mTmpChar = new char[1];
		try{
			loadDictionary();
		}catch(Exception e){
			Log.e(LOG_TAG, "Error loading dictionary "+DICT_FILE);
		}
	}

	@Override
	public void loadDictionary() throws Exception {
		InputStream in = mContext.getAssets().open(DICT_FILE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int count = in.read(buf); count > 0; count = in.read(buf)){
			out.write(buf, 0, count);
		}
		in.close();
		mDict = out.toByteArray();
		System.out.println("Dict size "+mDict.length);
	}

	@Override
	public void close() {
		mDict = null;
	}
	
	@Override
	public List<String> getWords(char[] chars, int size) {
		// Only one or two codes are looked up; any other size returns null.
		if(size>0 && 3>size){
			if(size==1 && chars[0]==25){
				mWordFreqs.clear();
				mTmpChar[0] = '\uFF0C';
				mWordFreqs.add(mTmpChar, 0);
				mTmpChar[0] = '\u3002';
				mWordFreqs.add(mTmpChar, 0);
				return mWordFreqs.getWordList();
			}
			int line = getLineNumFor(chars, size);
			// A result of -1 here, or address 0 below, means no entry exists.
			if(line==-1) return null;
			
			int addr = read3Bytes(line*3);
			if(addr==0) return null;
			addr++;
			// The byte at the address is the record count. Each 3-byte record that follows is a
			// big-endian char and a flag byte, where bit 7 marks an extended character and the low
			// 7 bits are its frequency.
			int count = readByte(addr-1) & 0xFF;
			mWordFreqs.clear();
			for(int i=0;i<count;i++){
				char ch = readWord(addr);
				addr+=2;
				byte flag2 = readByte(addr);
				addr+=1;
				boolean isExtend = (flag2&0x80)!=0;
				if(mShowExtended || !isExtend){
					mTmpChar[0] = ch;
					int freq = flag2&0x7F;
					if(Settings.isUserFreqOrdering()) {
						// User counts are capped at 3, so the boost is at most 126; for example,
						// count 5 with freq 20 scores 146.
						int value = Math.min(mChineseUserCharDictionary.get(ch), 3);
						mWordFreqs.add(mTmpChar, value*USER_FREQ_RATE + freq);
					}
					else
						mWordFreqs.add(mTmpChar, freq);	
				}
			}
			return mWordFreqs.getWordList();
		}
		return null;
	}
	
	/*
	 * maps one or two root codes to their line in the address table
	 */
	private int getLineNumFor(char[] chars, int size){
		if(size==1){
			if(chars[0]>25) return -1;
			return chars[0];
		}
		else if(size==2){
			if(chars[0]>25 || chars[1]>24) return -1;
			return 25 + chars[0] * 25 + chars[1];
		}
		else{
			throw new RuntimeException("invalid root size: "+chars.length);
		}
	}

	private int read3Bytes(int pos) {
		return (mDict[pos] & 0xFF) << 16 | (mDict[pos+1] & 0xFF) << 8 | (mDict[pos+2] & 0xFF);
	}
	
	private char readWord(int pos) {
		return (char)((mDict[pos] & 0xFF) << 8 | (mDict[pos+1] & 0xFF));
	}
	
	/**
	 * Returns a signed byte, so callers mask it with 0xFF or test single bits.
	 */
	private byte readByte(int pos) {
		return (byte)(mDict[pos] & 0xFF);
	}

}
