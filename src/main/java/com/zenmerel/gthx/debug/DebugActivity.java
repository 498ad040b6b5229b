// The debug screen (ten quick taps on the app version): switches the API environment and resets the first-run flags.
package com.zenmerel.gthx.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;

/**
 * Switches the API environment (production, development, staging in turn) and resets the first-run
 * flags so the tooltips show again.
 */
public class DebugActivity extends FragmentActivity {

    private TextView apiHostTextView;
    private Button switchEnvironmentButton;
    private Button resetFirstRunsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);

        apiHostTextView = findViewById(R.id.apiHostTextView);
        switchEnvironmentButton = findViewById(R.id.switchEnvironmentButton);
        resetFirstRunsButton = findViewById(R.id.resetFirstRunsButton);

        updateApiHostText();

        switchEnvironmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesManager.INSTANCE.updateApiHost();
                updateApiHostText();
                Toast.makeText(DebugActivity.this, "API host: " + ApiManager.API_HOST, Toast.LENGTH_SHORT).show();
            }
        });

        resetFirstRunsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesManager.INSTANCE.resetFirstRuns();
                Toast.makeText(DebugActivity.this, "First-run tips reset.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateApiHostText() {
        // The same labels as AppVersionView's suffix: 0 production, 1 development, 2 staging.
        String[] names = {"Production", "Development", "Staging"};
        int environment = SharedPreferencesManager.INSTANCE.getSharedPreferences().getInt(SharedPreferencesManager.API_ENVIRONMENT, 0);
        apiHostTextView.setText((environment >= 0 && environment < names.length ? names[environment] : "") + "\n" + ApiManager.API_HOST);
    }
}
