/*
 * Loads the user's first-run goal flags, then builds a four-page pager with an intro page at index
 * 0 and pages for Day 1 to Day 3 at indexes 1 to 3. The launching intent supplies the day and the
 * button text, and both are passed on to the intro page. Each day page gets its day number and
 * whether its tap goal is done. Pages report taps through listeners: the intro button and the day
 * tabs move the pager, while a goal tap returns the goal and day as the activity result and
 * closes. setFragments runs only from the success callback, because it reads firstRunGoals.
 */
package com.zenmerel.gthx.main.home.firstRun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.global.ViewPagerFragmentAdapter;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.FirstRunGoals;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstRunActivity extends FragmentActivity {

    /**
     * Keys for the launching intent's extras. A missing PARAM_DAY reads as 0, which the intro page
     * treats as a first start.
     */
    public static final String PARAM_DAY = "PARAM_DAY";
    public static final String PARAM_BUTTON_MESSAGE = "PARAM_BUTTON_MESSAGE";

    /**
     * Keys for the result extras: the tapped goal number (1 or 2) and the day (1 to 3) of the page
     * it came from.
     */
    public static final String ACTIVITY_RESULT_GOAL = "ACTIVITY_RESULT_GOAL";
    public static final String ACTIVITY_RESULT_DAY = "ACTIVITY_RESULT_DAY";


    private ImageView backImageView;

    private ViewPager viewPager;

    /**
     * Slot 0 holds the intro page and slots 1 to 3 hold Day 1 to Day 3, so a day number is also
     * its page index.
     */
    private Fragment fragments[];

    private ViewPagerFragmentAdapter viewPagerFragmentAdapter;

    private int currentDay;
    private String buttonMessage;

    /**
     * Stays null until listFirstRunGoals succeeds; the pages are built only after it is set.
     */
    private FirstRunGoals firstRunGoals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_run_activity);

        backImageView = (ImageView) findViewById(R.id.backImageView);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        currentDay = getIntent().getIntExtra(PARAM_DAY, 0);
        buttonMessage = getIntent().getStringExtra(PARAM_BUTTON_MESSAGE);

        // Four slots, the intro plus three days, filled by setFragments once the goals arrive.
        fragments = new Fragment[4];

        setOnClicks();
        getFirstRun();
    }

    private void setOnClicks() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void getFirstRun() {

        ContentManager.INSTANCE.listFirstRunGoals(new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject data, JSONArray array) {
                // The response object is turned back into a string so Gson can map its fields onto
                // FirstRunGoals.
                firstRunGoals = new Gson().fromJson(data.toString(),FirstRunGoals.class);
                setFragments();
            }
            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {
                // With no goals there are no pages: say so and go back, where the button tries
                // again.
                Toast.makeText(FirstRunActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void setFragments() {

        FirstRunInitialFragment firstRunInitialFragment = new FirstRunInitialFragment();

        Bundle args = new Bundle();
        args.putInt(FirstRunInitialFragment.PARAM_DAY, currentDay);
        args.putString(FirstRunInitialFragment.PARAM_BUTTON_MESSAGE, buttonMessage);
        firstRunInitialFragment.setArguments(args);
        fragments[0] = firstRunInitialFragment;

        firstRunInitialFragment.setFirstRunInitialListener(new FirstRunInitialFragment.FirstRunInitialListener() {
            @Override
            public void firstRunInitialOnClick() {
                // Day 0 and any day above 3 open page 1. Days 1 to 3 open their own page, e.g.
                // currentDay 3 opens Day 3.
                if (currentDay == 0) {
                    viewPager.setCurrentItem(1, true);
                }else if (currentDay <= 3) {
                    viewPager.setCurrentItem(currentDay, true);
                }else {
                    viewPager.setCurrentItem(1, true);
                }
            }
        });

        for (int i = 1; i <= 3; i++) {
            // A final copy of the loop index lets this page's listener report its own day, e.g. a
            // goal tapped on the second page returns day 2.
            final int day = i;
            FirstRunDayFragment firstRunDayFragment = new FirstRunDayFragment();

            Bundle argsDay = new Bundle();
            argsDay.putInt(FirstRunDayFragment.PARAM_DAY, i);

            boolean isGoal1Complete = true;
            // Each of days 1 to 3 takes its own quick-tap flag from firstRunGoals.
            switch (i) {
                case 1:
                    isGoal1Complete = firstRunGoals.goalTapQuickThxDay1Event;
                    break;
                case 2:
                    isGoal1Complete = firstRunGoals.goalTapQuickThxDay2Event;
                    break;
                case 3:
                    isGoal1Complete = firstRunGoals.goalTapQuickThxDay3Event;
                    break;
            }

            argsDay.putBoolean(FirstRunDayFragment.PARAM_GOAL_1, isGoal1Complete);

            firstRunDayFragment.setArguments(argsDay);
            fragments[i] = firstRunDayFragment;

            firstRunDayFragment.setFirstRunDayListener(new FirstRunDayFragment.FirstRunDayListener() {

                @Override
                public void dayOnClick(int selectedDay) {
                    // selectedDay is 1 to 3, which is already the matching page index.
                    viewPager.setCurrentItem(selectedDay, true);
                }

                @Override
                public void dayGoalClick(int selectedGoal) {
                    Intent intent = new Intent();

                    intent.putExtra(ACTIVITY_RESULT_GOAL, selectedGoal);
                    intent.putExtra(ACTIVITY_RESULT_DAY, day);

                    // RESULT_OK carries both extras back to the caller, and finishing closes the
                    // pager at once.
                    FirstRunActivity.this.setResult(RESULT_OK, intent);
                    FirstRunActivity.this.finish();
                }
            });
        }

        viewPagerFragmentAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(viewPagerFragmentAdapter);
        // The limit is at least the three neighbours any page can have, so every page stays
        // created while the user swipes.
        viewPager.setOffscreenPageLimit(fragments.length);
    }
}
