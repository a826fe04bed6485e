/*
 * Handles English typing for the input method. DalveRen forwards each key press to onKey, which
 * routes separators, delete, shift, caps lock, language, symbol and voice keys, and otherwise
 * builds a word letter by letter in the shared LatinWordComposer. While a word is being composed
 * it is shown as composing text, and updateCandidates asks the composer for dictionary suggestions
 * and decides whether the top suggestion may replace the typed word. On a separator, commitTyped
 * commits either the typed word or the preferred suggestion, and ComitUndo and PunctuationQuickFix
 * adjust the text around that commit. setKeyboardLayout must run before onStartInput or any shift
 * handling, because those use the keyboard it creates.
 */
package hk.dalveren.inputmethod;

import android.inputmethodservice.Keyboard;
import android.text.TextUtils;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import hk.dalveren.inputmethod.candidate.Candidates;
import hk.dalveren.inputmethod.dictionary.BaseChars;

import java.util.List;

public class EnglishHandler implements InputHandler {
    private static final String LOG_TAG = "EnglishHandler";
    /**
     * Caps lock is tracked here, apart from the transient shifted state held by DalveRen.
     */
    private boolean mCapsLock;
    private DalveRen mDalveRen;
    /**
     * Built on the same composer as this handler; its just-undone state decides whether
     * commitTyped may auto-correct or upper-case the word.
     */
    private ComitUndo mComitUndo;
    private LatinKeyboard mKeyboard;
    private PunctuationQuickFix mPunctuationQuickFix;
    /**
     * Written by updateCandidates and read by commitTyped, so a commit follows the auto-correct
     * decision made for the most recent candidate refresh.
     */
    private boolean mShouldAutoCorrect;
    private LatinWordComposer mWordComposer;

    public EnglishHandler(DalveRen dalveRen, LatinWordComposer word) {
        this.mDalveRen = dalveRen;
        this.mWordComposer = word;
        this.mCapsLock = false;
        this.mComitUndo = new ComitUndo(dalveRen, word);
        this.mPunctuationQuickFix = new PunctuationQuickFix(dalveRen);
        this.mShouldAutoCorrect = false;
    }

    @Override
    public String getLanguage() {
        return "en";
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // The composer is emptied before the refresh, so the candidate strip starts from an empty
        // word for the new field.
        this.mWordComposer.reset();
        updateCandidates();
        // VOICE_MODE_OFF hides the voice key, and VOICE_MODE_MAIN puts it on this keyboard.
        boolean hasVoiceButton = Settings.getVoiceInputMode() != DalveRen.VOICE_MODE_OFF;
        boolean voiceButtonOnPrimary = Settings.getVoiceInputMode() == DalveRen.VOICE_MODE_MAIN;
        this.mKeyboard.setImeOptions(this.mDalveRen.getResources(), attribute);
        this.mKeyboard.setColorOfSymbolIcons(false, false);
        this.mKeyboard.setVoiceMode(hasVoiceButton, voiceButtonOnPrimary);
    }

    /**
     * Creates a fresh QWERTY keyboard on every call with shift lock enabled, then applies the same
     * editor options, icon colours and voice key placement as onStartInput.
     */
    public void setKeyboardLayout(int keyboardLayoutId, EditorInfo attribute) {
        this.mKeyboard = new LatinKeyboard(this.mDalveRen, R.xml.kbd_qwerty, true, keyboardLayoutId);
        this.mKeyboard.enableShiftLock();
        boolean hasVoiceButton = Settings.getVoiceInputMode() != DalveRen.VOICE_MODE_OFF;
        boolean voiceButtonOnPrimary = Settings.getVoiceInputMode() == DalveRen.VOICE_MODE_MAIN;
        this.mKeyboard.setImeOptions(this.mDalveRen.getResources(), attribute);
        this.mKeyboard.setColorOfSymbolIcons(false, false);
        this.mKeyboard.setVoiceMode(hasVoiceButton, voiceButtonOnPrimary);
    }

    @Override
    public Keyboard getKeyboard() {
        return this.mKeyboard;
    }

