/*
 * Holds the keyboard's preferences as static fields read from the default SharedPreferences, with
 * static getters for the rest of the input method. Until loadSettings runs, the getters return
 * Java defaults (null, false, 0). Each call re-reads every key. For the Chinese input method group
 * and the reverse lookup it compares against the held values, so the DalveRen registered through
 * setDalveRen hears only of real changes. The same call derives a color filter from the hue of the
 * chosen color.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.preference.PreferenceManager;

public class Settings {	
	
	// Chinese Input Methods
	public static final String ZHUYIN = "ZhuYin";
    public static final String QUICK = "Quick";
    public static final String CHANGJIE = "Changjie";
    public static final String STROKE = "Stroke";
    public static final String NONE = "None";
    public static final String PINYIN = "PinYin";
    
    public static final String DEFAULT_KEY_HEIGHT_FACTOR = "1.00";
    
    private static SharedPreferences sp;
    
    /**
     * Fixed once at class load from the device model, and used as the fallback vibration duration
     * when none has been saved.
     */
    public static int DEFAULT_VIBRATION_DURATION;
    
    static {
    	// shorter default vibration on Galaxy Nexus
    	if ("Galaxy Nexus".equalsIgnoreCase(android.os.Build.MODEL)) {
    		DEFAULT_VIBRATION_DURATION = 5;
    	} else {
    		DEFAULT_VIBRATION_DURATION = 30;
    	}
    }
    
    /**
     * Reloads every preference; input method and reverse lookup changes notify the registered
     * DalveRen only when a value actually differs.
     */
    public static void loadSettings(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        // voice input mode
        String voiceModeOff = context.getString(R.string.voice_mode_off);
        String currentSetting = sp.getString("voice_mode",
                voiceModeOff);

        // The stored voice mode is a string holding a number, and the default is the voice-off
        // string resource. Integer.parseInt throws NumberFormatException if the stored value is
        // not numeric.
        mVoiceInputMode = Integer.parseInt(currentSetting);
        
        // vibration duration
        boolean isVibrationOn = sp.getBoolean("vibrate_on", true);
        // With vibration switched off, the duration is forced to 0 whatever duration is saved.
        mVibrationDuration = (isVibrationOn)? sp.getInt("pref_vibration_duration_settings", DEFAULT_VIBRATION_DURATION) : 0;
        
        // keypress sound
        mPlayKeySound = sp.getBoolean("sound_on", false);

        // auto capitalization
        mAutoCapitalization = sp.getBoolean("auto_capitalization", true);
        
        // show suggestion
        mShowSuggestion = sp.getBoolean("show_suggestion", true);
        
        // auto correction
        mAutoCorrection = sp.getBoolean("auto_correction", true);
        
        // punctuation quick fix
        mPunctuationQuickFix = sp.getBoolean("punctuation_quick_fix", true);
        
        // chinese input method
        String newChineseInputMethod = sp.getString("chinese_input_method", CHANGJIE);
        boolean newChangjieAutoCorrection = sp.getBoolean("changjie_auto_correction", false);
        boolean newUseEnglishKeyForChangjie = sp.getBoolean("use_english_key_for_changjie", false);
        boolean newShowExtendedChars = sp.getBoolean("show_extended_chars", true);
        // A null mChineseInputMethod marks the first load, which always takes this branch. Later
        // loads take it only when one of the four related values differs.
        if (mChineseInputMethod == null ||
                !newChineseInputMethod.equals(mChineseInputMethod) ||
                mUseEnglishKeyForChangjie != newUseEnglishKeyForChangjie ||
                newChangjieAutoCorrection != mChangjieAutoCorrection ||
                newShowExtendedChars != mShowExtendedChars) {
            
            mChineseInputMethod = newChineseInputMethod;
            mUseEnglishKeyForChangjie = newUseEnglishKeyForChangjie;
            mChangjieAutoCorrection = newChangjieAutoCorrection;
            mShowExtendedChars = newShowExtendedChars;
            // Notification is skipped until setDalveRen has been called, though the new values are
            // still stored.
            if (mDalveRen != null) {
                // Called after all four fields are assigned, so the callback reads the new values
                // through the getters.
                mDalveRen.updateChineseInputMethod();
            }
        }
        
        // chinese reverse lookup
        String newChineseReverseLookup = sp.getString("chinese_reverse_lookup", NONE);
        // Same first-load rule as above, applied to the reverse lookup setting that
        // ReverseDictionary2 reads.
        if (mChineseReverseLookup == null ||
            !newChineseReverseLookup.equals(mChineseReverseLookup)) {
            
            mChineseReverseLookup = newChineseReverseLookup;
            if (mDalveRen != null) {
                mDalveRen.updateChineseReverseLookup();
            }
        }
        
        // show_related_words
        mShowRelatedWords = sp.getBoolean("show_related_words", true);
        
        // use frequency ordering
        mUserFreqOrdering = sp.getBoolean("user_freq_ordering", true);
        
        // show language key
        mShowLanguageKey = sp.getBoolean("show_language_key", false);
        
        // show candidate list arrow
        mShowCandidateListArrow = sp.getBoolean("show_candidate_list_arrow", false);
        
        // height zoom factor of keys
        float newZoomFactorKeysInPortrait = Float.valueOf(sp.getString("zoom_factor_keys_in_portrait", DEFAULT_KEY_HEIGHT_FACTOR));
        // Zoom factors are saved as strings, and Float.valueOf throws NumberFormatException on a
        // non-numeric value. The default "1.00" parses to 1.0.
        float newZoomFactorKeysInLandscape = Float.valueOf(sp.getString("zoom_factor_keys_in_landscape", DEFAULT_KEY_HEIGHT_FACTOR));
        // Both fields start at 0f, so the first load with the default or any nonzero value stores
        // them.
        if (newZoomFactorKeysInPortrait != mZoomFactorKeysInPortrait ||
                newZoomFactorKeysInLandscape != mZoomFactorKeysInLandscape) {
            mZoomFactorKeysInPortrait = newZoomFactorKeysInPortrait;
            mZoomFactorKeysInLandscape = newZoomFactorKeysInLandscape;
        }
        
        // color setting
        mColorSetting = sp.getInt("color_setting_key", ColorSettingPreference.DEFAULT_COLOR);
        float[] hsv = new float[3];
        // Only the hue, in degrees, is used. Saturation and value do not affect the filter.
        Color.colorToHSV(mColorSetting, hsv);
        float hue = hsv[0];
        ColorMatrix cm = new ColorMatrix();
        // t holds one weight per channel for each 60-degree hue band: one weight is 1, another
        // ramps up or down with x, and the third is 0. For hue 90, x = 30 and the second band
        // gives t = (0.5, 1, 0).
        float x = hue % 60f;
        float[] t = new float[] {0f, 0f, 0f};
        if (0f <= hue && hue < 60f) {
            t[0] = 1f;
            t[1] = x / 60f;
        } else if (60f <= hue && hue < 120f) {
            t[0] = 1f - (x / 60f);
            t[1] = 1f;
        } else if (120f <= hue && hue < 180f) {
            t[1] = 1f;
            t[2] = x / 60f;
        } else if (180f <= hue && hue < 240f) {
            t[1] = 1f - (x / 60f);
            t[2] = 1f;
        } else if (240f <= hue && hue < 300f) {
            t[2] = 1f;
            t[0] = x / 60f;
        } else if (300f <= hue && hue < 360f) {
            t[0] = 1f;
            t[2] = 1f - (x / 60f);
        }
        // Each row mixes R, G and B using a rotation of t, and alpha passes through with no
        // offsets. Hue 0 gives t = (1, 0, 0) and the identity matrix. Hue 120 gives t = (0, 1, 0),
        // so output red takes input blue, green takes red and blue takes green.
        cm.set(new float[] {t[0], t[2], t[1], 0f, 0f,
                            t[1], t[0], t[2], 0f, 0f,
                            t[2], t[1], t[0], 0f, 0f,
                            0f, 0f, 0f, 1f, 0f});
        mColorMatrixColorFilter = new ColorMatrixColorFilter(cm);
    }
    
    /**
     * Raw color int read from preferences; mColorMatrixColorFilter is rebuilt from it on every
     * load.
     */
    private static int mColorSetting;
    private static ColorMatrixColorFilter mColorMatrixColorFilter;
    
    // voice input mode
    private static int mVoiceInputMode;
    // vibration duration
    private static int mVibrationDuration;
    // keypress sound
    private static boolean mPlayKeySound;
    // auto capitalization
    private static boolean mAutoCapitalization;
    // show suggestion
    private static boolean mShowSuggestion;
    // auto correction
    private static boolean mAutoCorrection;
    // punctuation quick fix
    private static boolean mPunctuationQuickFix;
    // changjie auto correction
    private static boolean mChangjieAutoCorrection;
    // use English key for Changjie
    private static boolean mUseEnglishKeyForChangjie;
    // chinese input method
    private static String mChineseInputMethod;
    // show extended chars
    private static boolean mShowExtendedChars;
    // chinese reverse lookup
    private static String mChineseReverseLookup;
    // show related words
    private static boolean mShowRelatedWords;
    // use frequency ordering
    private static boolean mUserFreqOrdering;
    // show candidate list arrow
    private static boolean mShowCandidateListArrow;
    // show language key
    private static boolean mShowLanguageKey;
    // zoom factor of keys
    private static float mZoomFactorKeysInPortrait;
    private static float mZoomFactorKeysInLandscape;
    
    /**
     * The single listener told of input method and reverse lookup changes; loadSettings never sets
     * it.
     */
    private static DalveRen mDalveRen;
    
    public static int getVoiceInputMode() {
        return mVoiceInputMode;
    }
    
    public static int getVibrationDuration() {
        return mVibrationDuration;
    }

    public static boolean isPlayKeySound() {
        return mPlayKeySound;
    }
    
    public static boolean isAutoCapitalization() {
        return mAutoCapitalization;
    }
    
    public static boolean isShowSuggestion() {
        return mShowSuggestion;
    }

    /**
     * Auto correction counts as on only while suggestions are shown, whatever its own preference
     * holds.
     */
    public static boolean isAutoCorrection() {
        return mShowSuggestion && mAutoCorrection;
    }
    
    public static String getChineseInputMethod() {
        return mChineseInputMethod;
    }
    
    public static String getChineseReverseLookup() {
        return mChineseReverseLookup;
    }
    
    public static boolean isShowRelatedWords() {
        return mShowRelatedWords;
    }
    
    public static boolean isShowExtendedChars() {
        return mShowExtendedChars;
    }
    
    public static boolean isUseEnglishKeyForChangjie() {
        return mUseEnglishKeyForChangjie;
    }

    public static boolean isPunctuationQuickFix() {
        return mPunctuationQuickFix;
    }

    public static boolean isChangjieAutoCorrection() {
        return mChangjieAutoCorrection;
    }

    public static boolean isShowCandidateListArrow() {
        return mShowCandidateListArrow;
    }

    public static float getZoomFactorKeysInPortrait() {
        return mZoomFactorKeysInPortrait;
    }
    
    public static float getZoomFactorKeysInLandscape() {
        return mZoomFactorKeysInLandscape;
    }

    public static boolean isUserFreqOrdering() {
        return mUserFreqOrdering;
    }

    public static boolean isShowLanguageKey() {
        return mShowLanguageKey;
    }
    
    public static int getColorSetting() {
        return mColorSetting;
    }
    
    public static ColorMatrixColorFilter getColorFilter() {
        return mColorMatrixColorFilter;
    }
    
    /**
     * Replaces any earlier listener, and null stops further notifications. Registering does not
     * replay values that are already loaded.
     */
    public static void setDalveRen(DalveRen dalveRen) {
        mDalveRen = dalveRen;
    }
}
