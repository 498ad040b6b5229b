/*
 * Shows the intro page of the first-run pager as a single button. The button reads "Begin Day 1"
 * when the day argument is 0, and shows the passed button message otherwise. A tap on a first
 * start logs a first-run day-1 event, and every tap then asks the host listener to move to the
 * right page.
 */
package com.zenmerel.gthx.main.home.firstRun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ContentManager;

public class FirstRunInitialFragment extends Fragment {

    public static final String PARAM_DAY = "PARAM_DAY";
    public static final String PARAM_BUTTON_MESSAGE = "PARAM_BUTTON_MESSAGE";

    private TextView dayTextView;

    private int currentDay;
    private String buttonMessage;

    private FirstRunInitialListener firstRunInitialListener;

    public FirstRunInitialFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.first_run_initial_fragment, viewGroup, false);
        }

        dayTextView = (TextView) view.findViewById(R.id.dayTextView);

        // A missing day reads as 0, the same as a user who has not started. In that case
        // buttonMessage is never shown.
        currentDay = getArguments().getInt(PARAM_DAY, 0);
        buttonMessage = getArguments().getString(PARAM_BUTTON_MESSAGE);

        if (currentDay == 0) {
            dayTextView.setText("Begin Day 1");
        }else {
            dayTextView.setText(buttonMessage);
        }

        dayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The event is sent only from the first start, so opening the page again on a
                // later day just navigates.
                if (currentDay == 0) {
                    ContentManager.INSTANCE.addEvent("first_run","day","1", null);
                }

                // The host picks the page, and a null listener makes the tap do nothing beyond the
                // event.
                if (firstRunInitialListener != null) {
                    firstRunInitialListener.firstRunInitialOnClick();
                }
            }
        });

        return view;
    }

    public void setFirstRunInitialListener(FirstRunInitialListener firstRunInitialListener) {
        this.firstRunInitialListener = firstRunInitialListener;
    }

    public interface FirstRunInitialListener {
        public void firstRunInitialOnClick();
    }
}
