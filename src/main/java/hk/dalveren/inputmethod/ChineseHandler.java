/*
 * Turns key presses into Chinese text for one input method. getHandler returns a ZhuYin or PinYin
 * subclass, or this class for any other method name. Codes inside the root range set by
 * createKeyboard go into the shared ChineseWordComposer, are shown as composing text, and cause a
 * candidate update to be posted. updateCandidates shows the composer's preferred words, or, when
 * nothing is being composed, related words found from the text before the cursor. commit writes
 * the text, resets the composer, refreshes the candidates and records single characters in the
 * user dictionaries. createKeyboard must run before onStartInput or getKeyboard, because only it
 * creates the keyboard.
 */
package hk.dalveren.inputmethod;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import hk.dalveren.inputmethod.candidate.Candidates;
import hk.dalveren.inputmethod.dictionary.ChineseUserCharDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseUserDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseWordDictionary;
import hk.dalveren.inputmethod.pinyin.PinyinHandler;
import hk.dalveren.inputmethod.zhuyin.ZhuyinHandler;

import java.util.ArrayList;
import java.util.List;

public class ChineseHandler implements InputHandler {
    
    private static final String LOG_TAG = "ChineseHandler";
    /**
     * Only sets the starting capacity of mCacheCandidateList; the list is not capped at this size.
     */
    private static final int MAX_CANDIDATE_SIZE = 35;
    /**
     * Number of characters read from before the cursor to look up related words.
     */
    private static final int MAX_RELATED_WORD_PREFIX = 3;

    private DalveRen mDalveRen;
    private String mMethod;
    private boolean mUseEnglishKey;
    private LatinKeyboard mChineseKeyboard;
    
    /**
     * Inclusive range of key codes that count as roots of the composing word. Both stay 0 until
     * createKeyboard sets them for the current method.
     */
    private int mChineseRootStart;
    private int mChineseRootEnd;
    /**
     * True only for the "Changjie" and "Quick" methods, and returned as-is by handleHardKey.
     */
    private boolean mProcessHardKeys;
    private ChineseWordComposer mWordComposer; 
    private ChineseWordDictionary mWordDictionary;
    private ChineseUserDictionary mChineseUserDictionary;    
    private ChineseUserCharDictionary mChineseUserCharDictionary;
    /**
     * Reused buffer for related words. Entries from the user dictionary come first, then entries
     * from the word dictionary.
     */
    private ArrayList<String> mCacheCandidateList;
    
    public static ChineseHandler getHandler(DalveRen dalveRen, String method, 
            boolean useEnglishKey, ChineseWordComposer wordComposer, 
            ChineseWordDictionary wordDictionary,
            ChineseUserDictionary chineseUserDictionary,
            ChineseUserCharDictionary chineseUserCharDictionary) {
        // The ZhuYin and PinYin subclasses get neither the method name nor the English-key flag.
        // Any name that is not matched here, including an unknown one, gets the base handler.
        if ("ZhuYin".equals(method)) {
            return new ZhuyinHandler(dalveRen, wordComposer, wordDictionary, 
                                     chineseUserDictionary, chineseUserCharDictionary);
        } else if ("PinYin".equals(method)) {
            return new PinyinHandler(dalveRen, wordComposer, wordDictionary, 
                                     chineseUserDictionary, chineseUserCharDictionary);
        } else {
            return new ChineseHandler(dalveRen, method, useEnglishKey, wordComposer, 
                                     wordDictionary, chineseUserDictionary, 
                                     chineseUserCharDictionary);
        }
    }    
    
    protected ChineseHandler(DalveRen dalveRen, String method, boolean useEnglishKey, 
            ChineseWordComposer wordComposer, ChineseWordDictionary wordDictionary,
            ChineseUserDictionary chineseUserDictionary,
            ChineseUserCharDictionary chineseUserCharDictionary) {
        mDalveRen = dalveRen;
        mMethod = method;
        mUseEnglishKey = useEnglishKey;
        mProcessHardKeys = method.equals("Changjie") || method.equals("Quick");
        mWordComposer = wordComposer;
        mWordDictionary = wordDictionary;
        mChineseUserDictionary = chineseUserDictionary;
        mChineseUserCharDictionary = chineseUserCharDictionary;
        mCacheCandidateList = new ArrayList<String>(MAX_CANDIDATE_SIZE);
    }
    
