package com.evdevel.hifi.home.ui;

import android.support.v7.app.AppCompatActivity;

// Placeholder so that the build compiles; its issue writes the screen.
public class SearchAddressActivity extends AppCompatActivity {
}
