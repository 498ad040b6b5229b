// Account creation: e-mail availability, register, then the e-mailed verification code; then the main screen
// with the tutorial.
package com.zenmerel.gthx.account.signup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.account.signin.SignInActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.PushNotificationManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.utils.ErrorMessageUtil;
import com.zenmerel.gthx.views.CustomButtonView;
import com.zenmerel.gthx.views.CustomEditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two steps on one screen. The form checks that the e-mail is free, then registers (which stores
 * the tokens and starts the session). The code step verifies the e-mail, then opens Main with the
 * tutorial.
 */
public class SignUpActivity extends FragmentActivity {

    /**
     * The two steps of the screen: onCreate shows only formLayout, and a successful register swaps
     * it for verifyLayout.
     */
    private LinearLayout formLayout, verifyLayout;
    private CustomEditText firstNameEditText, lastNameEditText, usernameEditText, emailEditText, passwordEditText, codeEditText;
    private CustomButtonView nextButton, signInButton, verifyButton;
    private TextView verifyTextView;

    /**
     * The trimmed, lower-cased address taken in checkEmail; register and verify send this copy, so
     * the address checked for availability is the one registered and verified.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        formLayout = findViewById(R.id.formLayout);
        verifyLayout = findViewById(R.id.verifyLayout);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        codeEditText = findViewById(R.id.codeEditText);
        nextButton = findViewById(R.id.nextButton);
        signInButton = findViewById(R.id.signInButton);
        verifyButton = findViewById(R.id.verifyButton);
        verifyTextView = findViewById(R.id.verifyTextView);

        // The code step is shown only after a successful registration.
        verifyLayout.setVisibility(View.GONE);

        // Listeners are wired only after every view field is looked up, since the handlers read
        // those fields.
        setOnClicks();
    }

    private void setOnClicks() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request chain (check e-mail, then register) starts only when every field
                // passes; otherwise each failing field already shows its error.
                if (shouldSignUp()) {
                    checkEmail();
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code only shows the required error; nothing is sent.
                if (isFilled(codeEditText)) {
                    verify();
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to sign-in finishes this screen, so Back from sign-in does not return to a
                // half-filled form.
                Intent intent = new Intent();
                intent.setClass(SignUpActivity.this, SignInActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Every field is checked, so all errors show at once.
     */
    private boolean shouldSignUp() {
        // &= does not short-circuit, so isFilled still runs on every later field even after one
        // fails. Example: first name empty and the rest valid gives false here, and it stays false
        // through the following checks.
        boolean should = isFilled(firstNameEditText);
        should &= isFilled(lastNameEditText);
        should &= isFilled(usernameEditText);
        // An empty e-mail shows only the required error; a non-empty one that fails the pattern
        // shows the format error instead, so the field never gets both.
        if (!isFilled(emailEditText)) {
            should = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches()) {
            emailEditText.setError("Please enter a valid e-mail address.");
            should = false;
        }
        // Only emptiness after trimming is checked, but register sends the password untrimmed, so
        // leading or trailing spaces become part of it.
        should &= isFilled(passwordEditText);
        return should;
    }

    private boolean isFilled(CustomEditText editText) {
        // A field holding only whitespace counts as empty.
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError("This field is required");
            return false;
        }
        return true;
    }

    private void checkEmail() {
        // Lower-cased as sign-in does, so the address signs in as typed later.
        email = emailEditText.getText().toString().trim().toLowerCase();

        // Registration is reached only from this success callback, so no account is created for an
        // address the server reports as taken.
        ProfileManager.INSTANCE.checkEmailAvailability(email, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject data, JSONArray meta) {
                // Only an explicit "available": false blocks; a null body or a missing key
                // defaults to available and goes on to register.
                if (data != null && !data.optBoolean("available", true)) {
                    emailEditText.setError(ErrorMessageUtil.getErrorMessage(ErrorMessageUtil.ERR_DUPLICATE_EMAIL));
                } else {
                    register();
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {
                // A failed check stops the chain here, with its error shown on the e-mail field.
                showError(apiError, emailEditText);
            }
        });
    }

    private void register() {
        // Names and username are trimmed; the e-mail is the stored lower-cased copy.
        ProfileManager.INSTANCE.register(firstNameEditText.getText().toString().trim(), lastNameEditText.getText().toString().trim(),
                usernameEditText.getText().toString().trim(), email, passwordEditText.getText().toString(), new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject data, JSONArray meta) {
                System.out.println("SignUpActivity - register success");
                // Main reads this as "came from sign-up" for its first-run tour.
                SharedPreferencesManager.INSTANCE.getEditor().putBoolean(SharedPreferencesManager.FIRST_RUN_USER_SIGN_UP, true).commit();

                // The form is only hidden, not cleared, and the code step reuses the stored
                // e-mail, so no second activity is needed.
                verifyTextView.setText("We sent a code to " + email + ". Enter it below.");
                formLayout.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {
                // A duplicate-username error goes to the username field; any other failure,
                // including a null apiError, goes to the e-mail field.
                if (apiError != null && ErrorMessageUtil.ERR_DUPLICATE_USERNAME.equals(apiError.errcode)) {
                    showError(apiError, usernameEditText);
                } else {
                    showError(apiError, emailEditText);
                }
            }
        });
    }

    private void verify() {
        // The code is sent trimmed, together with the same stored address used for registration.
        ProfileManager.INSTANCE.verifyEmail(email, codeEditText.getText().toString().trim(), new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject data, JSONArray meta) {
                // Main opens only after the code is accepted; a registered but unverified user
                // stays on the code step.
                goToMain();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {
                // The code step stays visible, so the user can correct the code and verify again.
                showError(apiError, codeEditText);
            }
        });
    }

    /**
     * getErrorMessage throws on a null code, so a missing error body shows the unknown error.
     */
    private void showError(ApiError apiError, CustomEditText editText) {
        // The apiError null check covers failures that bring no parsed error at all.
        if (apiError != null && apiError.errcode != null) {
            editText.setError(ErrorMessageUtil.getErrorMessage(apiError.errcode));
        } else {
            editText.setError(ErrorMessageUtil.UNKNOWN_ERROR);
        }
    }

    private void goToMain() {
        // As after sign-in, Firebase starts once the account has tokens.
        PushNotificationManager.INSTANCE.startFirebase();

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // Main reads this flag to open the tutorial; finishing removes sign-up from the back
        // stack.
        intent.putExtra(MainActivity.PARAM_SHOW_TUTORIAL, true);
        startActivity(intent);
        finish();
    }
}
