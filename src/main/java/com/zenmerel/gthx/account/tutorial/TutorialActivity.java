// The short tutorial that MainActivity opens once after sign-up.
package com.zenmerel.gthx.account.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenmerel.gthx.R;

/**
 * A few pages of text about the tabs, opened over Main after sign-up. Next steps through them and
 * finishes on the last one; skip finishes at once. Either way Main shows again.
 */
public class TutorialActivity extends FragmentActivity {

    private TextView pageTextView;
    private Button nextButton;
    private Button skipButton;

    private String[] pages;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        pageTextView = findViewById(R.id.pageTextView);
        nextButton = findViewById(R.id.nextButton);
        skipButton = findViewById(R.id.skipButton);

        pages = getResources().getStringArray(R.array.tutorial_activity_pages);
        showPage(0);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page < pages.length - 1) {
                    showPage(page + 1);
                } else {
                    finish();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showPage(int index) {
        page = index;
        pageTextView.setText(pages[index]);
        nextButton.setText(index == pages.length - 1 ? R.string.tutorial_activity_done : R.string.tutorial_activity_next);
    }
}
