/*
 * Shows one day page, Day 1 to Day 3, of the first-run pager. It reads the day and the goal-done
 * flag from its arguments and draws a checked or empty box. It restyles the three day tabs so only
 * the current one is filled, and fills in that day's texts, some as inline HTML with colored words
 * or embedded icons. Taps on the day tabs and on the two goal rows go to a listener the host sets,
 * and do nothing while no listener is set. Arguments must be set before the view is created, since
 * onCreateView reads them.
 */
package com.zenmerel.gthx.main.home.firstRun;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

public class FirstRunDayFragment extends Fragment {

    public static final String PARAM_DAY = "PARAM_DAY";
    public static final String PARAM_GOAL_1 = "PARAM_GOAL_1";

    /**
     * Holds 1 to 3, and setDay uses day - 1 to index DESCRIPTIONS and REFLECTIONS.
     */
    private int day;
    private boolean isGoal1Complete;

    private TextView dateTextView;
    private TextView descriptionTextView;
    private TextView dayGoalHeaderTextView;
    private TextView reflectionTextView;
    private TextView dayTodoTextView;
    private ImageView goal1ImageView;
    private TextView goal1TextView;
    private TextView inspirationTextView;
    private TextView day1TextView;
    private TextView day2TextView;
    private TextView day3TextView;

    /**
     * Set by the host through setFirstRunDayListener. Until then it is null, which is why every
     * click handler checks it.
     */
    private FirstRunDayListener firstRunDayListener;

