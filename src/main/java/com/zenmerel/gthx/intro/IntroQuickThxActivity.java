/*
 * Runs an intro screen where tapping the quick-thanks button sends a quick thanks through
 * ContentManager, shows the quote and personal count from the reply, then reveals the lower part
 * of the screen in chained fade-ins. showNextPastPreset fades in ppLayout; when that ends,
 * showNextMessage fades in the ready text; when that ends, the next button fades in. Each fade
 * scrolls the ScrollView down so the new content is in view. Next and skip both close this screen
 * and open IntroQuizActivity.
 */
package com.zenmerel.gthx.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroQuickThxActivity extends FragmentActivity {
    private ScrollView scrollView;
    private Button quickThxButton;
    private TextView quickThxQuoteTextView;
    private ImageView quickThanksImageView;
    private TextView quickThanksCountTextView;
    private LinearLayout bottomLayout;
    private LinearLayout ppLayout;
    private TextView readyTextView;
    private Button nextButton;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_quick_thx_activity);

        scrollView = findViewById(R.id.scrollView);
        quickThxButton = findViewById(R.id.quickThxButton);
        quickThxQuoteTextView = findViewById(R.id.quickThxQuoteTextView);
        quickThanksImageView = findViewById(R.id.quickThanksImageView);
        quickThanksCountTextView = findViewById(R.id.quickThanksCountTextView);
        bottomLayout = findViewById(R.id.bottomLayout);
        ppLayout = findViewById(R.id.ppLayout);
        readyTextView = findViewById(R.id.readyTextView);
        nextButton = findViewById(R.id.nextButton);
        skipButton = findViewById(R.id.skipButton);

        // Everything below the quick-thanks area stays hidden until a quick thanks succeeds, while
        // skip stays visible so the user can leave without sending one.
        bottomLayout.setVisibility(View.GONE);
        ppLayout.setVisibility(View.GONE);
        readyTextView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        setOnClicks();
    }

    private void setOnClicks() {
        quickThxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply must carry an object "count" with an int "personal" and a string
                // "quote"; if any key is missing, the JSON getters throw, and the catch leaves the
                // screen as it was.
                ContentManager.INSTANCE.sendQuickThanks(new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject response, JSONArray data) {
                        try {
                            JSONObject countJson = response.getJSONObject("count");
                            int personalCount = countJson.getInt("personal");
                            String quote = response.getString("quote");
                            updateQuickThanks(quote, personalCount);

                            // updateQuickThanks hides the quote and shows the button, so these two
                            // lines must come after it to end with the quote shown and the button
                            // gone.
                            quickThxQuoteTextView.setVisibility(View.VISIBLE);
                            quickThxButton.setVisibility(View.GONE);
                            showNextPastPreset();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError error) {

                    }
                });
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToIntroQuiz();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToIntroQuiz();
            }
        });
    }

    /**
     * Fills in the quote, count and image without animating anything; the caller decides what is
     * visible afterwards.
     */
    private void updateQuickThanks(String quote, int personalCount) {
        quickThxQuoteTextView.setText(quote);
        quickThxQuoteTextView.setVisibility(View.GONE);
        quickThxButton.setVisibility(View.VISIBLE);
        String countText;
        // The count is zero-padded to three digits from 3 upward and to two below, so 2 shows as
        // "02" and 5 as "005"; the width is a minimum, so 1234 stays "1234".
        if (personalCount >= 3) {
            countText = "%03d";
        } else {
            countText = "%02d";
        }
        quickThanksCountTextView.setText(String.format(countText, personalCount));
        // The same drawable is set whatever the count is.
        quickThanksImageView.setImageResource(R.drawable.quickthx_flower_01);
    }

    private void showNextPastPreset() {
        bottomLayout.setVisibility(View.VISIBLE);
        ppLayout.setVisibility(View.VISIBLE);

        // Each step starts from the end of the one before, so the three fades play one after
        // another rather than together.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The layouts were just made visible, so scrolling when the fade starts brings
                // them on screen while they appear.
                scrollToBottom();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextMessage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ppLayout.startAnimation(animation);
    }

    private void showNextMessage() {
        readyTextView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                scrollToBottom();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next button is shown only after the ready text has finished fading in.
                nextButton.setVisibility(View.VISIBLE);
                Animation animationNextButton = AnimationUtils.loadAnimation(IntroQuickThxActivity.this, R.anim.fade_in);
                nextButton.startAnimation(animationNextButton);

                // This scrolls again because the next button has just become visible and added
                // height below the previous bottom.
                scrollToBottom();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        readyTextView.startAnimation(animation);
    }

    private void goToIntroQuiz() {
        // finish only marks this activity to close, so the next one still starts, and back does
        // not return to this screen.
        finish();

        Intent intent = new Intent();
        intent.setClass(this, IntroQuizActivity.class);
        startActivity(intent);
    }

    private void scrollToBottom() {
        // Posting queues the scroll behind any pending layout, so the scroll reaches the bottom of
        // views that have just been made visible.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
