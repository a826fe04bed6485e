/*
 * Handles key input while a symbol keyboard is shown, switching among a plain symbol layout, its
 * shifted form and a Chinese symbol layout. setKeyboardLayout builds the three keyboards and must
 * run before onStartInput or getKeyboard, which only reconfigure or choose among them. onKey
 * handles layout keys itself, then either forwards ordinary keys to the EnglishHandler in English
 * mode or commits them directly. It then tracks whether a symbol has been typed, so that a
 * following space or newline asks DalveRen to switch to language mode; phone and date/time fields
 * turn that switch off.
 */
package hk.dalveren.inputmethod;

import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import hk.dalveren.inputmethod.candidate.Candidates;

public class SymbolHandler implements InputHandler {
    private static final String LOG_TAG = "SymbolHandler";
    
    private LatinKeyboard mSymbolKeyboard;
    private LatinKeyboard mSymbolShiftedKeyboard;
    private LatinKeyboard mChineseSymbolKeyboard;
    
    /**
     * Set through setCurrentLanguageMode. While true, ordinary keys and candidate updates go to
     * the EnglishHandler.
     */
    public boolean mIsEnglish;
    
    private DalveRen mDalveRen;
    private EnglishHandler mEnglishHandler;
    // to avoid auto switch back to language key here if the input type is phone or date/time
    private boolean mIsDisableAutoSwitchBackToLanguage;
    private boolean mIsShifted;
    // default is alphabet symbol
    private boolean mIsChineseSymbol;
    /**
     * Becomes true after a symbol is typed; the next space or newline then switches back to
     * language mode.
     */
    private boolean mIsEditingSymbol;
    /**
     * True when the plain symbol layout is the phone keyboard. The mode key then flips between the
     * phone layout and its shifted form instead of leaving symbols.
     */
    private boolean mIsPhoneMode;
    
