// Stand-in for FirebaseUI auth's sign-in screen: an e-mail field and OK, no password, no network.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class EmailSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText email = new EditText(this);
        email.setId(android.R.id.edit);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            // Any non-empty text is taken as an address, with no format check as FirebaseUI makes;
            // blank input keeps the screen open.
            if (address.isEmpty()) return;
            boolean newUser = FirebaseAuth.getInstance().signIn(address);
            setResult(RESULT_OK, new IdpResponse("password", newUser, null).toIntent());
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(ok);
        setContentView(layout);
    }
}
