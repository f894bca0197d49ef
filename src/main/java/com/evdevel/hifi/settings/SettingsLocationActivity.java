package com.evdevel.hifi.settings;

import android.support.v7.app.AppCompatActivity;

// Placeholder so that the build compiles; its issue writes the screen.
public class SettingsLocationActivity extends AppCompatActivity {
}
