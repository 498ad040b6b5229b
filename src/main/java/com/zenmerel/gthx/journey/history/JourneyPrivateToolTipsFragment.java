/*
 * Shows the private-journal tooltips as a two-step overlay that removes itself when done. The view
 * starts on the first tip, and the first button tap swaps it for the second. The second tap
 * removes this fragment from the host activity's fragment manager.
 */
package com.zenmerel.gthx.journey.history;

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

public class JourneyPrivateToolTipsFragment extends Fragment {
    private LinearLayout tip1Layout;
    private LinearLayout tip2Layout;
    private Button       button;
    /**
     * Counts button taps since the view was created. It is reset to 0 in onCreateView, so a
     * recreated view starts on tip 1.
     */
    private int          stepCounter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Falls back to inflating this fragment's layout when the base class returns no view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view == null) {
            view = inflater.inflate(R.layout.journey_private_tool_tips_fragment, container, false);
        }

        // get views
        this.tip1Layout = view.findViewById(R.id.tip1Layout);
        this.tip2Layout = view.findViewById(R.id.tip2Layout);
        this.button     = view.findViewById(R.id.button);

        this.tip1Layout.setVisibility(View.VISIBLE);
        this.tip2Layout.setVisibility(View.GONE);
        this.stepCounter = 0;

        // set listeners
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepCounter = stepCounter + 1;

                // Taps after the second match no case and do nothing.
                switch(stepCounter) {
                    case 1:
                        tip1Layout.setVisibility(View.GONE);
                        tip2Layout.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .remove(JourneyPrivateToolTipsFragment.this)
                                .commit();
                        break;
                }
            }
        });

        return view;
    }
}
