/*
 * Loads a reverse lookup table from an app asset and turns one Chinese character back into its
 * input-method key sequence. getReverseDictionary picks the asset, base and display table from the
 * current reverse lookup setting, so Settings.loadSettings must already have run. The constructor
 * reads the whole asset into memory, and get walks its header, index and packed records.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class ReverseDictionary2 {
	private static final String LOG_TAG = "ReverseDictionary";
	
	private byte[] mDict;
	private char[] mDisplayCodeTranslate;
	private int mBase;
	
	private static final int ALIGN = 3;
	
	/**
	 * Returns null when the reverse lookup setting is neither Changjie nor Stroke, and also before
	 * settings are loaded. Each base is one more than its display table's length, so digits 1..26
	 * or 1..6 index the table after one is subtracted.
	 */
	public static ReverseDictionary2 getReverseDictionary(Context parent) {
		ReverseDictionary2 rd = null;
		
		if (Settings.CHANGJIE.equals(Settings.getChineseReverseLookup())) {
        	char[] dctChangjie;
        	
        	if (Settings.isUseEnglishKeyForChangjie()) {
        		dctChangjie = new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 
                        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                        'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                        'Y', '\uff0f'};
        	} else {
        		dctChangjie = new char[] {'\u65e5', '\u6708', '\u91d1', '\u6728', '\u6c34', '\u706b', '\u571f',
                        '\u7af9', '\u6208', '\u5341', '\u5927', '\u4e2d', '\u4e00', '\u5f13',
                        '\u4eba', '\u5fc3', '\u624b', '\u53e3', '\u5c38', '\u5eff', '\u5c71',
                        '\u5973', '\u7530', '\u96e3', '\u535c', '\uff0f'};
        	}
        	
        	rd = new ReverseDictionary2(parent, dctChangjie, "changjieR.bin", 27);
        } else if (Settings.STROKE.equals(Settings.getChineseReverseLookup())) {
        	char[] dctStroke = {'\u4e00', '\u4e28', '\u4e3f', '\u4e36', '\u30d5', '\uff06'};
        	
        	rd = new ReverseDictionary2(parent, dctStroke, "strokeR.bin", 7);
        }
        
        return rd;
	}
	
	private ReverseDictionary2(Context parent, char[] displayCodeTranslate, String dictionary, int base) {
		mDisplayCodeTranslate = displayCodeTranslate;
		mBase = base;
		load(parent, dictionary);
	}
	
	/**
	 * Reads the asset in 8 KB chunks until read returns a count below 1. On IOException only an
	 * error is logged, and mDict stays unset.
	 */
	private void load(Context parent, String dictionary) {
		try {
			InputStream stream = parent.getAssets().open(dictionary);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[8192];
			int count;
			count = stream.read(buffer);
			while (0 < count) {
				bo.write(buffer, 0, count);
				count = stream.read(buffer);
			}
			stream.close();
			mDict = bo.toByteArray();
		} catch (IOException e) {
			Log.e(hk.dalveren.inputmethod.ReverseDictionary2.LOG_TAG, "Error loading reverse dictionary " + dictionary);
		}
	}
	
	public String get(String ch) {
		String result = null;
		
		if (ch.length() != 1) {
			// do nothing
		} else {
			// header and index entries are stored high byte first
			int minChar = ((mDict[0] & 0xff) << 8) + (mDict[1] & 0xff);
			int maxChar = ((mDict[2] & 0xff) << 8) + (mDict[3] & 0xff);
			int c = ch.charAt(0);
			if (c < minChar || maxChar < c) {
				// do nothing
			} else {
				// Index entries start at byte ALIGN + 1 = 4 and take two bytes per character, so
				// the entry for minChar + 2 sits at bytes 8 and 9.
				int index = ch.charAt(0) - minChar;
				index = index * 2 + ALIGN + 1;
				int addr = ((mDict[index] & 0xff) << 8) + (mDict[index + 1] & 0xff);
				if (addr == 0) {
					// do nothing
				} else {
					// A zero entry means the character has no record. Otherwise the entry counts
					// units of ALIGN bytes, so entry 5 points at byte 15, and the first byte there
					// is the record length.
					addr *= ALIGN;
					int byteCount = mDict[addr++] & 0xff;
					byte[] rawRoots = new byte[byteCount];
					System.arraycopy(mDict, addr, rawRoots, 0, byteCount);
					// The record bytes are read as a signed big-endian number and written in base
					// mBase. With base 27, value 28 gives "11": digits 1 and 1 both map to table
					// slot 0, giving "AA" with the English-key table.
					BigInteger value = new BigInteger(rawRoots);
					char[] roots = value.toString(mBase).toCharArray();
					for (int i = 0; i < roots.length; i++) {
						roots[i] = (char) Character.digit(roots[i], mBase);
						roots[i] = mDisplayCodeTranslate[roots[i] - 1];
					}
					result = new String(roots);
				}
			}
		}
		
		return result;
	}
}
