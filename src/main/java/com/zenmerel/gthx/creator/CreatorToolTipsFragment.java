/*
 * Shows a fixed series of tips in one text view, moving to the next on each button press.
 * stepCounter indexes TIPS and is shared by onCreateView and the click listener. A press after the
 * last tip removes the fragment.
 */
package com.zenmerel.gthx.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

/**
 * Show the first-run tips for the creator's camera screen, one at a time; the button moves on and
 * after the last tip removes this fragment.
 */
public class CreatorToolTipsFragment extends Fragment {
    private static final int[] TIPS = {R.string.creator_tool_tips_fragment_tip1, R.string.creator_tool_tips_fragment_tip2};

    private TextView tipTextView;
    private Button button;
    private int stepCounter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.creator_tool_tips_fragment, container, false);

        tipTextView = view.findViewById(R.id.tipTextView);
        button = view.findViewById(R.id.button);

        // Reset here so that a recreated view starts again at the first tip.
        stepCounter = 0;
        tipTextView.setText(TIPS[0]);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepCounter++;
                // With two tips, the first press sets the counter to 1 and shows tip two. The
                // second press sets it to 2, which is not below the length of 2, so the fragment
                // is removed.
                if (stepCounter < TIPS.length) {
                    tipTextView.setText(TIPS[stepCounter]);
                } else {
                    // Removal goes through the activity's fragment manager, so this fragment must
                    // have been added there and not as a child fragment.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(CreatorToolTipsFragment.this).commit();
                }
            }
        });

        return view;
    }
}
