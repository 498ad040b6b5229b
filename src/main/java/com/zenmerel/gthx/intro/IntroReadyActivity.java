// The last intro step, after the goal quiz; it leads to sign-up.
package com.zenmerel.gthx.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.account.signup.SignUpActivity;

/**
 * Last intro step. Next and skip both lead to sign-up.
 */
public class IntroReadyActivity extends FragmentActivity {

    private Button nextButton;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_ready_activity);

        nextButton = findViewById(R.id.nextButton);
        skipButton = findViewById(R.id.skipButton);

        View.OnClickListener goToSignUp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSignUp();
            }
        };
        nextButton.setOnClickListener(goToSignUp);
        skipButton.setOnClickListener(goToSignUp);
    }

    private void goToSignUp() {
        // Finished first, as in the other intro steps, so Back from sign-up does not return here.
        finish();

        Intent intent = new Intent();
        intent.setClass(this, SignUpActivity.class);
        startActivity(intent);
    }
}
