package com.evdevel.hifi.login;

import android.support.v7.app.AppCompatActivity;

// Placeholder so that the build compiles; its issue writes the screen.
public class SignUpActivity extends AppCompatActivity {
}
