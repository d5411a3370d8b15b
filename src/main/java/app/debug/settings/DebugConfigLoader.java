/*
 * Fetches a JSON debug configuration off the main thread, then fills a preference screen on the
 * main thread with the PIBs the configuration lists. The URL comes from the "pg.debug.config.url"
 * preference, with a built-in default, and Gson maps the fetched text onto DebugConfiguration.
 * Each PIB group becomes a category holding only the PIBs whose language matches the app's locale
 * code. Tapping a PIB saves its URL under "pg.intent.filter.url" and restarts the app through the
 * fragment's DebugActions.
 */
package app.debug.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.carmodel.AppPrefs;
import app.download.HttpUtil;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.debug.config.DebugConfiguration;
import de.garvatia.gtk.debug.config.Pib;
import de.garvatia.gtk.debug.config.PibGroup;

import com.google.gson.Gson;

public class DebugConfigLoader extends AsyncTask<Void, Void, DebugConfiguration> {
    public final DebugSettingsFragment fragment;
    public final PreferenceScreen screen;

    @Override
    public DebugConfiguration doInBackground(Void[] objects) {
        final String notSaveURL = AppPrefs.getInstance().getString("pg.debug.config.url", "https://config.example/g2k_develop_mode/develop_mode.json");
        // The fetched text goes straight to the mapper; what happens on a failed fetch depends on
        // HttpUtil and Gson.
        String inputStream = HttpUtil.fetchText(notSaveURL);
        Gson jsonMapper = new Gson();
        return jsonMapper.fromJson(inputStream, DebugConfiguration.class);
    }


    @Override
    public void onPostExecute(DebugConfiguration debugConfiguration) {
        // A null configuration leaves the screen untouched.
        if (debugConfiguration != null) {
            super.onPostExecute(debugConfiguration);

            // one category per PIB group, listing the PIBs of the current language
            for (PibGroup pg : debugConfiguration.getPibGroups()) {
                // Each category is added to the screen before it is filled, so a group with no PIB
                // in the current language still appears, empty.
                final PreferenceCategory pibCategory = new PreferenceCategory(screen.getContext(), null);
                pibCategory.setIconSpaceReserved(false);
                pibCategory.setTitle(pg.getTitle());
                screen.addPreference(pibCategory);

                for (final Pib pib : pg.getPibs()) {
                    if (pib.getLanguage().equals(GTKApp.getLocaleCode())) {
                        Preference preference = new Preference(screen.getContext());
                        preference.setIconSpaceReserved(false);
                        preference.setTitle(pib.getTitle() + " (" + pib.getUrl() + ")");
                        preference.setSummary(pib.getDescription());
                        preference.setOnPreferenceClickListener(preference1 -> {
                            SharedPreferences.Editor editor = fragment.actions.preferences.edit();
                            // The URL is committed synchronously, before restartApp kills the
                            // process.
                            editor.putString("pg.intent.filter.url", pib.getUrl());
                            editor.commit();
                            fragment.actions.restartApp(fragment.getContext());
                            return true;
                        });

                        pibCategory.addPreference(preference);
                    }
                }
            }
        }
    }


    /**
     * Keeps the fragment, whose actions field supplies preferences and the restart, and the screen
     * to fill.
     */
    public DebugConfigLoader(DebugSettingsFragment debugSettingsFragment, PreferenceScreen pibPicker) {
        fragment = debugSettingsFragment;
        screen = pibPicker;
    }
}
