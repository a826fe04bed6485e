/*
 * Sets up the shared Chinese key handling for ZhuYin by passing the composer and the word and user
 * dictionaries to ChineseHandler under the name "ZhuYin". It also decides which key codes count as
 * Chinese roots.
 */
package hk.dalveren.inputmethod.zhuyin;

import hk.dalveren.inputmethod.DalveRen;
import hk.dalveren.inputmethod.ChineseHandler;
import hk.dalveren.inputmethod.ChineseWordComposer;
import hk.dalveren.inputmethod.dictionary.ChineseUserCharDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseUserDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseWordDictionary;

public class ZhuyinHandler extends ChineseHandler {

    public ZhuyinHandler(DalveRen ims, ChineseWordComposer composer, ChineseWordDictionary cdict,
            ChineseUserDictionary udict, ChineseUserCharDictionary charUdict) {
        super(ims, "ZhuYin", false, composer, cdict, udict, charUdict);
    }

    @Override
    protected boolean isChineseRoot(int code) {
        return ('A' <= code && code <= 'Z') || ('a' <= code && code <= 'o');
    }
}
