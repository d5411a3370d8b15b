/*
 * Builds the debug preference screen from an XML resource and binds its switch and buttons to
 * DebugActions. The screen toggles a persisted debug-mode flag, restarts or wipes the app, and
 * resets the stored privacy settings state. It also hosts the PIB picker, whose entries
 * DebugConfigLoader adds asynchronously. When debug mode is switched off and a DebugModeListener
 * is set, the activity first goes back on non-tablets, and then the listener is told. Nested
 * preference screens open inside this same fragment.
 */
package app.debug.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.core.App;

import com.porsche.de.goodtoknow.R;

public class DebugSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    public DebugModeListener debugModeListener;
    public DebugActions actions;

    public DebugSettingsFragment() {
        // Fills the shared DebugActions.instance if it is empty, which is the same object
        // getInstance returns.
        if (DebugActions.instance == null)
            DebugActions.instance = new DebugActions();
        this.actions = DebugActions.instance;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_debug);

        // Each preference is looked up by key and wired only when the loaded XML contains it.
        SwitchPreference debugMode = (SwitchPreference) findPreference("active");
        final Preference restartApp = findPreference("restart_app");
        final Preference exitApp = findPreference("exit_reset_app");
        final Preference privacySettingsVersion = findPreference("privacy_settings_version");
        final Preference privacySettingsReset = findPreference("reset_privacy_settings_version");

        if (debugMode != null) {
            // The switch shows the stored flag, which defaults to off when the key has never been
            // written.
            debugMode.setChecked(this.actions.preferences.prefs.getBoolean("debug.is.debug.mode", false));
            debugMode.setOnPreferenceChangeListener(this);
        }

        if (restartApp != null) {
            restartApp.setOnPreferenceClickListener(preference -> {
                this.actions.restartApp(getContext());
                return true;
            });
        }

        if (exitApp != null) {
            exitApp.setOnPreferenceClickListener(preference -> {
                this.actions.clearAppData();
                return true;
            });
        }

        if (privacySettingsReset != null) {
            privacySettingsReset.setOnPreferenceClickListener(preference -> {
                // Removing both keys resets the privacy settings state. The summary is then read
                // again, with 0 as the default.
                this.actions.preferences.remove("privacySettingsShown");
                this.actions.preferences.remove("privacySettingsVersion");

                privacySettingsVersion.setSummary(String.valueOf(this.actions.preferences.prefs.getInt("privacySettingsVersion", 0)));

                return true;
            });
        }

        if (privacySettingsVersion != null) {
            privacySettingsVersion.setSummary(String.valueOf(this.actions.preferences.prefs.getInt("privacySettingsVersion", 0)));
        }

        PreferenceScreen pibPicker = (PreferenceScreen) findPreference("pib_picker");
        Preference setDefaultPIB = findPreference("set_default_pib");

        if (pibPicker != null) {
            // The summary shows the PIB URL currently in use.
            pibPicker.setSummary(this.actions.getVersion());

            if (setDefaultPIB != null) {
                setDefaultPIB.setOnPreferenceClickListener(preference -> {
                    // Deletes the URL that a picked PIB stored under this key, then restarts the
                    // app.
                    this.actions.preferences.remove("pg.intent.filter.url");
                    this.actions.restartApp(getContext());
                    return true;
                });
            }

            // The loader adds PIB entries to pibPicker once its fetch finishes. The other
            // preferences are already wired by then.
            new DebugConfigLoader(this, pibPicker).execute();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the "active" switch is handled. Changes to other keys fall through and are accepted
        // as well.
        switch (preference.getKey()) {
            case "active":
                boolean enabled = (boolean) newValue;
                SharedPreferences.Editor editor = actions.preferences.edit();
                editor.putBoolean("debug.is.debug.mode", enabled);
                editor.commit();
                // Turning debug mode on only saves the flag. When a listener is set, turning it
                // off also goes back on phones and then notifies the listener.
                if (!enabled && debugModeListener != null) {
                    if (!App.isTablet()) {
                        getActivity().onBackPressed();
                    }

                    debugModeListener.onDebugModeOff();
                }
                break;
        }

        // Returning true lets the preference keep its new value.
        return true;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A white background is set on the list view built by the base class.
        view.setBackgroundColor(getResources().getColor(R.color.white));

        return view;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        // Swaps the nested screen into this fragment instead of opening a new one. Returning true
        // marks the request as handled.
        preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
        return true;
    }

    public void setDebugModeListener(DebugModeListener debugModeListener) {
        this.debugModeListener = debugModeListener;
    }

    public interface DebugModeListener {
        void onDebugModeOff();
    }
}
