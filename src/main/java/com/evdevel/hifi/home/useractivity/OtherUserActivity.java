package com.evdevel.hifi.home.useractivity;

import android.support.v7.app.AppCompatActivity;

// Placeholder so that the build compiles; its issue writes the screen.
public class OtherUserActivity extends AppCompatActivity {
}
