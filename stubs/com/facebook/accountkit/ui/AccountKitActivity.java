// Stand-in for Facebook Account Kit (com.facebook.accountkit.ui.AccountKitActivity): the phone-number
// sign-in screen. The user types a number and confirms; the account's id is the number's digits, and
// the screen returns a signed-in result under "account_kit_log_in_result". Cancel (or back) returns a
// cancelled result. No code is sent by SMS: there is no sign-in service to send one.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    private static final String RESULT = "account_kit_log_in_result";

    public enum ResponseType {
        /**
         * Only TOKEN exists in this stub; Account Kit also has CODE, which returns an
         * authorization code instead.
         */
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration extra is never read here, unlike Account Kit, whose screen reads it to
        // choose the sign-in and response type.
        setResult(RESULT_CANCELED, new Intent().putExtra(RESULT, new AccountKitLoginResult(null)));

        final EditText phoneNumber = new EditText(this);
        phoneNumber.setHint("Phone number");
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> {
            String raw = phoneNumber.getText().toString().trim();
            String id = raw.replaceAll("[^0-9]", "");
            if (!id.isEmpty()) {
                setResult(RESULT_OK, new Intent().putExtra(RESULT, new AccountKitLoginResult(AccountKit.logIn(id, raw))));
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneNumber);
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
    }
}
