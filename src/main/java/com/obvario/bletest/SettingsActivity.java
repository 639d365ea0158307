/*
 * When created, this activity runs the base onCreate, builds an a_2 from the compat fragment
 * manager, and passes it a new SettingsFragment aimed at the window's android.R.id.content view.
 */
package com.obvario.bletest;

import android.os.Bundle;

import androidx.fragment.app.a_2;
import androidx.fragment.app.k0_2;

import app.terminal.SettingsFragment;
import app.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        k0_2 fragmentManager = getFragmentManagerCompat();

        a_2 transaction = new a_2(fragmentManager);
        transaction.e(android.R.id.content, new SettingsFragment(), null, 2);
        transaction.d(false);
    }
}