    /**
     * Branches are tested in order, so a code that is a word separator never reaches the shift or
     * delete branches; anything not matched falls through to handleCharacter.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes, boolean voiceInputHighlighted) {
        if (this.mDalveRen.isWordSeparator(primaryCode)) {
            if (voiceInputHighlighted) {
                this.mDalveRen.commitVoiceInput();
            }
            // The just-accepted mark is cleared before the commit, while the just-undone mark is
            // cleared only after it, because commitTyped reads isJustUndoCommit to keep an undone
            // word exactly as typed.
            this.mComitUndo.clearJustAccepted();
            if (this.mWordComposer.size() > 0) {
                commitTyped(this.mDalveRen.getCurrentInputConnection());
                this.mPunctuationQuickFix.setSpaceAfterPicked();
            }
            this.mComitUndo.clearJustUndo();
            // The separator is sent after the pending word has been committed, so it lands after
            // that word in the text.
            this.mDalveRen.sendKey(primaryCode);
            // A space goes to doubleSpace. Any other separator may be swapped with
            // a preceding space.
            if (primaryCode == DalveRen.KEYCODE_SPACE) {
                this.mPunctuationQuickFix.doubleSpace();
            } else {
                this.mPunctuationQuickFix.swapPunctuationAndSpace(primaryCode);
            }
            updateShiftKeyState();
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            this.mPunctuationQuickFix.clear();
            if (this.mComitUndo.handleBackspace()) {
                this.mDalveRen.postUpdateSuggestions();
            } else {
                this.mDalveRen.handleBackspace(this.mWordComposer);
            }
            updateShiftKeyState();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            // With distinct multitouch this key code does nothing here.
            if (!this.mDalveRen.hasDistinctMultitouch()) {
                handleShift();
            }
        } else if (primaryCode == DalveRen.KEYCODE_CAPSLOCK) {
            // With caps lock on, handleShift turns it off when the keyboard is shifted; with it
            // off, the keyboard is shifted first and caps lock is then switched on.
            if (this.mCapsLock) {
                handleShift();
            } else {
                this.mDalveRen.setShifted(true);
                toggleCapsLock();
            }
        } else if (primaryCode == DalveRen.KEYCODE_LANGUAGE) {
            this.mComitUndo.reset();
            this.mPunctuationQuickFix.clear();
            // Any word still being composed is committed before the input method is switched, so
            // it is not left as composing text.
            commitTyped(this.mDalveRen.getCurrentInputConnection());
            this.mDalveRen.changeIme();
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            if (!this.mDalveRen.hasDistinctMultitouch()) {
                this.mDalveRen.setLanguageSymbol(DalveRen.MODE_SYMBOL);
            }
        } else if (primaryCode == DalveRen.KEYCODE_VOICE) {
            this.mDalveRen.startListening(false);
        } else {
            // A plain character ends any undo or punctuation fix-up window before it is typed.
            this.mComitUndo.reset();
            this.mPunctuationQuickFix.clear();
            if (voiceInputHighlighted) {
                this.mDalveRen.commitVoiceInput();
            }
            handleCharacter(primaryCode, keyCodes);
        }
    }

    @Override
    public void resetShift() {
        this.mCapsLock = false;
        this.mKeyboard.setShiftLocked(this.mCapsLock);
        this.mDalveRen.setShifted(false);
    }

    /**
     * When the keyboard is shifted, caps lock flips first; the new shifted state is then true
     * while caps lock is on, and otherwise the opposite of the shifted state read at that moment.
     */
    @Override
    public void handleShift() {
        checkToggleCapsLock();
        this.mDalveRen.setShifted(this.mCapsLock || !this.mDalveRen.isShifted());
    }

    private void checkToggleCapsLock() {
        if (this.mDalveRen.isShifted()) {
            toggleCapsLock();
        }
    }