    public SymbolHandler(DalveRen dalveRen, EnglishHandler englishHandler) {
        mDalveRen = dalveRen;
        mEnglishHandler = englishHandler;
        mIsDisableAutoSwitchBackToLanguage = false;
        mIsShifted = false;
        mIsChineseSymbol = false;
        mIsEditingSymbol = false;
        mIsPhoneMode = false;
    }
    
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                mIsDisableAutoSwitchBackToLanguage = true;
                break;
            default:
                mIsDisableAutoSwitchBackToLanguage = false;
        }
        
        // VOICE_MODE_OFF hides the voice key, VOICE_MODE_SYMBOL enables voice input
        boolean showVoiceKey = Settings.getVoiceInputMode() != DalveRen.VOICE_MODE_OFF;
        boolean useVoice = Settings.getVoiceInputMode() == DalveRen.VOICE_MODE_SYMBOL;
        
        // Only reconfigures keyboards built earlier by setKeyboardLayout; the shifted layout never
        // shows the voice key.
        mSymbolKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mSymbolKeyboard.setColorOfSymbolIcons(false, false);
        mSymbolKeyboard.setVoiceMode(showVoiceKey, useVoice);
        mSymbolShiftedKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mSymbolShiftedKeyboard.setColorOfSymbolIcons(false, false);
        mSymbolShiftedKeyboard.setVoiceMode(false, false);
        mChineseSymbolKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mChineseSymbolKeyboard.setColorOfSymbolIcons(false, false);
        mChineseSymbolKeyboard.setVoiceMode(showVoiceKey, useVoice);
        // Each new input clears the Chinese symbol choice, while mIsShifted keeps its earlier
        // value.
        mIsChineseSymbol = false;
    }
    
    public void setKeyboardLayout(int symbolsId, int symbolsShiftedId, int chineseSymbolId, EditorInfo attribute) {
        boolean showVoiceKey = Settings.getVoiceInputMode() != DalveRen.VOICE_MODE_OFF;
        boolean useVoice = Settings.getVoiceInputMode() == DalveRen.VOICE_MODE_SYMBOL;
        
        mSymbolKeyboard = new LatinKeyboard(mDalveRen, symbolsId, true);
        mSymbolKeyboard.enableShiftLock();
        mSymbolKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mSymbolKeyboard.setColorOfSymbolIcons(false, false);
        mSymbolKeyboard.setVoiceMode(showVoiceKey, useVoice);
        mSymbolKeyboard.setShifted(false);
        mSymbolKeyboard.setShiftLocked(false);
        mSymbolShiftedKeyboard = new LatinKeyboard(mDalveRen, symbolsShiftedId, true);
        mSymbolShiftedKeyboard.enableShiftLock();
        mSymbolShiftedKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mSymbolShiftedKeyboard.setColorOfSymbolIcons(false, false);
        mSymbolShiftedKeyboard.setVoiceMode(false, false);
        // The shifted keyboard shows its shift key locked.
        mSymbolShiftedKeyboard.setShifted(true);
        mSymbolShiftedKeyboard.setShiftLocked(true);
        mChineseSymbolKeyboard = new LatinKeyboard(mDalveRen, chineseSymbolId, false);
        mChineseSymbolKeyboard.enableShiftLock();
        mChineseSymbolKeyboard.setImeOptions(mDalveRen.getResources(), attribute);
        mChineseSymbolKeyboard.setColorOfSymbolIcons(false, false);
        mChineseSymbolKeyboard.setVoiceMode(showVoiceKey, useVoice);
        mChineseSymbolKeyboard.setShifted(false);
        mChineseSymbolKeyboard.setShiftLocked(false);
        mIsChineseSymbol = false;
        // Phone mode is decided from the layout id alone.
        mIsPhoneMode = (symbolsId == R.xml.kbd_phone);
    }
    
    @Override
    public Keyboard getKeyboard() {
        // The Chinese layout wins whatever mIsShifted holds, so shifting while it is shown changes
        // no layout.
        return (mIsChineseSymbol)? mChineseSymbolKeyboard : ((mIsShifted)? mSymbolShiftedKeyboard : mSymbolKeyboard);
    }
    
    public Keyboard getPhoneKeyboard() {
        // Null unless the handler was set up with the phone layout.
        return (mIsPhoneMode)? mSymbolKeyboard : null;
    }
    
    @Override
    public void onKey(int primaryCode, int[] keyCodes, boolean voiceInputHighlighted) {
        // With distinct multitouch, the mode key is left to the keyboard view.
        if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            if (mIsPhoneMode) {
                // Only the shown layout changes here; unlike handleShift, DalveRen's shift state
                // is not updated.
                mIsShifted =! mIsShifted;
                mDalveRen.setKeyboard(getKeyboard());
            } else if (!mDalveRen.hasDistinctMultitouch()) {
                mIsEditingSymbol = false;
                // Leaving symbols also clears the symbol-typed flag, so the next visit starts
                // fresh.
                mDalveRen.setLanguageSymbol(DalveRen.MODE_LANGUAGE);
            }
        } else if (primaryCode == DalveRen.KEYCODE_LANGUAGE) {
            // The language key toggles between the Chinese and the plain symbol layouts.
            mIsChineseSymbol =! mIsChineseSymbol;
            mDalveRen.setKeyboard(getKeyboard());
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT || primaryCode == DalveRen.KEYCODE_CAPSLOCK) {
            if (!mDalveRen.hasDistinctMultitouch()) {
                handleShift();
            }
        } else if (primaryCode == DalveRen.KEYCODE_VOICE) {
            mDalveRen.startListening(false);
        } else if (mIsEnglish) {
            // Layout, shift and voice keys are checked first, so they keep their symbol behavior
            // even in English mode.
            mEnglishHandler.onKey(primaryCode, keyCodes, false);
        } else if (primaryCode == '\n') {
            mDalveRen.sendKey(primaryCode);
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            mDalveRen.handleBackspace(null);
        } else {
            InputConnection ic = mDalveRen.getCurrentInputConnection();
            if (ic != null) {
                // The key code is committed as one UTF-16 char, and nothing is sent when there is
                // no input connection.
                ic.commitText(String.valueOf((char) primaryCode), 1);
            }
        }
        
        // Negative codes such as KEYCODE_SHIFT or KEYCODE_DELETE never set the flag. For example,
        // typing '!' sets it, and a following space is committed above and then switches to
        // language mode. A space typed first just stays in symbols.
        if (!mIsDisableAutoSwitchBackToLanguage) {
            if (!mIsEditingSymbol) {
                if (primaryCode != ' ' && primaryCode != '\n' && primaryCode > 0) {
                    mIsEditingSymbol = true;
                }
            } else {
                if (primaryCode == ' ' || primaryCode == '\n') {
                    mIsEditingSymbol = false;
                    mDalveRen.setLanguageSymbol(DalveRen.MODE_LANGUAGE);
                }
            }
        }
    }

    @Override
    public void handleShift() {
        // Flips the shift state and reports it to DalveRen, though the Chinese layout ignores it.
        mIsShifted =! mIsShifted;
        mDalveRen.setKeyboard(getKeyboard());
        mDalveRen.setShifted(mIsShifted);
    }
    
    @Override
    public void resetShift() {
        // Always returns to the unshifted layout and reports that.
        mIsShifted = false;
        mDalveRen.setKeyboard(getKeyboard());
        mDalveRen.setShifted(mIsShifted);
    }
    
    @Override
    public void updateShiftKeyState() {
        // do nothing
    }

    @Override
    public void updateCandidates() {
        // English composing keeps its own candidates; otherwise any shown suggestions are cleared.
        if (mIsEnglish && mEnglishHandler.isComposing()) {
            mEnglishHandler.updateCandidates();
        } else {
            Candidates cv = mDalveRen.getCandidates();
            if (cv != null) {
                cv.clearSuggestions();
            }
        }
    }

    @Override
    public void commitTyped(InputConnection ic) {
        // do nothing
    }

    @Override
    public void commitSelected(String text, InputConnection ic) {
        commit(text, ic);
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        // not implemented
    }

    @Override
    public void finishInput() {
        // Clears or refreshes the candidate list through updateCandidates when input ends.
        updateCandidates();
    }

    @Override
    public boolean handleHardKey(int keyCode) {
        // ignore
        return false;
    }
    
    private void commit(String text, InputConnection ic) {
        // The cursor goes right after the text.
        ic.commitText(text, 1);
        // Refreshes candidates after the text is committed.
        updateCandidates();
    }

    @Override
    public boolean isComposing() {
        return false;
    }
    
    public void setCurrentLanguageMode(boolean isEnglish) {
        mIsEnglish = isEnglish;
        // A language change also drops back from the Chinese symbol layout.
        mIsChineseSymbol = false;
    }

    @Override
    public String getLanguage() {
        // Reports the language of the shown symbol layout, not the value of mIsEnglish.
        return (mIsChineseSymbol)? "zh-TW" : "en";
    }
}
