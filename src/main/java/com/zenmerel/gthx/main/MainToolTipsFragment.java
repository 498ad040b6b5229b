/*
 * Runs the first-run tooltip sequence. One button steps through tips 1 to 4, then either places
 * tip 5 over the HomeFragment's first-run button or ends at once, and step 5 removes the fragment.
 * Every tap first reports the new step to the MainToolTipsFragmentListener, so the host can react
 * per step. That listener must be set before the first tap, and the HomeFragment before tip 5 is
 * positioned. Whether tip 5 appears depends on the FIRST_RUN_USER_SIGN_UP flag in the shared
 * preferences, read at step 4.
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
import com.zenmerel.gthx.main.home.HomeFragment;
import com.zenmerel.gthx.managers.SharedPreferencesManager;

/**
 * Shown the first time a user opens the application and goes through the sign up flow.
 */
public class MainToolTipsFragment extends Fragment {

    private LinearLayout tip1Layout;
    private LinearLayout tip2Layout;
    private LinearLayout tip3Layout;
    private LinearLayout tip4Layout;
    private LinearLayout tip5Layout;
    private Button button;
    /**
     * Taps since the view was created; it is incremented before both the listener call and the
     * switch, so the first tap reports 1.
     */
    private int stepCounter;
    /**
     * Receives each new step number; it is set through setMainToolTipsFragmentListener and is
     * required before the first tap.
     */
    private MainToolTipsFragmentListener mainToolTipsFragmentListener;

    /**
     * Supplies the first-run button's height and on-screen Y used to place tip 5.
     */
    private HomeFragment homeFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
            view = inflater.inflate(R.layout.main_tool_tips_fragment, container, false);

        tip1Layout = view.findViewById(R.id.tip1Layout);
        tip2Layout = view.findViewById(R.id.tip2Layout);
        tip3Layout = view.findViewById(R.id.tip3Layout);
        tip4Layout = view.findViewById(R.id.tip4Layout);
        tip5Layout = view.findViewById(R.id.tip5Layout);

        button = view.findViewById(R.id.button);

        // Setting layout positions
        tip1Layout.setVisibility(View.VISIBLE);
        tip2Layout.setVisibility(View.GONE);
        tip3Layout.setVisibility(View.GONE);
        tip4Layout.setVisibility(View.GONE);
        // Tip 5 starts INVISIBLE rather than GONE so it stays laid out and getMeasuredHeight
        // returns its real height when it is positioned.
        tip5Layout.setVisibility(View.INVISIBLE);

        // Setting button event listeners
        stepCounter = 0;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Increase tool tip step
                stepCounter++;
                mainToolTipsFragmentListener.onToolTipChange(stepCounter);

                // Adjusting tool tip
                switch (stepCounter) {

                    case 1:
                        tip1Layout.setVisibility(View.GONE);
                        tip2Layout.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tip2Layout.setVisibility(View.GONE);
                        tip3Layout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        tip3Layout.setVisibility(View.GONE);
                        tip4Layout.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        // A missing FIRST_RUN_USER_SIGN_UP key reads as true and counts as first
                        // run. When the flag is false, callOnClick re-enters this listener
                        // synchronously, so the counter goes to 5, the listener hears 5, and the
                        // fragment removes itself in the same tap.
                        tip4Layout.setVisibility(View.GONE);

                        // If first run, positioning tip 5 above button, otherwise, ending tool tip
                        if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_USER_SIGN_UP",
                                true)) {
                            tip5Layout.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    int buttonHeight = homeFragment.getFirstRunButtonHeight();
                                    int tip5Height = tip5Layout.getMeasuredHeight();

                                    // Positioning tip 5 above button
                                    int buttonY = homeFragment.getFirstRunButtonOnScreen();
                                    // For buttonY 1500, button height 100 and tip height 300, the
                                    // result is 1500 - 50 - 300 + 20 = 1170, so the tip is shifted
                                    // down 1170 px from its laid-out position.
                                    int tip5Y = buttonY - buttonHeight / 2 - tip5Height + 20;
                                    tip5Layout.setTranslationY(tip5Y);
                                    tip5Layout.setVisibility(View.VISIBLE);
                                }
                            }, 200);
                        }
                        // If not first run, ending tool tip
                        else
                            button.callOnClick();
                        break;
                    case 5:
                        // Reached either by the tap after tip 5 is shown or by the callOnClick
                        // shortcut at step 4.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(MainToolTipsFragment.this).commit();
                        break;
                }
            }
        });

        return view;
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    /*
    Main Tool Tips Fragment Listener.
     */
    public interface MainToolTipsFragmentListener {
        /**
         * Called with the step number after each increment, 1 through 5, before that step's tips
         * change.
         */
        void onToolTipChange(int stepCounter);
    }

    /*
    Set the Main Tool Tips Fragment Listener.
     */
    public void setMainToolTipsFragmentListener(MainToolTipsFragmentListener mainToolTipsFragmentListener) {
        this.mainToolTipsFragmentListener = mainToolTipsFragmentListener;
    }
}
