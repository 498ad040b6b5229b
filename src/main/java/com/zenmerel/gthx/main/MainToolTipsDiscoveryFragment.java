/*
 * Walks the user through two discovery tooltips with one button: the first tap swaps tip 1 for tip
 * 2, and the second hides tip 2 and removes the fragment from the activity's support fragment
 * manager. Progress lives in stepCounter, which is reset each time the view is created, so a
 * recreated view restarts at tip 1.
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
 * Shown the first time the user visits the Discovery Fragment on the Main Activity.
 */
public class MainToolTipsDiscoveryFragment extends Fragment {

    private LinearLayout tip1Layout;
    private LinearLayout tip2Layout;
    private Button button;
    /**
     * Taps since the view was created; it is incremented before the switch, so the first tap
     * selects case 1.
     */
    private int stepCounter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base Fragment returns null unless it was constructed with a layout id, so the
        // tooltip layout is inflated here.
        if (view == null)
            view = inflater.inflate(R.layout.main_tool_tips_discovery_fragment, container, false);

        tip1Layout = view.findViewById(R.id.tip1Layout);
        tip2Layout = view.findViewById(R.id.tip2Layout);
        button = view.findViewById(R.id.button);

        // Setting layout positions
        tip1Layout.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden tip takes no space until step 1 shows it.
        tip2Layout.setVisibility(View.GONE);

        // Setting button event listeners
        stepCounter = 0;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stepCounter++;

                switch (stepCounter) {
                    case 1:
                        tip1Layout.setVisibility(View.GONE);
                        tip2Layout.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tip2Layout.setVisibility(View.GONE);
                        getActivity().getSupportFragmentManager().beginTransaction().remove(MainToolTipsDiscoveryFragment.this).commit();
                        break;
                    // Reached only by a third tap, and it issues the same removal as step 2.
                    case 3:
                        getActivity().getSupportFragmentManager().beginTransaction().remove(MainToolTipsDiscoveryFragment.this).commit();
                        break;
                }
            }
        });

        return view;
    }
}
