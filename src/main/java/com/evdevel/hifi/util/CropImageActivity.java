package com.evdevel.hifi.util;

import android.support.v7.app.AppCompatActivity;

// Placeholder so that the build compiles; its issue writes the screen.
public class CropImageActivity extends AppCompatActivity {
}
