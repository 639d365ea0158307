/*
 * Shows the preferences XML resource as the settings screen, or the nested screen that rootKey
 * names.
 */
package app.terminal;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obvario.bletest.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
