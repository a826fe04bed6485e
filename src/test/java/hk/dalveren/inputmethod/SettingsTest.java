/*
 * Covers the settings screen and how its values reach the keyboard. Tests drive the real
 * DalveRenSettings activity with helpers that click a row, move a seek bar in the dialog it opens,
 * and read the default shared preferences. The tests then build a Host with preference strings to
 * check vibration, key sound, key height, method switching, the options menu, swiping down and
 * fullscreen mode. RecordingDalveRen is substituted where a test must see key sounds or hide
 * requests.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** DalveRen whose key clicks and requests to hide are recorded. */
    public static class RecordingDalveRen extends DalveRen {
        /**
         * Effect types passed to playSoundEffect, in call order, recorded instead of played.
         */
        final List<Integer> sounds = new ArrayList<Integer>();
        /**
         * Counts requestHideSelf calls; the call still goes on to DalveRen so hiding proceeds as
         * usual.
         */
        int hideRequests;

        @Override
        public Object getSystemService(String name) {
            // Only the audio service is replaced and every other name goes to the normal lookup; a
            // new AudioManager is made on each call, but all of them add to the same list.
            if (AUDIO_SERVICE.equals(name)) {
                return new AudioManager(this) {
                    @Override
                    public void playSoundEffect(int effectType, float volume) {
                        sounds.add(effectType);
                    }
                };
            }
            return super.getSystemService(name);
        }

        @Override
        public void requestHideSelf(int flags) {
            hideRequests++;
            super.requestHideSelf(flags);
        }
    }

    /**
     * Runs the settings activity through its start-up lifecycle and returns the controller, so a
     * test can pause it later.
     */
    private static ActivityController<DalveRenSettings> open() {
        return Robolectric.buildActivity(DalveRenSettings.class).setup();
    }

    /** Clicks a preference in the list, as a touch on its row does. */
    private static void click(DalveRenSettings activity, String key) {
        // Finds the row by comparing each adapter item with the preference object itself, then
        // gives that position and its id to the screen's item-click handler, the same path a
        // tapped row takes; a key with no row fails the test.
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListView list = activity.getListView();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                screen.onItemClick(list, null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Works on the most recent dialog, so it must follow the click that opened it; it sets the
     * bar, presses OK, then drains the main looper so tasks posted by the click run before the
     * test reads back.
     */
    private static void setBar(int barId, int progress) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(barId)).setProgress(progress);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsListThePreferencesAndTheVersion() {
        DalveRenSettings activity = open().get();
        // Every listed key must be present on the screen, and the version summary is compared as
        // an exact string.
        for (String key : new String[] { "voice_mode", "vibrate_on", "sound_on", "auto_capitalization",
                "show_suggestion", "auto_correction", "punctuation_quick_fix", "chinese_input_method",
                "changjie_auto_correction", "use_english_key_for_changjie", "show_extended_chars",
                "chinese_reverse_lookup", "show_related_words", "user_freq_ordering", "show_language_key",
                "show_candidate_list_arrow", "color_setting_key", "help", "donation" }) {
            assertNotNull(key, activity.findPreference(key));
        }
        assertEquals("Version: 1.0 (release 1)", activity.findPreference("version").getSummary());
    }

    @Test
    public void vibrationDurationAndKeySound() {
        DalveRenSettings activity = open().get();
        click(activity, "pref_vibration_duration_settings");
        setBar(R.id.vibration_settings, 40);
        // Bar value 40 is stored as the int 40 and shown in the summary as 40ms.
        assertEquals(40, prefs().getInt("pref_vibration_duration_settings", 0));
        assertEquals("40ms", activity.findPreference("pref_vibration_duration_settings").getSummary());

        RecordingDalveRen ime = (RecordingDalveRen) new Host(RecordingDalveRen.class,
                InputType.TYPE_CLASS_TEXT, 0, "sound_on=true").ime;
        // The duration is written straight to preferences and loadSettings is called again, so
        // this keyboard picks up 40 without reopening.
        prefs().edit().putInt("pref_vibration_duration_settings", 40).commit();
        Settings.loadSettings(ime);
        // One press must both vibrate for 40 ms and record the standard key sound, because
        // sound_on was set.
        ime.onPress('a');
        Vibrator vibrator = (Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        assertEquals(List.of(AudioManager.FX_KEYPRESS_STANDARD), ime.sounds);

        // The Vibrator obtained from the first keyboard is checked again here: the second host
        // turns vibration off and leaves sound_on unset, so the press neither vibrates nor records
        // a sound.
        ime = (RecordingDalveRen) new Host(RecordingDalveRen.class, InputType.TYPE_CLASS_TEXT, 0,
                "vibrate_on=false").ime;
        ime.onPress('a');
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue("sound is off by default", ime.sounds.isEmpty());
    }

    @Test
    public void keyHeightFactors() {
        // The height of q with no zoom set is the base for both checks.
        int plain = new Host(InputType.TYPE_CLASS_TEXT).key('q').height;
        DalveRenSettings activity = open().get();
        click(activity, "pref_key_height_portrait_settings");
        // Bar value 12 is stored as the string 1.20, and the portrait height becomes round(plain ×
        // 1.2); a plain height of 53 would give round(63.6) = 64.
        setBar(R.id.key_height_settings, 12);
        assertEquals("1.20", prefs().getString("zoom_factor_keys_in_portrait", null));
        assertEquals("1.20x", activity.findPreference("pref_key_height_portrait_settings").getSummary());
        Host host = new Host(InputType.TYPE_CLASS_TEXT, "zoom_factor_keys_in_portrait=1.20");
        assertEquals(Math.round(plain * 1.2f), host.key('q').height);

        // With the landscape qualifier, the landscape factor 0.80 applies and the portrait 1.20 is
        // ignored; a plain height of 53 would give round(42.4) = 42.
        RuntimeEnvironment.setQualifiers("+land");
        host = new Host(InputType.TYPE_CLASS_TEXT, "zoom_factor_keys_in_portrait=1.20",
                "zoom_factor_keys_in_landscape=0.80");
        assertEquals(Math.round(plain * 0.8f), host.key('q').height);
    }

    @Test
    public void chineseMethodChangedOnTheScreenTakesEffectAtTheNextField() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT, "show_language_key=true");
        ActivityController<DalveRenSettings> controller = open();
        ((ListPreference) controller.get().findPreference("chinese_input_method")).setValue("Stroke");
        controller.pause();
        // Typing {-8} after the new field starts must show 一 on key a, which happens only if the
        // Stroke method chosen on the screen took effect.
        host.startInput(host.field);
        host.type("{-8}");
        assertEquals("一", host.key('a').label.toString());
    }

    @Test
    public void helpOpensTheBundledPage() throws Exception {
        DalveRenSettings activity = open().get();
        click(activity, "help");
        // The click must start HelpActivity, and that same intent is used to build it; its web
        // view must load the bundled asset, whose first byte read must be positive, so an empty
        // asset (read gives -1) fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        WebView page = (WebView) help.findViewById(R.id.help_view);
        assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(help.getAssets().open("help/help.html").read() > 0);
    }

    @Test
    public void colourStaysLockedWithoutTheDonationPackage() {
        DalveRenSettings activity = open().get();
        // The colour preference starts disabled, a donation click starts nothing, and the
        // preference stays disabled.
        assertFalse(activity.findPreference("color_setting_key").isEnabled());
        click(activity, "donation");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.findPreference("color_setting_key").isEnabled());

        // Without the donation package, loadSettings leaves the key colour filter as the identity
        // matrix, compared element by element with zero tolerance.
        Settings.loadSettings(activity);
        ColorMatrix identity = new ColorMatrix();
        ColorMatrix keys = new ColorMatrix();
        Settings.getColorFilter().getColorMatrix(keys);
        assertArrayEquals(identity.getArray(), keys.getArray(), 0f);
    }

    @Test
    public void optionsKeyOpensSettings() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT, "show_language_key=false");
        // With the language key hidden, {-100} opens a two-item dialog; choosing the first item,
        // Settings, starts DalveRenSettings from the application.
        host.type("{-100}");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Settings", dialog.getItems()[0].toString());
        assertEquals("Input method", dialog.getItems()[1].toString());
        dialog.clickOnItem(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DalveRenSettings.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void swipeDownClosesTheKeyboard() {
        RecordingDalveRen ime = (RecordingDalveRen) new Host(RecordingDalveRen.class,
                InputType.TYPE_CLASS_TEXT, 0).ime;
        View view = ime.getInputView();
        // A drag from y 5 to y 205 at a fixed x of 100, in five 40-pixel steps 10 ms apart with
        // release at 60 ms, must cause exactly one hide request.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 5, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, 5 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 100, 205, 0));
        assertEquals(1, ime.hideRequests);
    }

    @Test
    public void fullscreenOnlyOnPhoneSizedScreens() {
        // A 480×320 dp landscape screen keeps the platform's fullscreen answer, which is true. On
        // the same keyboard, changing only the qualifiers to a 600 dp smallest width in landscape
        // must turn fullscreen off.
        RuntimeEnvironment.setQualifiers("w480dp-h320dp-land");
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        assertTrue("the platform's answer in landscape", host.ime.onEvaluateFullscreenMode());
        RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-land");
        assertFalse(host.ime.onEvaluateFullscreenMode());
    }
}
