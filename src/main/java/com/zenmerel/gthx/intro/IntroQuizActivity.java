/*
 * Runs the goal-picking intro screen, where the user can choose one of seven goal buttons or skip.
 * Choosing a goal hides every goal button except the chosen one, shows a detail panel with a
 * message and image for that goal, hides skip, and sends the goal's name to
 * ContentManager.requestFollower. Skip and next both close this screen and open
 * IntroReadyActivity. After the screen is created, the scroll view moves to the bottom at 500 ms
 * and back to the top at 1000 ms.
 */
package com.zenmerel.gthx.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ContentManager;

public class IntroQuizActivity extends FragmentActivity {

    private ScrollView scrollView;
    private Button selfCareButton;
    private Button relationshipButton;
    private Button workProductivityButton;
    private Button parentingButton;
    private Button stressAngerButton;
    private Button sleepCalmButton;
    private Button joyKindnessButton;
    private Button skipButton;
    private LinearLayout detailLayout;
    private TextView selectedTextView;
    private ImageView selectedImageView;
    private Button nextButton;

    /**
     * Each click handler passes an index into this array, so the order here must match those
     * handlers: 0 is "SELFCARE" for the self-care button and 6 is "JOY" for the joy button. A new
     * goal button needs a new name here and its matching index, or the lookup goes out of bounds.
     */
    private final String GOAL_NAMES[] = {"SELFCARE", "RELATIONSHIPS", "WORK", "PARENTING", "STRESS", "SLEEP", "JOY"};

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.intro_quiz_activity);

        scrollView = findViewById(R.id.scrollView);
        selfCareButton = findViewById(R.id.selfCareButton);
        relationshipButton = findViewById(R.id.relationshipButton);
        workProductivityButton = findViewById(R.id.workProductivityButton);
        parentingButton = findViewById(R.id.parentingButton);
        stressAngerButton = findViewById(R.id.stressAngerButton);
        sleepCalmButton = findViewById(R.id.sleepCalmButton);
        joyKindnessButton = findViewById(R.id.joyKindnessButton);
        skipButton = findViewById(R.id.skipButton);
        detailLayout = findViewById(R.id.detailLayout);
        selectedTextView = findViewById(R.id.selectedTextView);
        selectedImageView = findViewById(R.id.selectedImageView);
        nextButton = findViewById(R.id.nextButton);

        // The detail panel is hidden until a goal is chosen.
        detailLayout.setVisibility(View.GONE);

        // Scroll to the bottom and then back to the top after short delays
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 500);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 1000);

        setOnClicks();
    }

    private void setOnClicks() {
        // Each goal handler passes its own button, the drawable for that goal and its index into
        // GOAL_NAMES. For example, the stress button passes 4, which sends "STRESS".
        selfCareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(selfCareButton, R.drawable.quiz_self_care_wellness, 0);
            }
        });

        relationshipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(relationshipButton, R.drawable.quiz_relationship, 1);
            }
        });

        workProductivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(workProductivityButton, R.drawable.quiz_work_productivity, 2);
            }
        });

        parentingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(parentingButton, R.drawable.quiz_parenting, 3);
            }
        });

        stressAngerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(stressAngerButton, R.drawable.quiz_stress_anger, 4);
            }
        });

        sleepCalmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(sleepCalmButton, R.drawable.quiz_sleep_calm, 5);
            }
        });

        joyKindnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton(joyKindnessButton, R.drawable.quiz_joy_kindness, 6);
            }
        });

        // Skip and next lead to the same place. Skip is hidden once a goal is chosen, so from then
        // on the screen is left through next.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToReady();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToReady();
            }
        });
    }

    /**
     * Collapses the list to the chosen goal and reports it. selectedButton is the button to keep
     * visible, imageResId is the picture for the detail panel, and goalNameId must be a valid
     * index into GOAL_NAMES.
     */
    private void selectedButton(Button selectedButton, int imageResId, int goalNameId) {
        // All seven goal buttons are hidden first and the chosen one is shown again, so the result
        // is the same whichever button was tapped.
        selfCareButton.setVisibility(View.GONE);
        relationshipButton.setVisibility(View.GONE);
        workProductivityButton.setVisibility(View.GONE);
        parentingButton.setVisibility(View.GONE);
        stressAngerButton.setVisibility(View.GONE);
        sleepCalmButton.setVisibility(View.GONE);
        joyKindnessButton.setVisibility(View.GONE);

        selectedButton.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.VISIBLE);
        // The message ends with the label of the tapped button, so changing a button's text also
        // changes this sentence.
        selectedTextView.setText("Great choice. You become what you practice, so you’ll want to listen to the on-the-go gratitude sessions targeting " + selectedButton.getText().toString());
        selectedImageView.setImageResource(imageResId);

        // Only the sixth argument is given, the goal name, such as "PARENTING" for index 3. No
        // listener is passed, so the screen does not wait for the reply.
        ContentManager.INSTANCE.requestFollower(null, null, null, null, null, GOAL_NAMES[goalNameId], null);
        skipButton.setVisibility(View.GONE);
    }

    private void goToReady() {
        // finish only marks this activity to close, so the next one still starts, and back will
        // not return to the quiz.
        finish();

        Intent intent = new Intent();
        intent.setClass(this, IntroReadyActivity.class);
        startActivity(intent);
    }
}
