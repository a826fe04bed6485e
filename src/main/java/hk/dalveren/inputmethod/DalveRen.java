/*
 * An Android input method service that passes key events and editor lifecycle calls to one of
 * three input handlers: English, Chinese or symbol. mCurrentHandler holds the active one, and
 * mCurrentLanguageHandler remembers the language handler while symbols are shown.
 * onInitializeInterface builds the dictionaries and handlers. onStartInput picks keyboard layouts
 * and a handler from the field's input type and sets flags that handlers read back through
 * accessors. onKey forwards every key except the options key to the current handler. Suggestion
 * refreshes are debounced through mHandler, and voice results are posted to it, committed and left
 * highlighted until the next key, backspace or cursor move accepts or reverts them.
 */
package hk.dalveren.inputmethod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import hk.dalveren.inputmethod.candidate.Candidates;
import hk.dalveren.inputmethod.compat.InputTypeCompatUtils;
import hk.dalveren.inputmethod.dictionary.ChineseUserCharDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseUserDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseWordDictionary;
import hk.dalveren.inputmethod.dictionary.EnglishDictionary;
import hk.dalveren.inputmethod.dictionary.user.UserDictionary;
import hk.dalveren.inputmethod.voice.EditingUtil;
import hk.dalveren.inputmethod.voice.FieldContext;
import hk.dalveren.inputmethod.voice.VersionedVoiceInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Input method implementation. The input method handles english and chinese
 * input.
 */
