/*
 * First step of a password reset: it validates the typed e-mail, asks
 * ProfileManager.requestVerifications to send a code, and on success replaces itself with the
 * confirmation screen, passing the e-mail along. SignInActivity starts it for a result. It adds
 * FLAG_ACTIVITY_FORWARD_RESULT so that the confirmation screen's result goes straight back to
 * SignInActivity. The back link finishes without setting RESULT_OK, so the "password updated"
 * notice does not appear.
 */
package com.zenmerel.gthx.account.signin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.utils.ErrorMessageUtil;
import com.zenmerel.gthx.views.CustomButtonView;
import com.zenmerel.gthx.views.CustomEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInResetPasswordActivity extends FragmentActivity {

    private CustomEditText emailEditText;
    private CustomButtonView nextButton;
    private TextView backTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_reset_password_activity);

        // Instantiate UI
        emailEditText = findViewById(R.id.emailEditText);
        nextButton = findViewById(R.id.nextButton);
        backTextView = findViewById(R.id.backTextView);

        setOnClicks();
    }

    public void setOnClicks() {

        // Next Button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submit();
            }
        });

        // Close Text View
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    private void submit() {

        // Trimmed and lowercased as on the sign-in screen; declared final because the listener
        // below reads it.
        final String email = emailEditText.getText().toString().trim().toLowerCase();
        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        // An invalid address is rejected here, before any request is made.
        if (!isEmail) {
            emailEditText.setError("Must be a valid email address");
            return;
        }


        ProfileManager.INSTANCE.requestVerifications(email, new ApiManager.ApiListener()
        {
            @Override
            public void success(JSONObject data, JSONArray meta) {

                try {
                    data.getBoolean("status");
                } catch (JSONException e) {

                }

                // Any success callback leads to the confirmation screen, whatever the response
                // body holds.
                Intent intent = new Intent();
                // Hands this activity's pending result to the new one, so the confirmation
                // screen's setResult goes to SignInActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra(SignInForgotPasswordConfirmationActivity.PARAM_EMAIL, email);
                intent.setClass(SignInResetPasswordActivity.this, SignInForgotPasswordConfirmationActivity.class);
                startActivity(intent);
                // Finishing leaves only SignInActivity under the confirmation screen, and lets the
                // forwarded result return there.
                finish();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

                // Only ERR_UNKNOWN_EMAIL gets its own message; every other code shares the lookup
                // done with an empty code.
                if (apiError.errcode.equals("ERR_UNKNOWN_EMAIL")) {

                    emailEditText.setError(ErrorMessageUtil.getErrorMessage("ERR_UNKNOWN_EMAIL"));
                }
                else {

                    emailEditText.setError(ErrorMessageUtil.getErrorMessage(""));
                }
            }
        });
    }
}
