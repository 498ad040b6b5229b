// The onboarding screen that SplashActivity opens for a user who is not logged in: sign in, or the intro.
package com.zenmerel.gthx.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.account.signin.SignInActivity;
import com.zenmerel.gthx.intro.IntroQuickThxActivity;
import com.zenmerel.gthx.views.CustomButtonView;

/**
 * Entry screen for a user who is not logged in. Get started runs the intro, which ends in sign-up;
 * sign in opens the sign-in screen.
 */
public class OnboardingActivity extends FragmentActivity {

    private CustomButtonView getStartedButton, signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);

        getStartedButton = findViewById(R.id.getStartedButton);
        signInButton = findViewById(R.id.signInButton);

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(IntroQuickThxActivity.class);
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(SignInActivity.class);
            }
        });
    }

    private void goTo(Class<?> activityClass) {
        // Finishing keeps this screen out of the back stack, so Back from Main (reached through
        // sign-in or sign-up) closes the app instead of returning here.
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        startActivity(intent);
        finish();
    }
}