public class DalveRen extends InputMethodService implements
		LatinKeyboardBaseView.OnKeyboardActionListener, VersionedVoiceInput.UiListener {

	public static final String TAG = "DalveRen";
	public static final boolean DEBUG = false;

	/**
	 * Custom key codes are negative, so they cannot clash with the character codes that onKey also
	 * receives from translated hard keys.
	 */
	public static final int KEYCODE_VOICE = -102;
	public static final int KEYCODE_F1 = -103;
	static final int KEYCODE_OPTIONS = -100;

	static final int KEYCODE_SPACE = ' ';
	static final int KEYCODE_CHINESE_COMMA = 0xFF0C;
	static final int KEYCODE_ENTER = '\n';
	static final int KEYCODE_MODE_CHANGE = -2;
	static final int KEYCODE_LANGUAGE = -8;
	static final int KEYCODE_SHIFT = -1;
	static final int KEYCODE_CAPSLOCK = -101;
	static final int KEYCODE_COMMA = ',';

	static final int KEYCODE_DELETE = -5;
	static final int VOICE_MODE_OFF = 2;
	static final int VOICE_MODE_SYMBOL = 1;
	static final int VOICE_MODE_MAIN = 0;

	/**
	 * Arguments to setLanguageSymbol: return to the remembered language handler, or switch to the
	 * symbol handler.
	 */
	static final int MODE_LANGUAGE = 1;
	static final int MODE_SYMBOL = 2;

	/**
	 * The fixed volume at which to play keyboard sound effects by calling
	 * {@link AudioManager#playSoundEffect(int, float)}. This is a negative
	 * value defined by that method to mean "the standard sound effects volume".
	 */
	private final float FX_VOLUME = -1.0f;

	/**
	 * Loaded from resources in onCreate; isWordSeparator casts a key code to char and searches
	 * this string for it.
	 */
	private String mWordSeparators;

	private String mSentenceSeparators;

	/**
	 * Null until onCreateInputView runs, so most uses check it before touching the view.
	 */
	private LatinKeyboardView mInputView;

	private Candidates mCandidates;

	private EnglishHandler mEnglishHandler;

	private ChineseHandler mChineseHandler;

	private SymbolHandler mSymbolHandler;

	/**
	 * The handler that was current when symbol mode was entered, so MODE_LANGUAGE can return to
	 * it; null until the first switch to symbols.
	 */
	private InputHandler mCurrentLanguageHandler;

	/**
	 * Receives every key, completion, shift and lifecycle call; switched by changeIme,
	 * setLanguageSymbol, onStartInput and updateChineseInputMethod.
	 */
	private InputHandler mCurrentHandler;

	/**
	 * True when the ringer mode is anything but normal; refreshed by updateRingerMode before each
	 * key click, and it suppresses the click sound.
	 */
	private boolean mSilentMode;

	/**
	 * Set after voice text is committed. While it is true, new text from onText accepts the voice
	 * text first, backspace reverts it, and a cursor move away clears it.
	 */
	private boolean mVoiceInputHighlighted;

	private AudioManager mAudioManager;

	private Vibrator mVibrator;

	/**
	 * Recomputed for every field in onStartInput; true only for text fields that are not email or
	 * person-name variations.
	 */
	private boolean mShouldInsertMagicSpace;

	/**
	 * Starts at -1 so the first onInitializeInterface always builds the handlers; later calls
	 * rebuild only when the maximum width changes.
	 */
	private int mLastDisplayWidth = -1;

	/**
	 * The dictionaries are created in onInitializeInterface and shared by the Chinese handler and
	 * its word composer; the two Chinese user dictionaries are persisted in onFinishInput.
	 */
	private UserDictionary mUserDictionary;

	private ChineseUserDictionary mChineseUserDictionary;

	private ChineseUserCharDictionary mChineseUserCharDictionary;

	private ChineseWordDictionary mChineseWordDictionary;

	private VersionedVoiceInput mVoiceInput;

	// Positions of the items in the options dialog
	private static final int POS_SETTINGS = 0;
	/**
	 * Must match the order of the items array built in showOptionsMenu.
	 */
	private static final int POS_METHOD = 1;
	/**
	 * True while a phone-number field is edited; onPress and onRelease then skip feedback and
	 * modifier tracking.
	 */
	private boolean isPhoneMode;
	// Not 0: posted runnables carry what 0, and removing the update must not remove them.
	public static final int MSG_UPDATE_SUGGESTIONS = 1;

	/**
	 * Sent by onVoiceResults so that results are processed on mHandler's thread.
	 */
	private static final int MSG_VOICE_RESULTS = 3;

	/**
	 * Cleared for every field and set again only for text fields that are not password, email, URI
	 * or filter fields and do not carry the no-suggestions or auto-complete flags.
	 */
	private boolean mIsSettingsSuggestionStripOn;

	private boolean mInputTypeNoAutoCorrect;
	
	/**
	 * Set and cleared only inside runnables posted to mHandler when the voice view or the keyboard
	 * is shown; it gates cancellation and the voice callbacks.
	 */
	private boolean mRecognizing;

	public LatinKeyboardView getInputView() {
		return mInputView;
	}

	/**
	 * Main initialization of the input method component. Be sure to call to
	 * super class.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mWordSeparators = getResources().getString(R.string.word_separators);
		mSentenceSeparators = getResources().getString(
				R.string.sentence_separators);
		Settings.setDalveRen(this);
		Settings.loadSettings(this);
		// This service is both the context and the UiListener, so recognition callbacks come back
		// to onCancelVoice and onVoiceResults.
		mVoiceInput = VersionedVoiceInput.getInstance(this, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onInitializeInterface() {
		// The framework may call this again, for example after a configuration change; when the
		// width is unchanged the existing handlers, dictionaries and their state are kept.
		final int maxwidth = getMaxWidth();
		if (maxwidth == mLastDisplayWidth)
			return;
		mLastDisplayWidth = maxwidth;
		mChineseWordDictionary = new ChineseWordDictionary(this);
		mChineseUserDictionary = new ChineseUserDictionary(this, 1002);
		mChineseUserCharDictionary = new ChineseUserCharDictionary(this, 2002);

		// menu key access english dictionary
		mUserDictionary = new UserDictionary(getApplicationContext());
		
		String chineseMethod = Settings.getChineseInputMethod();
		boolean englishKeyForChangjie = Settings.isUseEnglishKeyForChangjie();
		// Read before mChineseHandler is replaced, because the identity check needs the old
		// handler. On the first call both references are null, so English is chosen; if symbols
		// were showing, the result is also English.
		boolean english = mCurrentHandler == null || mCurrentHandler != mChineseHandler;
		mChineseHandler = ChineseHandler.getHandler(this,
				chineseMethod,
				englishKeyForChangjie,
				ChineseWordComposer.getWordComposer(this, chineseMethod,
						mChineseUserCharDictionary),
				mChineseWordDictionary,
				mChineseUserDictionary,
				mChineseUserCharDictionary);
		mEnglishHandler = new EnglishHandler(this, new LatinWordComposer(
				new EnglishDictionary(getApplicationContext()), mUserDictionary));
		// The symbol handler is given the English handler created just above, so both are built
		// together.
		mSymbolHandler = new SymbolHandler(this, mEnglishHandler);
		
		mCurrentHandler = english ? mEnglishHandler : mChineseHandler;
	}

	@Override
	public View onCreateInputView() {
		LayoutInflater factory = getLayoutInflater();

		final LatinKeyboardView inputView;
		inputView = (LatinKeyboardView) factory
				.inflate(R.layout.input_gingerbread, null);
		// Uses the handler chosen in onInitializeInterface; the view also gets the symbol
		// handler's phone keyboard alongside the current keyboard.
		inputView.setKeyboard(mCurrentHandler.getKeyboard());
		inputView.setProximityCorrectionEnabled(true);
		inputView.setOnKeyboardActionListener(this);
		inputView.setPhoneKeyboard(mSymbolHandler.getPhoneKeyboard());
		mInputView = inputView;
		return inputView;
	}

	@Override
	public View onCreateCandidatesView() {
		mCandidates = new Candidates(this);
		return mCandidates.getView();

	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		// Layouts are reset to their defaults for every field, and the branches below may override
		// them for this field's type.
		mEnglishHandler.setKeyboardLayout(KeyboardModeResolver.MODE_NORMAL, attribute);
		mSymbolHandler.setKeyboardLayout(R.xml.kbd_symbols,
				R.xml.kbd_symbols_shift, R.xml.kbd_symbols_chi, attribute);
		isPhoneMode = false;
		mChineseHandler.createKeyboard();
		Settings.loadSettings(this);
		setCandidatesViewShown(true);
		setCandidatesViewShown(false);
		final int inputType = attribute.inputType;
		// Class bits pick the kind of field. For example, inputType 0x21 gives class 0x1 (text)
		// and variation 0x20 (email address), so the text branch runs with the email rules.
		final int inputClass = inputType & InputType.TYPE_MASK_CLASS;
		mShouldInsertMagicSpace = false;
		mInputTypeNoAutoCorrect = false;
		mIsSettingsSuggestionStripOn = false;
		// Number and date fields go straight to the symbol handler.
		if ((inputClass == InputType.TYPE_CLASS_NUMBER)
				|| (inputClass == InputType.TYPE_CLASS_DATETIME)) {
			setLanguageSymbol(MODE_SYMBOL);
		} else if (inputClass == InputType.TYPE_CLASS_PHONE) { // Phone
			setLanguageSymbol(MODE_SYMBOL);
			isPhoneMode = true;
			// Phone layouts replace the symbol layouts for this field only; the reset above
			// restores the defaults for the next field.
			mSymbolHandler.setKeyboardLayout(R.xml.kbd_phone, R.xml.kbd_phone_symbols, R.xml.kbd_symbols_chi, attribute);
		} else if (inputClass == InputType.TYPE_CLASS_TEXT) {
			final int inputVariation = inputType & InputType.TYPE_MASK_VARIATION;
			// Returns to the remembered language handler if symbols were active; otherwise the
			// current handler stays.
			setLanguageSymbol(MODE_LANGUAGE);
			mIsSettingsSuggestionStripOn = true;

			// Password fields force the English handler and the normal keyboard so that nothing is
			// composed or suggested for the text.
			if (InputTypeCompatUtils.isPasswordInputType(inputType)
					|| InputTypeCompatUtils.isVisiblePasswordInputType(inputType)) {
				mIsSettingsSuggestionStripOn = false;
				mCurrentHandler = mEnglishHandler;
				mEnglishHandler.setKeyboardLayout(KeyboardModeResolver.MODE_NORMAL, attribute);
			}
			// No magic space for email addresses and person names.
			if (InputTypeCompatUtils.isEmailVariation(inputVariation)
					|| inputVariation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME) {
				mShouldInsertMagicSpace = false;
			} else {
				mShouldInsertMagicSpace = true;
			}
			// Email and URI fields force English with their own keyboard modes; this overrides the
			// password branch above when both apply.
			if (InputTypeCompatUtils
					.isEmailVariation(inputVariation)) {
				mIsSettingsSuggestionStripOn = false;
				mCurrentHandler = mEnglishHandler;
				mEnglishHandler.setKeyboardLayout(KeyboardModeResolver.MODE_EMAIL, attribute);
			} else if (inputVariation == InputType.TYPE_TEXT_VARIATION_URI) {
				mIsSettingsSuggestionStripOn = false;
				mCurrentHandler = mEnglishHandler;
				mEnglishHandler.setKeyboardLayout(KeyboardModeResolver.MODE_URL, attribute);
			} else if (inputVariation == InputType.TYPE_TEXT_VARIATION_FILTER) {
				mIsSettingsSuggestionStripOn = false;
			} else if (inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT) {
				// Web text fields without the auto-correct flag turn auto-correction off.
				if ((inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) == 0) {
					mInputTypeNoAutoCorrect = true;
				}
			} 

			// If NO_SUGGESTIONS is set, don't do prediction.
			if ((inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
				mIsSettingsSuggestionStripOn = false;
				mInputTypeNoAutoCorrect = true;
			}

			// If it's not multiline and the autoCorrect flag is not set,
			// then don't correct
			if ((inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) == 0
					&& (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
				mInputTypeNoAutoCorrect = true;
			}
			if ((inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mIsSettingsSuggestionStripOn = false;
			}
		} else {
			// Any other class gets the language keyboard with no suggestion strip.
			mIsSettingsSuggestionStripOn = false;
			setLanguageSymbol(MODE_LANGUAGE);
		}
		// All three handlers get the new field, not just the current one, so a later switch finds
		// each already set up for it.
		mEnglishHandler.onStartInput(attribute, restarting);
		mChineseHandler.onStartInput(attribute, restarting);
		mSymbolHandler.onStartInput(attribute, restarting);
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		VersionedLayoutSizeCheckSupport vLayoutSize = VersionedLayoutSizeCheckSupport.getInstance();
		// The framework's own decision is passed in as the default that the version-specific
		// helper returns or overrides.
		return vLayoutSize.onEvaluateFullscreenMode(this, super.onEvaluateFullscreenMode());
	}

	/**
	 * This is called when the user is done editing a field. We can use this to
	 * reset our state.
	 */
	@Override
	public void onFinishInput() {
		super.onFinishInput();
		// The current handler finishes its composition before the auto-completion indicator is
		// reset and the keyboard view closes.
		mCurrentHandler.finishInput();
		onAutoCompletionStateChanged(false);
		setCandidatesViewShown(false);
		if (mInputView != null) {
			mInputView.closing();
		}
		
		// Both Chinese user dictionaries are saved at the end of every field.
		mChineseUserDictionary.persist();
		mChineseUserCharDictionary.persist();
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// The voice highlight does not carry into a new input view. The keyboard is set again
		// because onStartInput may have changed the handler.
		mVoiceInputHighlighted = false;
		mInputView.setKeyboard(mCurrentHandler.getKeyboard());
		mInputView.setPhoneKeyboard(mSymbolHandler.getPhoneKeyboard());
		mInputView.closing();
		mCurrentHandler.updateShiftKeyState();
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);
		// Composing or voice text is expected to end at candidatesEnd, with the cursor there; any
		// other selection means the user moved away. For example, if composition spans 5..8 and
		// the cursor moves to 3, then 3 != 8 and the text is finished in place.
		if ((mCurrentHandler.isComposing() || mVoiceInputHighlighted)
				&& (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
			mCurrentHandler.finishInput();
			InputConnection ic = getCurrentInputConnection();
			if (ic != null)
				ic.finishComposingText();
			mVoiceInputHighlighted = false;
		}
	}

	/**
	 * This tells us about completions that the editor has determined based on
	 * the current text in it.
	 */
	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {
		mCurrentHandler.onDisplayCompletions(completions);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed only on its first press and only when handleBack returns true;
			// otherwise the framework handles it.
			if (event.getRepeatCount() == 0 && mInputView != null) {
				if (mInputView.handleBack()) {
					return true;
				}
			}
			break;

		// Navigation, modifier, system and Enter keys bypass the handler and go to the framework's
		// default handling.
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
		case KeyEvent.KEYCODE_TAB:
		case KeyEvent.KEYCODE_SYM:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_FOCUS: {
			break;
		}


		default: {
			if (keyCode == KeyEvent.KEYCODE_SPACE
					// Alt+Space switches the language
					&& (event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
				InputConnection ic = getCurrentInputConnection();
				if (ic != null) {
					// The Alt meta state is cleared on the connection before the language switch,
					// which goes through onKey like a soft key.
					ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
					onKey(KEYCODE_LANGUAGE, null, 0, 0);
					return true;
				}
			}

			// The current handler decides whether it takes this hard key. Delete is mapped to the
			// soft KEYCODE_DELETE, and other keys are mapped to their Unicode character.
			if (mCurrentHandler.handleHardKey(keyCode)) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					onKey(KEYCODE_DELETE, null, 0, 0);
					return true;
				} else {
					int unicode = event.getUnicodeChar();
					// Zero means the key has no character, and the COMBINING_ACCENT bit marks a
					// dead key; both return false without calling super.
					if (unicode != 0 && (unicode & KeyCharacterMap.COMBINING_ACCENT) == 0) {
						onKey(unicode, null, 0, 0);
						return true;
					} else {
						return false;
					}
				}
			}
			break;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result ;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// pass the arrow key on with shift held while the keyboard is shifted
			LatinKeyboardView keyboardView = mInputView;
			if (keyboardView != null && keyboardView.isShown()) {
				if (keyboardView.isShifted()) {
					// The event is rebuilt with shift meta state so the editor sees the arrow with
					// shift held.
					KeyEvent newEvent = new KeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							event.getKeyCode(), event.getRepeatCount(),
							event.getDeviceId(), event.getScanCode(),
							KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
					InputConnection ic = getCurrentInputConnection();
					if (ic != null)
						ic.sendKeyEvent(newEvent);
					result = true;
					break;
				}
			}
		// Reached for every other key and, by fall-through, for arrows when the keyboard is hidden
		// or unshifted.
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);
		if (!isFullscreenMode()) {
			// Setting the content inset equal to the visible inset lets the app lay out its
			// content above everything the input method shows.
			outInsets.contentTopInsets = outInsets.visibleTopInsets;
		}
	}

	public void setShifted(boolean shifted) {
		if (mInputView != null) {
			mInputView.setShifted(shifted);
		}
	}

	public boolean isWordSeparator(int code) {
		// The code is truncated to a char; for example, ',' (44) matches if the resource string
		// contains a comma.
		return mWordSeparators.contains(String.valueOf((char) code));
	}

	public boolean isSentenceSeparator(int code) {
		return mSentenceSeparators.contains(String.valueOf((char) code));
	}

	public void sendKey(int keyCode) {
		// The code is sent as a single char, so this is meant for character codes, not the
		// negative custom key codes.
		sendKeyChar((char) keyCode);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
		// The options key is the only key handled here. All others, including language and mode
		// changes, go to the current handler together with the voice-highlight flag.
		if (primaryCode == KEYCODE_OPTIONS) {
			showOptionsMenu();
		} else {
			mCurrentHandler.onKey(primaryCode, keyCodes, mVoiceInputHighlighted);
		}
	}

	@Override
	public void onCancel() {
		// nothing
	}

	@Override
	public void onText(CharSequence text) {
		// Pending voice text is accepted before new text arrives.
		if (mVoiceInputHighlighted) {
			commitVoiceInput();
		}
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;
		// The batch groups committing the typed word and inserting the text, so the editor
		// receives them as one edit.
		ic.beginBatchEdit();
		InputHandler inputHandler = mCurrentHandler;
		if (inputHandler.isComposing()) {
			inputHandler.commitTyped(ic);
		}
		ic.commitText(text, 0);
		ic.endBatchEdit();
		inputHandler.updateShiftKeyState();
	}

	/**
	 * Handlers pass their composer, or null when there is nothing to compose; null sends a real
	 * Delete key to the editor.
	 */
	public void handleBackspace(WordComposer composer) {
		if (mVoiceInputHighlighted) {
			revertVoiceInput();
		} else {
			if (composer == null) {
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
				return;
			}
			final int length = composer.size();
			// For example, composing "abc" (3) drops to "ab" and shows it again. Composing "a" (1)
			// resets the composer and commits an empty string to clear the composition. Length 0
			// sends a real Delete key event.
			if (length > 1) {
				composer.deleteLast();
				getCurrentInputConnection().setComposingText(
						composer.getTypedWord(), 1);
				postUpdateSuggestions();
			} else if (length > 0) {
				composer.reset();
				getCurrentInputConnection().commitText("", 0);
				postUpdateSuggestions();
			} else {
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			}
		}
	}

	public void handleClose() {
		// Any running recognition is cancelled before the window hides.
		if (mRecognizing) {
			mVoiceInput.cancel();
		}
		requestHideSelf(0);
		mInputView.closing();
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void swipeDown() {
		handleClose();
	}

	public boolean hasDistinctMultitouch() {
		return mInputView != null && mInputView.hasDistinctMultitouch();
	}

	@Override
	public void onPress(int primaryCode) {
		// Phone fields get no vibration, click or modifier tracking.
		if (!isPhoneMode) {
			// code 0 means no key
			if (primaryCode == 0) {
				return;
			}

			vibrate();
			playKeyClick(primaryCode);
			final boolean distinctMultiTouch = hasDistinctMultitouch();
			// With distinct multitouch, shift and mode-change act on press. Any other key press is
			// reported to both modifier states.
			if (distinctMultiTouch && primaryCode == KEYCODE_SHIFT) {
				ModifierKeyState.sShiftKeyState.onPress();
				mCurrentHandler.handleShift();
			} else if (distinctMultiTouch && primaryCode == KEYCODE_MODE_CHANGE) {
				ModifierKeyState.sSymbolKeyState.onPress();
				setLanguageSymbol(isSymbol() ? MODE_LANGUAGE : MODE_SYMBOL);
			} else {
				ModifierKeyState.sShiftKeyState.onOtherKeyPressed();
				ModifierKeyState.sSymbolKeyState.onOtherKeyPressed();
			}
		}
	}

	@Override
	public void onRelease(int primaryCode) {
		if (!isPhoneMode) {
			if (mInputView != null)
				((LatinKeyboard) mInputView.getKeyboard()).keyReleased();

			final boolean distinctMultiTouch = hasDistinctMultitouch();
			if (distinctMultiTouch && primaryCode == KEYCODE_SHIFT) {
				// When the state reports momentary use, release undoes the change made on press:
				// shift is reset, and symbol mode is toggled back.
				if (ModifierKeyState.sShiftKeyState.isMomentary())
					mCurrentHandler.resetShift();
				ModifierKeyState.sShiftKeyState.onRelease();
			} else if (distinctMultiTouch && primaryCode == KEYCODE_MODE_CHANGE) {
				if (ModifierKeyState.sSymbolKeyState.isMomentary())
					setLanguageSymbol(isSymbol() ? MODE_LANGUAGE : MODE_SYMBOL);
				ModifierKeyState.sSymbolKeyState.onRelease();
			}
		}
	}

	/**
	 * Toggles between Chinese and English. From symbol mode it goes to Chinese, because only the
	 * Chinese handler leads to English; mCurrentLanguageHandler is left as it was.
	 */
	public void changeIme() {
		if (mCurrentHandler == mChineseHandler) {
			mCurrentHandler = mEnglishHandler;
			if (mInputView != null)
				mInputView.setKeyboard(mCurrentHandler.getKeyboard());
			mEnglishHandler.updateShiftKeyState();
		} else {
			mCurrentHandler = mChineseHandler;
			if (mInputView != null)
				mInputView.setKeyboard(mCurrentHandler.getKeyboard());
		}
	}

	public void setLanguageSymbol(int id) {
		switch (id) {
		case MODE_LANGUAGE:
			// Already on a language handler, so repeated MODE_LANGUAGE calls change nothing.
			if (mCurrentHandler == mEnglishHandler
					|| mCurrentHandler == mChineseHandler) {
				return;
			}
			// Null when symbols were never entered, so English is the default.
			if (mCurrentLanguageHandler == null) {
				mCurrentHandler = mEnglishHandler;
			} else {
				mCurrentHandler = mCurrentLanguageHandler;
			}
			break;
		case MODE_SYMBOL:
			if (mCurrentHandler == mSymbolHandler)
				return;
			// The language handler is saved before switching, so MODE_LANGUAGE can return to it.
			mCurrentLanguageHandler = mCurrentHandler;
			mCurrentHandler = mSymbolHandler;
			mSymbolHandler.resetShift();
			// enter the qwerty mode, if it was in the direct input mode.
			mSymbolHandler
					.setCurrentLanguageMode(mCurrentLanguageHandler == mEnglishHandler);
			break;
		}
		// Keys on the outgoing keyboard are released before the new keyboard is set on the view.
		if (mInputView != null) {
			LatinKeyboard keyboard = (LatinKeyboard) mInputView.getKeyboard();
			if (keyboard != null) {
				keyboard.keyReleased();
			}
			mInputView.setKeyboard(mCurrentHandler.getKeyboard());
		}
	}

	public boolean isShifted() {
		return mInputView.isShifted();
	}

	public void setKeyboard(Keyboard keyboard) {
		if (mInputView != null) {
			mInputView.setKeyboard(keyboard);
		}
	}

	public Candidates getCandidates() {
		return mCandidates;
	}

	public void commitSelected(String selectedText) {
		// Delegates to the current handler with the live connection, which may be null.
		mCurrentHandler.commitSelected(selectedText, getCurrentInputConnection());
	}

	/**
	 * The audio manager is fetched lazily and cached; silent and vibrate ringer modes both count
	 * as silent.
	 */
	private void updateRingerMode() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
		if (mAudioManager != null) {
			mSilentMode = (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
		}
	}

	private void playKeyClick(int primaryCode) {
		// The ringer mode is refreshed only when a keyboard view exists; otherwise the last known
		// value is used.
		if (mInputView != null) {
			updateRingerMode();
		}

		if (Settings.isPlayKeySound() && !mSilentMode) {
			int sound = AudioManager.FX_KEYPRESS_STANDARD;
			// Delete, Enter and Space have their own standard sounds; every other code uses the
			// standard keypress sound.
			switch (primaryCode) {
			case KEYCODE_DELETE:
				sound = AudioManager.FX_KEYPRESS_DELETE;
				break;
			case KEYCODE_ENTER:
				sound = AudioManager.FX_KEYPRESS_RETURN;
				break;
			case KEYCODE_SPACE:
				sound = AudioManager.FX_KEYPRESS_SPACEBAR;
				break;
			}
			mAudioManager.playSoundEffect(sound, FX_VOLUME);
		}
	}

	private void vibrate() {
		// The duration comes from settings in milliseconds; zero or less disables vibration and
		// skips fetching the service.
		int duration = Settings.getVibrationDuration();
		if (duration > 0) {
			if (mVibrator == null) {
				mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			}
			mVibrator.vibrate(duration);
		}
	}

	public void updateChineseInputMethod() {
		// Before onInitializeInterface there is no handler to replace; it builds the first one.
		if (mChineseHandler == null)
			return;
		String chineseMethod = Settings.getChineseInputMethod();
		boolean englishKeyForChangjie = Settings.isUseEnglishKeyForChangjie();
		ChineseHandler tmp = ChineseHandler.getHandler(this,
				chineseMethod,
				englishKeyForChangjie,
				ChineseWordComposer.getWordComposer(this, chineseMethod,
						mChineseUserCharDictionary),
				mChineseWordDictionary,
				mChineseUserDictionary,
				mChineseUserCharDictionary);
		// Both references to the old handler are swapped, so a user in Chinese, or in symbols
		// entered from Chinese, keeps working with the new method.
		if (mCurrentHandler == mChineseHandler)
			mCurrentHandler = tmp;
		if (mCurrentLanguageHandler == mChineseHandler)
			mCurrentLanguageHandler = tmp;
		mChineseHandler = tmp;
	}

	public void updateChineseReverseLookup() {
		if (mCandidates != null)
			mCandidates.updateReverseDictionary();
	}

	private void showOptionsMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.sym_keyboard_done);
		builder.setNegativeButton(android.R.string.cancel, null);
		CharSequence itemSettings = getString(R.string.dalveren_settings);
		CharSequence itemInputMethod = getString(R.string.input_method);
		builder.setItems(new CharSequence[] { itemSettings, itemInputMethod },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int position) {
						di.dismiss();
						switch (position) {
						case POS_SETTINGS:
							launchSettings();
							break;
						case POS_METHOD:
							((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
									.showInputMethodPicker();
							break;
						}
					}

				});
		builder.setTitle(DalveRen.this.getResources().getString(R.string.ime_name));
		AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// A service has no activity window, so the dialog is attached to the keyboard's window
		// token with an attached-dialog type; FLAG_ALT_FOCUSABLE_IM keeps it from becoming the
		// input target.
		lp.token = mInputView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.show();
	}

	private void launchSettings() {
		Intent intent = new Intent();
		intent.setClass(DalveRen.this, DalveRenSettings.class);
		// NEW_TASK is required because the activity is started from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}


	public boolean isSettingsSuggestionStripOn() {
		return mIsSettingsSuggestionStripOn;
	}

	public boolean shouldInsertMagicSpace() {
		return mShouldInsertMagicSpace;
	}

	public boolean isInputTypeNoAutoCorrect() {
		return mInputTypeNoAutoCorrect;
	}

	public void addWordToDictionary(String word) {
		mUserDictionary.addWord(word, 128);
	}

	public boolean isSymbol() {
		return mCurrentHandler == mSymbolHandler;
	}

	public void postUpdateSuggestions() {
		// Removing before sending collapses repeated calls into one update 100 ms after the last
		// call. For example, keys at 0, 40 and 90 ms produce a single update at 190 ms.
		mHandler.removeMessages(MSG_UPDATE_SUGGESTIONS);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_SUGGESTIONS), 100);
	}

	public void onAutoCompletionStateChanged(boolean isAutoCompletion) {
		if (mInputView != null && mCurrentHandler != null) {
			// Uses the current handler's keyboard and redraws only the key that the keyboard
			// returns.
			LatinKeyboard keyboard = (LatinKeyboard) mCurrentHandler.getKeyboard();
			if (keyboard != null)
				mInputView.invalidateKey(keyboard.onAutoCompletionStateChanged(isAutoCompletion));
		}
	}

	/**
	 * Runs delayed suggestion updates and delivers voice results on the main
	 * thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created mHandler; suggestion updates always ask the current
			// handler at the time the message fires.
			switch (msg.what) {
			case MSG_UPDATE_SUGGESTIONS:
				mCurrentHandler.updateCandidates();
				break;
			case MSG_VOICE_RESULTS:
				handleVoiceResults();
				break;
			}
		}
	};

	/**
	 * Written by onVoiceResults and read by handleVoiceResults. There is one shared instance, so a
	 * later result overwrites an earlier one that has not been handled yet.
	 */
	private VoiceResults mVoiceResults = new VoiceResults();

	private class VoiceResults {
		List<String> candidates;
		Map<String, List<CharSequence>> alternatives;
	}

	@Override
	public void hideWindow() {
		onAutoCompletionStateChanged(false);
		// Recognition is cancelled whenever the window hides, so no results arrive for a hidden
		// keyboard.
		if (mRecognizing)
			mVoiceInput.cancel();
		super.hideWindow();
	}

	@Override
	public void onCancelVoice() {
		// Only swaps the view back when recognition was active.
		if (mRecognizing) {
			switchToKeyboardView();
		}		
	}

	@Override
	public void onVoiceResults(
			List<String> candidates,
			Map<String, List<CharSequence>> alternatives) {
		// Results that arrive after recognition ended are dropped.
		if (!mRecognizing) {
			return;
		}
		mVoiceResults.candidates = candidates;
		mVoiceResults.alternatives = alternatives;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_VOICE_RESULTS));
	}

	public void startListening(boolean swipe) {
		// The field context is built from the current connection and editor info; package name and
		// hint are left null.
		FieldContext context = new FieldContext(getCurrentInputConnection(),
				getCurrentInputEditorInfo(),
				null /* packageName */,
				null /* field hint */);
		// Recognition uses the language of the current handler, and the status view swap is
		// posted.
		mVoiceInput.startListening(context, swipe, mCurrentHandler.getLanguage());
		switchToRecognitionStatusView();
	}

	private void handleVoiceResults() {
		InputConnection ic = getCurrentInputConnection();
		if (!isFullscreenMode() && ic != null) {
			// Start listening for updates to the text from voice... we
			// have two cases here:
			// - This is a full editor, so we will get an update from the
			// app through updateExtractedText()
			// - This is candidate mode, so we will get an onUpdateSelection()
			// call back when committing the text to the app.
			ExtractedTextRequest etr = new ExtractedTextRequest();
			ic.getExtractedText(etr, 1);
		}
		vibrate();
		// The keyboard view comes back by a posted runnable, so mRecognizing stays true until that
		// runs.
		switchToKeyboardView();
		List<String> nBest = new ArrayList<String>();
		for (String c : mVoiceResults.candidates) {
			// When the keyboard is shifted, each candidate's first letter is capitalised; for
			// example, "hello" becomes "Hello".
			if (mInputView.isShifted()) {
				c = new StringBuilder()
				.append(Character.toUpperCase(c.charAt(0)))
				.append(c.substring(1, c.length())).toString();
			}
			nBest.add(c);
		}
		// An empty list means recognition returned nothing, and no text is changed.
		if (nBest.size() == 0) {
			// aborted
			return;
		}

		String bestResult = nBest.get(0);
		if (ic != null) {
			ic.beginBatchEdit();
		}
		// Any typed word is committed before the voice text is appended, inside one batch edit.
		mCurrentHandler.commitTyped(ic);
		EditingUtil.appendText(ic, bestResult);
		if (ic != null) {
			ic.endBatchEdit();
		}

		// The best result goes into the text, and the rest become suggestions; for example, three
		// candidates leave two alternatives in the strip.
		if (nBest.size() > 1) {
			mCandidates.setSuggestionsEnglish(nBest.get(0), nBest.subList(1, nBest.size()), true, false);
			setCandidatesViewShown(true);
		}
		// Marks the inserted text so the next key, backspace or cursor move accepts or reverts it.
		mVoiceInputHighlighted = true;
	}

	private void switchToKeyboardView() {
		// Posted so the view swap runs on mHandler's thread after the current callback returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mRecognizing = false;
				if (mInputView != null) {
					setInputView(mInputView);
				}
				updateInputViewShown();
			}
		});
	}

	private void switchToRecognitionStatusView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mRecognizing = true;
                View voiceInputView = mVoiceInput.getView();
                // The view is detached from any previous parent first, because a view can have
                // only one parent at a time.
                ViewParent p = voiceInputView.getParent();
                if (p != null && p instanceof ViewGroup) {
                    ((ViewGroup) voiceInputView.getParent()).removeView(voiceInputView);
                }
				setInputView(voiceInputView);
				updateInputViewShown();
			}
		});
	}

	public void revertVoiceInput() {
		// Committing an empty string replaces the active composing region, which removes the voice
		// text.
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.commitText("", 1);
		mCurrentHandler.updateCandidates();
		mVoiceInputHighlighted = false;
	}

	public void commitVoiceInput() {
		// finishComposingText keeps the text where it is as ordinary text.
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.finishComposingText();
		mCurrentHandler.updateCandidates();
		mVoiceInputHighlighted = false;
	}
}
