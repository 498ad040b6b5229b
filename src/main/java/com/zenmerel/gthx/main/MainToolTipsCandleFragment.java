/*
 * Displays a single candle tooltip over the screen, shifted up by half the height of the candle
 * button reported by the assigned MomentFragment. It removes itself from the activity's support
 * fragment manager on the first tap of its button. The host must call setMomentFragment before the
 * 200 ms delayed positioning task runs, because that task reads the button height from it.
 */
package com.zenmerel.gthx.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.main.moment.MomentFragment;

/**
 * Shown while GTHX candle is on screen.
 */
public class MainToolTipsCandleFragment extends Fragment {

    private LinearLayout tip1Layout;
    private Button button;
    /**
     * Counts taps since the view was created; only the value 1 has an action, so later taps fall
     * through the switch.
     */
    private int stepCounter;

    /**
     * Source of the candle button height used to place tip 1; it must be set before the delayed
     * task runs.
     */
    private MomentFragment momentFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base Fragment returns null unless it was built with a layout id, so this layout is
        // inflated in that case.
        if (view == null)
            view = inflater.inflate(R.layout.main_tool_tips_candle_fragment, container, false);

        tip1Layout = view.findViewById(R.id.tip1Layout);

        button = view.findViewById(R.id.button);

        // Setting layout positions
        tip1Layout.setVisibility(View.INVISIBLE);
        // The tip starts INVISIBLE, which keeps its layout space, and is revealed only after the
        // offset is applied on the UI thread 200 ms later.
        tip1Layout.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Getting candle button height
                momentFragment.getGthxButtonPosition();
                int gthxButtonHeight = momentFragment.getGthxButtonHeight();

                // Positioning tool tip above button
                int tip1HeightAdjusted = gthxButtonHeight / 2 * -1;
                tip1Layout.setTranslationY(tip1HeightAdjusted);
                tip1Layout.setVisibility(View.VISIBLE);
            }
        }, 200);

        // Setting button event listeners
        stepCounter = 0;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stepCounter++;

                switch (stepCounter) {
                    case 1:
                        getActivity().getSupportFragmentManager().beginTransaction().remove(MainToolTipsCandleFragment.this).commit();
                        break;
                }
            }
        });

        return view;
    }

    public void setMomentFragment(MomentFragment momentFragment) {
        this.momentFragment = momentFragment;
    }
}
