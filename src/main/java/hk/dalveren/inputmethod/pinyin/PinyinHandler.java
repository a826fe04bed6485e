/*
 * Sets up the pinyin input mode by handing its composer and its word, user and user-character
 * dictionaries to ChineseHandler under the mode name "PinYin"; root-key checks stay as the base
 * class does them.
 */
package hk.dalveren.inputmethod.pinyin;

import hk.dalveren.inputmethod.DalveRen;
import hk.dalveren.inputmethod.ChineseHandler;
import hk.dalveren.inputmethod.ChineseWordComposer;
import hk.dalveren.inputmethod.dictionary.ChineseUserCharDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseUserDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseWordDictionary;

public class PinyinHandler extends ChineseHandler {
	
	public PinyinHandler(DalveRen dalveren, ChineseWordComposer wordComposer, ChineseWordDictionary chineseWordDictionary, ChineseUserDictionary chineseUserDictionary, ChineseUserCharDictionary chineseUserCharDictionary) {
		super(dalveren, "PinYin", false, wordComposer, chineseWordDictionary, chineseUserDictionary, chineseUserCharDictionary);
	}

	@Override
	protected boolean isChineseRoot(int primaryCode){
		return super.isChineseRoot(primaryCode);
	}

}