    private void toggleCapsLock() {
        this.mCapsLock = !this.mCapsLock;
        this.mKeyboard.setShiftLocked(this.mCapsLock);
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        // Upper-casing happens only while the input view is visible.
        if (this.mDalveRen.isInputViewShown() && this.mDalveRen.isShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        InputConnection ic = this.mDalveRen.getCurrentInputConnection();
        if (ic != null) {
            // Text is composed only when the suggestion strip is on and either a word is already
            // being composed or a letter starts a new word away from other text; for example,
            // typing a letter directly after "cat" with no separator commits it at once, because
            // the cursor touches a word.
            if (!this.mDalveRen.isSettingsSuggestionStripOn() || !(isComposing() || (isAlphabet(primaryCode) && !isCursorTouchingWord(ic)))) {
                ic.commitText(String.valueOf((char) primaryCode), 1);
            } else {
                this.mWordComposer.add(primaryCode, keyCodes);
                ic.setComposingText(this.mWordComposer.getTypedWord(), 1);
                this.mDalveRen.postUpdateSuggestions();
            }
            updateShiftKeyState();
        }
    }

    /**
     * Returns true when the single character on either side of the cursor exists and is not a word
     * separator; an empty field or a null connection gives false.
     */
    private boolean isCursorTouchingWord(InputConnection ic) {
        if (ic != null) {
            CharSequence toLeft = ic.getTextBeforeCursor(1, 0);
            CharSequence toRight = ic.getTextAfterCursor(1, 0);
            if (!TextUtils.isEmpty(toLeft) && !this.mDalveRen.isWordSeparator(toLeft.charAt(0))) {
                return true;
            }
            if (!TextUtils.isEmpty(toRight) && !this.mDalveRen.isWordSeparator(toRight.charAt(0))) {
                return true;
            }
        }
        return false;
    }

    private boolean isAlphabet(int code) {
        return Character.isLetter(code);
    }

    @Override
    public void updateShiftKeyState() {
        // In symbol mode the shift state is left alone.
        if (!this.mDalveRen.isSymbol()) {
            if (!Settings.isAutoCapitalization()) {
                this.mDalveRen.setShifted(this.mCapsLock);
            } else if (ModifierKeyState.sShiftKeyState.isMomentary()) {
                this.mDalveRen.setShifted(true);
            } else {
                int caps = 0;
                EditorInfo ei = this.mDalveRen.getCurrentInputEditorInfo();
                // With no editor info or an input type of 0, caps stays 0, so only caps lock can
                // shift the keyboard.
                if (!(ei == null || ei.inputType == 0)) {
                    caps = this.mDalveRen.getCurrentInputConnection().getCursorCapsMode(ei.inputType);
                }
                this.mDalveRen.setShifted(this.mCapsLock || caps != 0);
            }
        }
    }

    /**
     * Completions offered by the editor are ignored by this handler.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
    }

    /**
     * getPreferredWords recomputes suggestions from the dictionaries on every call, so each
     * refresh queries them again.
     */
    @Override
    public void updateCandidates() {
        if (!Settings.isShowSuggestion()) {
            this.mDalveRen.setCandidatesViewShown(false);
            return;
        }
        Candidates candidates = this.mDalveRen.getCandidates();
        if (candidates != null) {
            String typedWord = this.mWordComposer.getTypedWord();
            List<String> stringList = this.mWordComposer.getPreferredWords();
            boolean typedWordValid = this.mWordComposer.getTypedWordValid();
            // With no suggestions, only the typed word is shown and the auto-correct flag keeps
            // its earlier value.
            if (stringList == null || stringList.size() <= 0) {
                candidates.setCandidateSingleWordEnglish(typedWord, typedWordValid);
                return;
            }
            this.mDalveRen.setCandidatesViewShown(true);
            // Auto-correct needs the setting on, at most one capital letter in the word, and an
            // input type that allows correction; an invalid typed word must also look enough like
            // the first suggestion.
            this.mShouldAutoCorrect = Settings.isAutoCorrection() && !this.mWordComposer.isMostlyCaps() && !this.mDalveRen.isInputTypeNoAutoCorrect();
            if (typedWord != null && !typedWordValid && this.mShouldAutoCorrect) {
                this.mShouldAutoCorrect = haveSufficientCommonality(typedWord, stringList.get(0));
            }
            candidates.setSuggestionsEnglish(typedWord, stringList, typedWordValid, this.mShouldAutoCorrect);
        }
    }

    /**
     * Compares the two words position by position, case-folded through BaseChars.toLowerCase, and
     * also counts a character that matches the next position of the suggestion, which tolerates
     * swapped letters. For example "teh" against "the": position 0 matches, 'e' matches the
     * suggestion's position 2, so the score is 2 and the result is true.
     */
    private boolean haveSufficientCommonality(String original, String suggestion) {
        int originalLength = original.length();
        int suggestionLength = suggestion.length();
        int minLength = Math.min(originalLength, suggestionLength);
        // Very short words always pass.
        if (minLength <= 2) {
            return true;
        }
        int matching = 0;
        int lessStrictMatching = 0;
        for (int i = 0; i < minLength; i++) {
            char origChar = BaseChars.toLowerCase(original.charAt(i));
            if (origChar == BaseChars.toLowerCase(suggestion.charAt(i))) {
                matching++;
                lessStrictMatching++;
            } else if (i + 1 < suggestionLength && origChar == BaseChars.toLowerCase(suggestion.charAt(i + 1))) {
                lessStrictMatching++;
            }
        }
        // lessStrictMatching is never below matching, so this keeps the looser count.
        matching = Math.max(matching, lessStrictMatching);
        if (minLength <= 4) {
            return matching >= 2;
        }
        // Longer words need more than half of the shorter length, for example "helol" against
        // "hello" scores 4, which is above 5 / 2 = 2.
        return matching > minLength / 2;
    }

    @Override
    public boolean isComposing() {
        return this.mWordComposer.size() > 0;
    }

    @Override
    public void commitTyped(InputConnection ic) {
        if (this.mWordComposer.size() > 0) {
            // A pending suggestion update means suggestions are stale. They are refreshed now so the
            // preferred word matches the latest keystroke.
            if (this.mDalveRen.mHandler.hasMessages(DalveRen.MSG_UPDATE_SUGGESTIONS)) {
                this.mDalveRen.mHandler.removeMessages(DalveRen.MSG_UPDATE_SUGGESTIONS);
                updateCandidates();
            }
            // After an undo, or when auto-correct is off, the word is committed as typed;
            // otherwise getPreferredWord gives the first suggestion unless the typed word is
            // itself valid.
            String wordToCommit = (!this.mShouldAutoCorrect || this.mComitUndo.isJustUndoCommit()) ? this.mWordComposer.getTypedWord() : this.mWordComposer.getPreferredWord();
            // Caps lock upper-cases the committed word, except right after an undo.
            if (this.mCapsLock && !this.mComitUndo.isJustUndoCommit()) {
                wordToCommit = wordToCommit.toUpperCase();
            }
            commit(wordToCommit,ic);
            this.mComitUndo.commitTyped(wordToCommit);
        }
    }

    /**
     * A single non-letter such as punctuation is replayed through onKey, so it gets the same
     * separator handling as a typed key.
     */
    @Override
    public void commitSelected(String selection ,InputConnection ic) {
        if (selection.length() == 1) {
            char firstChar = selection.charAt(0);
            if (!Character.isLetter(firstChar)) {
                onKey(firstChar, null, false);
                return;
            }
        }
        if (this.mCapsLock) {
            selection = selection.toUpperCase();
        }
        // With a magic space, a space follows the picked word and PunctuationQuickFix is told so,
        // letting later punctuation be placed before it.
        if (this.mDalveRen.shouldInsertMagicSpace()) {
            commit(selection + " ",ic);
            this.mPunctuationQuickFix.setSpaceAfterPicked();
            return;
        }
        commit(selection,ic);
    }

    /**
     * Commits the text, then empties the composer and refreshes candidates, so the strip no longer
     * reflects the committed word.
     */
    public void commit(String text,InputConnection ic) {
        ic.commitText(text, 1);
        this.mWordComposer.reset();
        updateCandidates();
    }

    @Override
    public void finishInput() {
        this.mComitUndo.reset();
        this.mWordComposer.reset();
        updateCandidates();
    }

    /**
     * Hardware keys are never consumed by this handler.
     */
    @Override
    public boolean handleHardKey(int keyCode) {
        return false;
    }
}
