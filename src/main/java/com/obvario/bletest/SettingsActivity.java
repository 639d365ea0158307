/*
 * When created, this activity runs the base onCreate and puts a new SettingsFragment in the
 * window's android.R.id.content view.
 */
package com.obvario.bletest;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.terminal.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