    public void createKeyboard() {
        int keyboardMode;
        // The English/Chinese mode is passed only to the two layouts built from kbd_changjie. The
        // other layouts are built without it.
        if (mUseEnglishKey) {
            keyboardMode = R.id.chanjie_mode_english;
        } else {
            keyboardMode = R.id.chanjie_mode_chinese;
        }
        // A method name that matches none of these branches leaves the keyboard and the root range
        // unchanged.
        if ("Changjie".equals(mMethod)) {
            mChineseKeyboard = new LatinKeyboard(mDalveRen, R.xml.kbd_changjie, false, keyboardMode);
            mChineseRootStart = 97;                      // 97:a
            mChineseRootEnd = 122;                       // 122:z
        } else if ("Quick".equals(mMethod)) {
            mChineseKeyboard = new LatinKeyboard(mDalveRen, R.xml.kbd_changjie, false, keyboardMode);
            mChineseRootStart = 97;                      // 97:a
            mChineseRootEnd = 122;                       // 122:z
        } else if ("Stroke".equals(mMethod)) {
            mChineseKeyboard = new LatinKeyboard(mDalveRen, R.xml.kbd_stroke, false);
            mChineseRootStart = 97;                      // 97:a
            mChineseRootEnd = 102;                       // 102:f
        } else if ("ZhuYin".equals(mMethod)) {
            mChineseKeyboard = new LatinKeyboard(mDalveRen, R.xml.kbd_zhuyin, false);
            mChineseRootStart = 65;                      // 65:A
            mChineseRootEnd = 111;                       // 111:o
        } else if ("PinYin".equals(mMethod)) {
            mChineseKeyboard = new LatinKeyboard(mDalveRen, R.xml.kbd_pinyin, false);
            mChineseRootStart = 97;                      // 97:a
            mChineseRootEnd = 122;                       // 122:z            
        }
    }    

    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // After the reset the composer is empty, so updateCandidates takes its related-words path
        // for the text already in the field.
        mWordComposer.reset();
        updateCandidates();
        // VOICE_MODE_MAIN puts the button on the primary keyboard, VOICE_MODE_SYMBOL keeps it off
        // the primary one, and VOICE_MODE_OFF hides it.
        boolean hasVoiceButton = Settings.getVoiceInputMode() != DalveRen.VOICE_MODE_OFF;
        boolean voiceButtonOnPrimary = Settings.getVoiceInputMode() == DalveRen.VOICE_MODE_MAIN;
        // mChineseKeyboard is non-null only if createKeyboard has already run.
        mChineseKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mChineseKeyboard.setColorOfSymbolIcons(false, false);
        mChineseKeyboard.setVoiceMode(hasVoiceButton, voiceButtonOnPrimary);
    }

    public Keyboard getKeyboard() {
        return mChineseKeyboard;
    }

    public void onKey(int primaryCode, final int[] keyCodes, boolean voiceInputHighlighted) {
        final DalveRen dalveRen = mDalveRen;
        final ChineseWordComposer wordComposer = mWordComposer;
        // Voice input is committed first, so the separator lands after it.
        if (dalveRen.isWordSeparator(primaryCode)) {
            if (voiceInputHighlighted) {
                mDalveRen.commitVoiceInput();
            }
            // Handle separator
            if (wordComposer.size() > 0) {
                commitTyped(dalveRen.getCurrentInputConnection());
                // With a word in progress, space only commits the preferred word. Any other
                // separator is committed and then also sent.
                if (primaryCode == DalveRen.KEYCODE_SPACE) {
                    return;
                }
            }
            clearSuggestions();
            dalveRen.sendKey(primaryCode);
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Candidates are cleared only when nothing is being composed. Otherwise
            // handleBackspace gets the composer and can shrink the typed word.
            if (wordComposer.size() == 0) {
                clearSuggestions();                
            }
            dalveRen.handleBackspace(wordComposer);
        } else if (primaryCode != Keyboard.KEYCODE_SHIFT) {
            if (primaryCode == DalveRen.KEYCODE_LANGUAGE) {
                if (isComposing()) {
                    wordComposer.reset();
                }
                clearSuggestions();            
                dalveRen.changeIme();
            } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
                // Switching to symbols here happens only on devices without distinct multitouch.
                if (!mDalveRen.hasDistinctMultitouch()) {
                    if (isComposing()) {
                        wordComposer.reset();
                    }  
                    clearSuggestions();
                    dalveRen.setLanguageSymbol(DalveRen.MODE_SYMBOL);
                }
            } else if (primaryCode == DalveRen.KEYCODE_VOICE) {
                mDalveRen.startListening(false);
            } else {
                if (voiceInputHighlighted) {
                    mDalveRen.commitVoiceInput();
                }
                handleCharacter(primaryCode, keyCodes);
            }
        }
    }
    
    // add a root key to the composing word and schedule a candidate lookup; commit other keys directly
    private void handleCharacter(int primaryCode, int[] keyCodes) {
        InputConnection ic = mDalveRen.getCurrentInputConnection();
        if (ic != null) {
            // Example: with the Stroke range 97..102, code 100 is added to the word, while 103 is
            // committed at once as a single character.
            if (isChineseRoot(primaryCode)) {            	
                mWordComposer.add(primaryCode, keyCodes);
                // The argument 1 places the cursor just after the composing text.
                ic.setComposingText(mWordComposer.getTypedWord(), 1);
                mDalveRen.postUpdateSuggestions();
            } else {                
                ic.commitText(String.valueOf((char)primaryCode), 1);
                clearSuggestions();
            }
        }
    }
    
    protected boolean isChineseRoot(int code) {
        // Both bounds are inclusive. Every method passes through createKeyboard, so the range is
        // the one set for the current method.
        return (mChineseRootStart <= code && code <= mChineseRootEnd );
    }    
    
    public void clearSuggestions() {
        Candidates candidates = mDalveRen.getCandidates();
        if (candidates != null) {
            candidates.clearSuggestions();
        }
    }    

    public void updateCandidates() {
        DalveRen dalveRen = mDalveRen;
        Candidates candidates = dalveRen.getCandidates();
        if (candidates == null) {
            return;
        }
        List<String>  suggestions = mWordComposer.getPreferredWords();
        // A null or empty list of preferred words means nothing is being composed, so the
        // related-words path is used.
        if (suggestions == null || suggestions.size()<=0) {
            if (!Settings.isShowRelatedWords()) {
                candidates.clearSuggestions();
                return;
            }
               
            InputConnection ic = dalveRen.getCurrentInputConnection();
            if (ic == null) {
               candidates.clearSuggestions();
               return;
            }
            CharSequence prefixText = ic.getTextBeforeCursor(MAX_RELATED_WORD_PREFIX, 0);
            mCacheCandidateList.clear();          
            // The order matters. User-dictionary entries fill the list first, and
            // getRelatedWordsFromPrefix skips words already present among them.
            getRelatedWordsFromUserDictionary(prefixText);
            getRelatedWordsFromPrefix(prefixText);          
            if (mCacheCandidateList.isEmpty()) {
                candidates.clearSuggestions();
            } else {
                dalveRen.setCandidatesViewShown(true);
                // Related words pass 2 as the second argument, while composer words below pass 1.
                candidates.setSuggestionsChinese(mCacheCandidateList, 2);
            }
        } else {
            dalveRen.setCandidatesViewShown(true);
            candidates.setSuggestionsChinese(suggestions, 1);
        }              
    }
    
    private void getRelatedWordsFromUserDictionary(CharSequence prefixText) {
        if (prefixText == null || prefixText.length() == 0) {
            return;
        }
        ArrayList<String> cacheCandidateList = mCacheCandidateList;
        // Only the last character before the cursor is looked up. The returned array ends at its
        // first '\0', or runs to its full length if it has none.
        char[] userWords = mChineseUserDictionary.get(prefixText.charAt(prefixText.length()-1));
        if (userWords == null) {
            return;
        }
        for (char userWord: userWords) {
            if (userWord == '\0') break;
            cacheCandidateList.add(String.valueOf(userWord));
        }
    }
    
    private void getRelatedWordsFromPrefix(CharSequence prefixText) {
        // Drop leading characters until the dictionary has words for the remaining prefix.
        if (prefixText == null || prefixText.length() == 0) {
            return;
        }
        ArrayList<String> cacheCandidateList = mCacheCandidateList;       
        // The characters are copied into an array so that the loop below can shift them left in
        // place.
        char[] prefix = new char[prefixText.length()];
        for (int i=0; i<prefix.length; ++i) {
            prefix[i] = prefixText.charAt(i);
        }
        int prefixLength = prefix.length;
        // Example: for "ABC" the loop first asks for "ABC". If that is empty, it shifts to "BC"
        // with length 2, then to "C". It stops at the first non-empty result, or adds nothing once
        // the length reaches 0.
        while (prefixLength > 0) {
            List<String> words = mWordDictionary.getWords(prefix, prefixLength);
            if (words.isEmpty()) {
                for (int i=0; i<prefixLength - 1; ++i) {
                    prefix[i] = prefix[i + 1];
                }
                --prefixLength;
                continue;
            }
            
            // Only the entries that are in the list before these words are added get checked for
            // duplicates.
            int userDictSize = cacheCandidateList.size();
            for (int i=0; i<words.size(); ++i) {
                String word = words.get(i);
                if (!haveUserWord(word, cacheCandidateList, userDictSize)) {
                    cacheCandidateList.add(word);
                }
            }
            return;
        }
    }
    
    /**
     * Linear scan over the first userDictSize entries of the list. Reports true on the first equal
     * string.
     */
    private boolean haveUserWord(String word, ArrayList<String> cacheCandidateList, int userDictSize) {
        boolean found = false;
        for (int i=0; i<userDictSize; ++i) {
            String userWord = cacheCandidateList.get(i);
            if (userWord.equals(word)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void finishInput() {
        // Resetting before the refresh makes updateCandidates see an empty composer.
        mWordComposer.reset();
        this.updateCandidates();       
    }

    /**
     * Shift carries no state for Chinese input, so this and the next three callbacks do nothing.
     */
    public void updateShiftKeyState() {
    }

    public void handleShift() {
    }

    public void resetShift() {
    }

    public void onDisplayCompletions(CompletionInfo[] completions) {        
    }

    public boolean isComposing() {
        return (mWordComposer.size() > 0);
    }

    public String getLanguage() {
        // Fixed value, whatever the method is.
        return "zh-TW";
    }

    public boolean handleHardKey(int keyCode) {
        // The key code is ignored. The answer depends only on the method chosen in the
        // constructor.
        return mProcessHardKeys;
    }

    public void commitTyped(InputConnection ic) {
        // Run a pending candidate update before committing
        if (mWordComposer.size() > 0) {
            // Flushing the queued update here keeps it from running later against the composer
            // after the reset in commit.
            if (mDalveRen.mHandler.hasMessages(DalveRen.MSG_UPDATE_SUGGESTIONS)) {
                mDalveRen.mHandler.removeMessages(DalveRen.MSG_UPDATE_SUGGESTIONS);
                updateCandidates();
            }
            String text = mWordComposer.getPreferredWord();
            // If there is no preferred word, nothing is committed and the composer keeps its typed
            // word.
            if (text != null) {
                commit(text, ic);
            }
        }
    }

    public void commitSelected(String text, InputConnection ic) {
        commit(text, ic);        
    }    
    
    private void commit(String text, InputConnection ic) {
        ic.commitText(text, 1);
        // Reset before updateCandidates, so that the refresh shows related words for the text just
        // committed.
        mWordComposer.reset();
        updateCandidates();
        if (text.length() == 1) {
            mChineseUserCharDictionary.add(text.charAt(0));
            // The two characters before the cursor now end with the character just committed.
            // Example: after "X" then "Y", this reads "XY", and add('X', 'Y') is recorded when
            // both are CJK ideographs.
            CharSequence lastTwo = ic.getTextBeforeCursor(2, 0);
            if (lastTwo != null && 
                lastTwo.length() == 2 && 
                isChinese(lastTwo.charAt(0)) && 
                isChinese(lastTwo.charAt(1))) {
                mChineseUserDictionary.add(lastTwo.charAt(0), lastTwo.charAt(1));
            }
        }
    }
    
    private boolean isChinese(char c) {
        // Only the CJK Unified Ideographs block counts. Extension blocks, Chinese punctuation and
        // Latin letters return false.
        return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS == 
               Character.UnicodeBlock.of(c);
    }
}
