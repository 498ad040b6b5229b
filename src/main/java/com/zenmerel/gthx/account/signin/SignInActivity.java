/*
 * Sign-in screen that checks the identifier and password fields are filled, then asks
 * ProfileManager for tokens. The identifier goes as the e-mail when it matches the e-mail pattern,
 * otherwise as the username. On success it clears the fields, stores the first-run flag as false,
 * starts push notifications and replaces itself with the main screen. On failure it marks the
 * password field. The forgot-password link opens the reset flow for a result, and a RESULT_OK
 * coming back shows a "password updated" notice that fades out after two seconds.
 */
package com.zenmerel.gthx.account.signin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.account.signup.SignUpActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.PushNotificationManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.views.CustomButtonView;
import com.zenmerel.gthx.views.CustomEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInActivity extends FragmentActivity
{

    /**
     * Request code given to startActivityForResult in goToSignInResetPassword and checked in
     * onActivityResult. The result actually comes from SignInForgotPasswordConfirmationActivity,
     * because the reset screen forwards it.
     */
    public static final int ACTIVITY_RESULT_RESET_PASSWORD = 1005;

    private TextView passwordUpdatedTextView;

    private CustomEditText emailEditText, passwordEditText;
    private LinearLayout forgotPasswordLayout;
    private CustomButtonView nextButton, signUpButton;

    private boolean showPasswordUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_activity);

        // Instantiate UI
        passwordUpdatedTextView = findViewById(R.id.passwordUpdatedTextView);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        forgotPasswordLayout = findViewById(R.id.forgotPasswordLayout);
        nextButton = findViewById(R.id.nextButton);
        signUpButton = findViewById(R.id.signUpButton);

        // Hidden until a reset flow returns RESULT_OK.
        passwordUpdatedTextView.setVisibility(View.GONE);

        setOnClicks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTIVITY_RESULT_RESET_PASSWORD)
        {
            if (resultCode == RESULT_OK)
            {
                // The fade animation alone does not change the view's visibility, so the end
                // callback sets GONE to keep the notice from reappearing once the animation
                // finishes.
                passwordUpdatedTextView.setVisibility(View.VISIBLE);
                final Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        passwordUpdatedTextView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });

                // The notice stays fully visible for 2000 ms before the fade starts.
                passwordUpdatedTextView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        passwordUpdatedTextView.startAnimation(fadeAnimation);
                    }
                }, 2000);
            }
        }
    }

    private void setOnClicks()
    {
        // Forgot Password Layout
        forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendForgotPassword();
            }
        });

        // NEXT
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No request is sent while either field is empty.
                if (shouldLogIn()) {

                    signIn();
                }
            }
        });

        // Sign Up
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goToSignUp();
            }
        });
    }

    /**
     * Both fields are checked rather than stopping at the first empty one, so both errors can show
     * at once; only emptiness is tested, so a whitespace-only value passes.
     */
    private boolean shouldLogIn()
    {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        boolean should = true;

        if (email.isEmpty()) {
            should = false;
            emailEditText.setError("This field is required");
        }

        if (password.isEmpty()) {
            should = false;
            passwordEditText.setError("This field is required");
        }

        return should;
    }

    private void sendForgotPassword() {

        goToSignInResetPassword();
    }

    private void signIn() {

        String email = emailEditText.getText().toString().trim().toLowerCase();

        String username = null;

        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        // Input that is not an e-mail address is sent as a username.
        if (!isEmail) {

            username = email;
            email = null;
        }

        // Exactly one of email and username is non-null here.
        ProfileManager.INSTANCE.requestTokens(email, username, passwordEditText.getText().toString(), new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject data, JSONArray meta) {

                // Clear fields.
                emailEditText.setText("");
                passwordEditText.setText("");

                // Mark not first run from signing up.
                SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_USER_SIGN_UP", false).commit();

                // Proceed to main.
                goToMain();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

                // Every failure, network errors included, gets this same message; the typed values
                // stay in the fields.
                passwordEditText.setError("Bad username/e-mail or password.");
            }
        });
    }

    private void goToSignInResetPassword() {

        Intent intent = new Intent();
        intent.setClass(this, SignInResetPasswordActivity.class);
        // Started for a result so that onActivityResult can see the outcome of the confirmation
        // screen.
        startActivityForResult(intent, ACTIVITY_RESULT_RESET_PASSWORD);
    }

    private void goToSignUp() {

        Intent intent = new Intent();
        intent.setClass(this, SignUpActivity.class);
        startActivity(intent);
        // Finishing removes sign-in from the back stack, so backing out of sign-up does not return
        // here.
        finish();
    }

    private void goToMain() {

        // Push notifications start only after tokens were obtained.
        PushNotificationManager.INSTANCE.startFirebase();

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
