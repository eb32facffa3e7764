package com.taltedor.firearmenator;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.taltedor.firearmenator.free.R;

import unnamed.AppLockManager;
import unnamed.SettingsStore;

/**
 * The "Preferences" screen. The settings come from R.xml.preferences; the colours, which the app
 * keeps as int values, are added in code. The main screen applies a changed text size on return.
 */
public class PrefActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
        super.onCreate(savedInstanceState);
        setTitle("Preferences");

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The settings are part of the open safe.
        if (!AppLockManager.getInstance().checkLogin(this)) {
            finish();
            return;
        }
        SettingsStore.saveContinueCategory(this, SettingsStore.ContinueCategory.Preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PreferencesFragment extends PreferenceFragment {

        /** Colour choices: names and their int values. */
        public static final String[] COLOR_NAMES = {"White", "Black", "Gray", "Light Gray", "Dark Gray", "Red", "Green", "Blue", "Cyan", "Yellow", "Magenta"};
        public static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.LTGRAY, Color.DKGRAY, Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.YELLOW, Color.MAGENTA};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            PreferenceCategory colors = new PreferenceCategory(getActivity());
            colors.setTitle("Colors");
            getPreferenceScreen().addPreference(colors);
            addColorPreference(colors, "back_color", "Background Color", Color.WHITE);
            addColorPreference(colors, "fore_color", "Text Color", Color.BLACK);
            addColorPreference(colors, "bullet_hole_color", "Target Bullet Hole Color", Color.BLUE);
            addColorPreference(colors, "center_color", "Target Center Color", Color.RED);
            addColorPreference(colors, "grouping_color", "Target Grouping Color", Color.CYAN);
        }

        /**
         * A colour choice stored as an int under key (the list itself stores nothing).
         */
        public final void addColorPreference(PreferenceCategory category, final String key, String title, int defaultColor) {
            final Context context = getActivity();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String[] values = new String[COLORS.length];
            for (int i = 0; i < COLORS.length; i++) {
                values[i] = String.valueOf(COLORS[i]);
            }
            final ListPreference preference = new ListPreference(context);
            preference.setPersistent(false);
            preference.setKey(key);
            preference.setTitle(title);
            preference.setDialogTitle(title);
            preference.setEntries(COLOR_NAMES);
            preference.setEntryValues(values);
            category.addPreference(preference);
            preference.setValue(String.valueOf(prefs.getInt(key, defaultColor)));
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener((changed, newValue) -> {
                prefs.edit().putInt(key, Integer.parseInt(newValue.toString())).apply();
                preference.setValue(newValue.toString());
                preference.setSummary(preference.getEntry());
                return true;
            });
        }
    }
}
