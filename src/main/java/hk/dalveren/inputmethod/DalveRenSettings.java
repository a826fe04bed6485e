/*
 * Runs the settings screen for the input method, loaded from R.xml.prefs. onCreate shows the
 * version, disables voice mode when no voice input is present, and attaches dialogs that edit
 * vibration length and portrait or landscape key height through SeekBars. A stored status read
 * from a separate companion package decides whether the color setting is enabled. If that package
 * is present but its status is not 1, an activation activity is started for a result.
 * onActivityResult reads the status again when that activity returns. onPause makes Settings load
 * the stored preferences again.
 */
package hk.dalveren.inputmethod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import hk.dalveren.inputmethod.voice.VersionedVoiceInput;

import java.util.List;
import java.util.Locale;

public class DalveRenSettings extends PreferenceActivity {
    private Preference mDonationPref;
    private Preference mColorPref;
    private Preference mHelpPref;
    private PreferenceScreen mVibrationDurationSettingsPref;
    private PreferenceScreen mKeyHeightPortraitSettingsPref;
    private PreferenceScreen mKeyHeightLandscapeSettingsPref;
    /**
     * Value label of the vibration dialog currently open. The dialog's OK handler reads it, and
     * each new dialog replaces it.
     */
    private TextView mVibrationSettingsTextView;
    /**
     * Value label of the key-height dialog currently open, replaced each time that dialog is
     * built.
     */
    private TextView mKeyHeightSettingsTextView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings);
        addPreferencesFromResource(R.xml.prefs);
        String version = "";
        try {
            PackageInfo info = super.getApplication().getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), 0);
            version = "Version: " + info.versionName + " (release "
                    + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DalveRen", e.getMessage());
        }

        Preference label = super.findPreference("version");
        label.setSummary(version);

        Preference voiceMode = super.findPreference("voice_mode");
        // Without voice input the preference is greyed out and cannot be selected.
        if (!VersionedVoiceInput.isVoiceInputPresent()) {
            voiceMode.setDefaultValue(getString(R.string.voice_mode_off));
            voiceMode.setEnabled(false);
            voiceMode.setSelectable(false);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mVibrationDurationSettingsPref = (PreferenceScreen) findPreference("pref_vibration_duration_settings");
        if (mVibrationDurationSettingsPref != null) {
            mVibrationDurationSettingsPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            showVibrationSettingsDialog();
                            return true;
                        }
                    });
            // The summary is filled from the stored value right away, not only after the dialog's
            // OK.
            updateVibrationDurationSettingsSummary(sp);
        }
        mKeyHeightPortraitSettingsPref = (PreferenceScreen) findPreference("pref_key_height_portrait_settings");
        if (mKeyHeightPortraitSettingsPref != null) {
            mKeyHeightPortraitSettingsPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            showKeyHeightSettingsDialog(false);
                            return true;
                        }
                    });
            updateKeyHeightSettingSummary(sp, false);
        }
        mKeyHeightLandscapeSettingsPref = (PreferenceScreen) findPreference("pref_key_height_landscape_settings");
        if (mKeyHeightLandscapeSettingsPref != null) {
            mKeyHeightLandscapeSettingsPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            showKeyHeightSettingsDialog(true);
                            return true;
                        }
                    });
            updateKeyHeightSettingSummary(sp, true);
        }

        mHelpPref = super.findPreference("help");
        mDonationPref = super.findPreference("donation");
        mColorPref = super.findPreference("color_setting_key");

        // -1 means the companion package is missing, 1 means activated, and any other value starts
        // activation below.
        int status = getActivationStatus();
        if (status == 1) {
            mDonationPref.setSummary(getString(R.string.donation_summary_done));
            mColorPref.setEnabled(true);
            mColorPref.setSummary(getString(R.string.color_setting_summary));
            // Activated users also get the settings2 content layout in place of settings.
            setContentView(R.layout.settings2);
        } else if (status >=0) {
            startActivation();
        }
    }

    public int getActivationStatus() {
        int status = -1;
        try {
            // Reads license_status through the companion package's own context. If the key is
            // absent the result is 0, and if the package is missing the catch leaves -1.
            status = createPackageContext("hk.dalveren.inputmethod.donate", CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences("hk.dalveren.inputmethod.donate_cedimedonate", MODE_PRIVATE)
                .getInt("license_status", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not found.
        } 
        return status;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs each time the screen leaves the foreground, so changes made here are picked up by
        // Settings.
        Settings.loadSettings(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = true;
        if (preference == mHelpPref) {
            startHelp();
        } else if (preference == mDonationPref && !mColorPref.isEnabled()) {
            linkToMarket();
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }

    private void startHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void linkToMarket() {
        Uri uri = Uri.parse("market://search?q=pname:hk.dalveren.inputmethod.donate");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity would throw ActivityNotFoundException if no app handles the market URI, so
        // this check is made first.
        if (isIntentAvailable(intent))
            startActivity(intent);
    }

    private boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Only activities that match with the default category count.
        return list.size() > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the RESULT_FIRST_USER result code triggers a new status check. Any other result
        // leaves the screen as it is.
        if (resultCode == RESULT_FIRST_USER) {
            int status = getActivationStatus();
            if (status == 1) {
                mDonationPref.setSummary(getString(R.string.donation_summary_done));
                mColorPref.setEnabled(true);
                mColorPref.setSummary(getString(R.string.color_setting_summary));
            }
        }
    }

    private void startActivation() {
        Intent i = new Intent("hk.dalveren.inputmethod.donate.Main");
        startActivityForResult(i, 0);
    }

    private void showVibrationSettingsDialog() {
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prefs_vibration_duration_settings);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The label always holds the SeekBar's progress as plain digits, so this parse
                // gives the duration in milliseconds.
                int durationMs = Integer.valueOf(mVibrationSettingsTextView.getText().toString());
                sp.edit().putInt("pref_vibration_duration_settings", durationMs).commit();
                updateVibrationDurationSettingsSummary(sp);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        View view = getLayoutInflater().inflate(R.layout.vibration_settings_dialog, null);
        // A missing stored value falls back to Settings.DEFAULT_VIBRATION_DURATION.
        int currentMs = sp.getInt("pref_vibration_duration_settings",
                Settings.DEFAULT_VIBRATION_DURATION);
        mVibrationSettingsTextView = (TextView) view.findViewById(R.id.vibration_value);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.vibration_settings);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mVibrationSettingsTextView.setText(String.valueOf(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int tempMs = seekBar.getProgress();
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates for the chosen length when the thumb is released, as a preview. Nothing
                // is saved until OK.
                vibrator.vibrate(tempMs);
            }
        });
        // The progress is set before the label, so the label is left showing currentMs.
        seekBar.setProgress(currentMs);
        mVibrationSettingsTextView.setText(String.valueOf(currentMs));
        builder.setView(view);
        builder.create().show();
    }

    private void updateVibrationDurationSettingsSummary(SharedPreferences sp) {
        if (mVibrationDurationSettingsPref != null) {
            mVibrationDurationSettingsPref
                    .setSummary(sp.getInt(
                            "pref_vibration_duration_settings",
                            Settings.DEFAULT_VIBRATION_DURATION) + "ms");
        }
    }

    private void showKeyHeightSettingsDialog(final boolean isLandscape) {
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isLandscape ? R.string.pref_key_height_landscape_settings
                : R.string.pref_key_height_portrait_settings);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String keyHeightMultipler = mKeyHeightSettingsTextView.getText().toString();
                // Saves the label text as a string, to the landscape or portrait key chosen by
                // isLandscape.
                sp.edit().putString(
                        isLandscape ? "zoom_factor_keys_in_landscape"
                                : "zoom_factor_keys_in_portrait", keyHeightMultipler)
                        .commit();
                updateKeyHeightSettingSummary(sp, isLandscape);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        View view = getLayoutInflater().inflate(R.layout.key_height_settings_dialog, null);
        String currentKeyHeightMultiplier = sp.getString(
                isLandscape ? "zoom_factor_keys_in_landscape"
                        : "zoom_factor_keys_in_portrait", Settings.DEFAULT_KEY_HEIGHT_FACTOR);
        int currentSeekbarValue = keyHeightStoreToSeekbarValue(currentKeyHeightMultiplier);
        mKeyHeightSettingsTextView = (TextView) view.findViewById(R.id.key_height_value);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.key_height_settings);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mKeyHeightSettingsTextView.setText(keyHeightSeekbarToStoreValue(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // setProgress may fire onProgressChanged and put a formatted value in the label. The
        // setText that follows puts back the exact stored string, so OK without moving the bar
        // saves that string unchanged.
        seekBar.setProgress(currentSeekbarValue);
        mKeyHeightSettingsTextView.setText(currentKeyHeightMultiplier);
        builder.setView(view);
        builder.create().show();
    }

    private void updateKeyHeightSettingSummary(SharedPreferences sp, boolean isLandscape) {
        PreferenceScreen pref = isLandscape ? mKeyHeightLandscapeSettingsPref
                : mKeyHeightPortraitSettingsPref;
        if (pref != null) {
            // Example: a stored "1.00" is shown as the summary "1.00x".
            pref.setSummary(sp.getString(
                    isLandscape ? "zoom_factor_keys_in_landscape"
                            : "zoom_factor_keys_in_portrait", Settings.DEFAULT_KEY_HEIGHT_FACTOR) + "x");
        }
    }

    private int keyHeightStoreToSeekbarValue(String storeValue) {
        // This is the inverse of keyHeightSeekbarToStoreValue: "0.60" gives 0, and each further
        // 0.05 adds one step. A non-numeric string makes parseDouble throw. The quotient is rounded
        // to the nearest step, and values under 0.6 come out negative, which SeekBar.setProgress
        // clamps to 0.
        return (int) Math.round((Double.parseDouble(storeValue) - 0.6) / 0.05);
    }

    private String keyHeightSeekbarToStoreValue(int seekbarValue) {
        // Example: progress 8 gives 0.6 + 0.40 = 1.00, stored as "1.00". Progress 0 gives "0.60".
        double doubleValue = 0.6 + (0.05 * seekbarValue);
        // Stored value is parsed back with Double.parseDouble, so always use a '.' separator
        return String.format(Locale.US, "%.2f", doubleValue);
    }
}
