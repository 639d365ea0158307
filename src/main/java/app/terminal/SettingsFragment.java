/*
 * Inflates the preferences XML resource into a PreferenceScreen and installs it as the fragment's
 * root, or installs a nested screen when rootKey names one. The registry's inflating flag is set
 * during inflation, and any pending editor changes are applied afterward. If the root actually
 * changes, the old group's m() is called, the new screen is stored, and message 1 is queued on the
 * fragment's handler once the fragment is initialized.
 */
package app.terminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.obvario.bletest.R;

import preference.BasePreferenceFragment;
import preference.PreferenceRegistry;
import preference.PreferenceXmlInflater;

public class SettingsFragment extends BasePreferenceFragment {

    @Override
    public final void onCreatePreferences(String rootKey) {
        PreferenceRegistry preferenceManager = this.preferenceRegistry;
        // A null registry is rejected before any inflation is attempted.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        Context context = requireContext();
        preferenceManager.inflating = true;
        PreferenceXmlInflater preferenceInflater = new PreferenceXmlInflater(context, preferenceManager);
        XmlResourceParser parser = context.getResources().getXml(R.xml.preferences);

        PreferenceGroup group;
        try {
            group = preferenceInflater.inflate(parser);
        } finally {
            parser.close();
        }

        PreferenceScreen preferenceScreen = (PreferenceScreen) group;
        Preference preference = preferenceScreen;
        preference.j(preferenceManager);
        SharedPreferences.Editor editor = preferenceManager.editor;
        if (editor != null) {
            editor.apply();
        }

        preferenceManager.inflating = false;

        String key = rootKey;
        if (rootKey != null) {
            // A result that is not a PreferenceScreen, including null, is rejected with the
            // offending key in the message.
            preference = preferenceScreen.w(rootKey);
            if (!(preference instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            }
        }

        // When rootKey is null, preference still refers to the whole inflated screen.
        PreferenceScreen rootScreen = (PreferenceScreen) preference;
        preferenceManager = this.preferenceRegistry;

        PreferenceGroup prefGroup = preferenceManager.rootScreen;
        // Installing the same screen again does nothing, so no message is queued.
        if (rootScreen != prefGroup) {
            if (prefGroup != null) {
                prefGroup.m();
            }

            preferenceManager.rootScreen = rootScreen;
            hasPreferences = true;
            if (initialized) {
                Handler handler = this.handler;
                // The hasMessages check keeps at most one message 1 pending, even if this runs
                // several times before the handler processes it.
                if (!handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }
    }
}
