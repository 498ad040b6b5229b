/*
 * Shows three profile tooltips in turn with one button: the first tap swaps tip 1 for tip 2, the
 * second swaps tip 2 for tip 3, and the third removes the fragment from the activity's support
 * fragment manager. No listener is told of the steps. The counter is reset whenever the view is
 * created, so a rebuilt view starts again at tip 1.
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

/**
 * Shown the first time the user visits the Profile Fragment on the Main Activity.
 */
public class MainToolTipsProfileFragment extends Fragment {

    private LinearLayout tip1Layout;
    private LinearLayout tip2Layout;
    private LinearLayout tip3Layout;
    private Button button;
    /**
     * Taps since the view was created; the click handler increments it before matching the cases,
     * so the first tap selects case 1.
     */
    private int stepCounter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base Fragment returns null unless it was built with a layout id, so the profile
        // tooltip layout is inflated in that case.
        if (view == null)
            view = inflater.inflate(R.layout.main_tool_tips_profile_fragment, container, false);

        tip1Layout = view.findViewById(R.id.tip1Layout);
        tip2Layout = view.findViewById(R.id.tip2Layout);
        tip3Layout = view.findViewById(R.id.tip3Layout);
        button = view.findViewById(R.id.button);

        // Setting layout positions
        tip1Layout.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so hidden tips take no space and only the current tip
        // affects the layout.
        tip2Layout.setVisibility(View.GONE);
        tip3Layout.setVisibility(View.GONE);

        // Setting button event listener
        stepCounter = 0;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Increase tool tip step
                stepCounter++;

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
                        // Commit schedules the removal, so tip 3 stays on screen until the
                        // transaction runs.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(MainToolTipsProfileFragment.this).commit();
                        break;
                }
            }
        });

        return view;
    }
}