    public FirstRunDayFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The layout is inflated only when the base class hands back no view.
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.first_run_day_fragment, viewGroup, false);
        }

        dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        dayGoalHeaderTextView = (TextView) view.findViewById(R.id.dayGoalHeaderTextView);
        reflectionTextView = (TextView) view.findViewById(R.id.reflectionTextView);
        dayTodoTextView = (TextView) view.findViewById(R.id.dayTodoTextView);
        goal1ImageView = (ImageView) view.findViewById(R.id.goal1ImageView);
        goal1TextView = (TextView) view.findViewById(R.id.goal1TextView);
        inspirationTextView = (TextView) view.findViewById(R.id.inspirationTextView);
        day1TextView = (TextView) view.findViewById(R.id.day1TextView);
        day2TextView = (TextView) view.findViewById(R.id.day2TextView);
        day3TextView = (TextView) view.findViewById(R.id.day3TextView);

        // A missing day falls back to 1, which keeps the array lookups in setDay in range. A
        // missing goal flag counts as not done.
        day = getArguments().getInt(PARAM_DAY, 1);
        isGoal1Complete = getArguments().getBoolean(PARAM_GOAL_1, false);

        if (isGoal1Complete) {
            goal1ImageView.setImageResource(R.drawable.check_box_selected);
        }else {
            goal1ImageView.setImageResource(R.drawable.check_box);
        }

        // Must come after the view lookups above, because setDay writes to all of those views.
        setDay(day);

        setOnClicks();

        return view;
    }

    /**
     * Tabs send day numbers 1 to 3. The goal row sends goal 1 and the inspiration row sends goal
     * 2, which the host returns as its result.
     */
    private void setOnClicks() {
        day1TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstRunDayListener != null) {
                    firstRunDayListener.dayOnClick(1);
                }
            }
        });

        day2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstRunDayListener != null) {
                    firstRunDayListener.dayOnClick(2);
                }
            }
        });

        day3TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstRunDayListener != null) {
                    firstRunDayListener.dayOnClick(3);
                }
            }
        });

        goal1TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstRunDayListener != null) {
                    firstRunDayListener.dayGoalClick(1);
                }
            }
        });

        inspirationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstRunDayListener != null) {
                    firstRunDayListener.dayGoalClick(2);
                }
            }
        });
    }

    public void setFirstRunDayListener(FirstRunDayListener firstRunDayListener) {
        this.firstRunDayListener = firstRunDayListener;
    }

    /**
     * One entry per day, indexed by day - 1: entry 0 is Day 1 and entry 2 is Day 3.
     */
    private static final String DESCRIPTIONS [] = {
        "One tap once a day is all it takes to get started.\n\nThis small act disrupts the flow of negative bias in your brain. Tap each day to train your body and mind to respond to situations with gratitude.",
        "Welcome back! You\u2019ve made it through the hardest part of forming a new habit: returning after Day 1  \uD83D\uDE04  Stick with it tomorrow and you will have created a new pattern in your life.",
        "You made it to Day 3\u2014congrats! Your gratitude taps are now part of a pattern. Making the small effort each day helps it become second-nature within the next two months, bringing more joy and less stress to your life."
    };

    /**
     * Same day - 1 indexing. These texts go through Html.fromHtml, so the font tag colors and
     * bolds a word.
     */
    private static final String REFLECTIONS [] = {
            "Notice one small thing to be thankful for.",
            "Notice one <font color=#F87A29><b>different</b></font> thing to be thankful for today.",
            "Notice how you FEEL giving thanks today."
    };

    /**
     * All three tabs are first reset to the outlined pink look, then only the tab for day is
     * filled, e.g. day 2 gives day2TextView a pink fill and white text. day must be 1 to 3,
     * because the lookups below read day - 1 from three-entry arrays.
     */
    public void setDay(int day) {

        day1TextView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle_pink_border));
        day2TextView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle_pink_border));
        day3TextView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle_pink_border));

        day1TextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPink));
        day2TextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPink));
        day3TextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPink));

        switch (day) {
            case 1:
                day1TextView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle_pink));
                day1TextView.setTextColor(Color.parseColor("#FFFFFF"));

                goal1TextView.setText(Html.fromHtml("<font color=#23CCCB><b>Tap Your THX</b></font> one time today to mark when you feel grateful."));
                inspirationTextView.setText(Html.fromHtml("LISTEN to <font color=#23CCCB>60 Seconds to Start Your Day</font>"));
                break;
            case 2:

                day2TextView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle_pink));
                day2TextView.setTextColor(Color.parseColor("#FFFFFF"));

                goal1TextView.setText(Html.fromHtml("<font color=#23CCCB><b>Tap Your THX</b></font> one time today to mark when you feel grateful."));
                // The img tag's src is a drawable name, which ImageGetter turns into an inline
                // icon.
                inspirationTextView.setText(Html.fromHtml("Visit the gthx Candle <img src='candle_icon' > to get a spark of gratitude.", new ImageGetter(), null));
                break;
            case 3:
                day3TextView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle_pink));
                day3TextView.setTextColor(Color.parseColor("#FFFFFF"));

                goal1TextView.setText(Html.fromHtml("<font color=#23CCCB><b>Tap Your THX</b></font> one time today and pause to notice the feeling."));
                inspirationTextView.setText(Html.fromHtml("Need inspiration? Scroll the <img src='first_run_journal_icon' > to see the good through another person\u2019s eyes.", new ImageGetter(), null));
                break;
        }

        // Headers and title are built from the number itself, e.g. day 3 gives "DAY 3 GOAL:" and
        // "Day 3".
        dayGoalHeaderTextView.setText("DAY " + day + " GOAL:");
        dayTodoTextView.setText("DAY " + day + " TO-DO:");

        dateTextView.setText("Day " + day);
        descriptionTextView.setText(DESCRIPTIONS[day - 1]);

        reflectionTextView.setText(Html.fromHtml(REFLECTIONS[day - 1]));
    }

    /**
     * Resolves an img src name to a drawable, first in the app's own package and then in the
     * platform's "android" package. getIdentifier returns 0 when a name is not found, so a name
     * found in neither place yields null.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {

            int id = getResources().getIdentifier(source, "drawable", getActivity().getPackageName());

            if (id == 0) {
                id = getResources().getIdentifier(source, "drawable", "android");
            }

            if (id == 0) {
                return null;
            }else {
                Drawable d = getResources().getDrawable(id);
                // Html places embedded drawables by their bounds, so every icon is sized to a
                // fixed 50 by 50 pixels.
                d.setBounds(0, 0, 50, 50);

                return d;
            }
        }
    }

    /**
     * dayOnClick gets a day from 1 to 3, matching a page index. dayGoalClick gets the goal number
     * 1 or 2.
     */
    public interface FirstRunDayListener {
        public void dayOnClick(int day);
        public void dayGoalClick(int goal);
    }
}
