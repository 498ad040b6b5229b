/*
 * Second step of a password reset: it takes the e-mail from the PARAM_EMAIL extra, collects the
 * verification code and the new password, and sends all three with ProfileManager.resetPassword. A
 * success response whose "status" is true shows a toast, sets RESULT_OK and finishes. That result
 * reaches SignInActivity because the previous screen forwarded it. A false or missing status shows
 * the response's "error" text on the code field and stays on this screen.
 */
package com.zenmerel.gthx.account.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.utils.ErrorMessageUtil;
import com.zenmerel.gthx.views.CustomEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInForgotPasswordConfirmationActivity extends FragmentActivity
{

    public static final String PARAM_EMAIL = "PARAM_EMAIL";

    private CustomEditText verificationEditText, passwordEditText;
    private Button nextButton;

    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_forgot_password_confirmation_activity);

        // Instantiate UI
        verificationEditText = findViewById(R.id.verificationEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        nextButton = findViewById(R.id.nextButton);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that null is passed on
        // unchanged.
        email = intent.getStringExtra(PARAM_EMAIL);

        setOnClicks();
    }

    private void setOnClicks()
    {
        // Next Button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetPassword();
            }
        });
    }

    private void resetPassword() {

        String password = passwordEditText.getText().toString();
        String verificationCode = verificationEditText.getText().toString();

        // Counts the filled fields. Each field is checked on its own, so both errors can show; the
        // request goes out only when the count reaches 2.
        int count = 0;
        if (password.isEmpty()) {
            passwordEditText.setError("This field is required");
        }
        else {
            count++;
        }

        if (verificationCode.isEmpty()) {
            verificationEditText.setError("This field is required");
        }
        else {
            count++;
        }

        // Both fields are required.
        if (count != 2) {
            return;
        }

        ProfileManager.INSTANCE.resetPassword(email, password, verificationCode, null, new ApiManager.ApiListener()
        {
            @Override
            public void success(JSONObject data, JSONArray meta) {

                // Stays false when "status" is missing or not a boolean, so such a response is
                // handled as a rejection.
                boolean status = false;
                try {
                    status = data.getBoolean("status");
                } catch (JSONException e) {

                }

                if (status) {

                    Toast.makeText(SignInForgotPasswordConfirmationActivity.this, "Your password has been updated.", Toast.LENGTH_LONG).show();

                    Intent resultIntent = new Intent();
                    // SignInActivity reads only the result code, not this extra.
                    resultIntent.putExtra("show", true);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                else {

                    // Used as-is if the response has no "error" string.
                    String error = "";

                    try {
                        error = data.getString("error");
                    } catch (JSONException e) {

                    }

                    verificationEditText.setError(error);
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

                // A rejected request or a network error is shown on the code field; the screen stays.
                verificationEditText.setError(ErrorMessageUtil.getErrorMessage(apiError.errcode));
            }
        });
    }
}
