/*
 * Guides the user through the journal tooltips with one button, telling the
 * MainToolTipsJournalListener each new step before changing the overlay. The root starts
 * transparent, with tips 1 and 2 INVISIBLE and tip 3 GONE. Step 1 hides tip 1, step 2 dims the
 * root and swaps tip 2 for tip 3, and step 3 removes the fragment from the activity's support
 * fragment manager. The listener must be set before the first tap.
 */
package com.zenmerel.gthx.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.main.journal.JournalFragment;

/**
 * Shown the first time the user visits the Journal Fragment on the Main Activity.
 */
public class MainToolTipsJournalFragment extends Fragment {

    private RelativeLayout rootLayout;
    private LinearLayout tip1Layout;
    private LinearLayout tip2Layout;
    private LinearLayout tip3Layout;
    private Button button;
    /**
     * Taps since the view was created; the listener receives the value after it is incremented.
     */
    private int stepCounter;
    /**
     * Notified on every tap, before the visibility changes for that step.
     */
    private MainToolTipsJournalListener mainToolTipsJournalListener;

    private JournalFragment journalFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base Fragment returns null unless it was given a layout id, so the journal tooltip
        // layout is inflated here.
        if (view == null)
            view = inflater.inflate(R.layout.main_tool_tips_journal_fragment, container, false);

        rootLayout = view.findViewById(R.id.rootLayout);
        tip1Layout = view.findViewById(R.id.tip1Layout);
        tip2Layout = view.findViewById(R.id.tip2Layout);
        tip3Layout = view.findViewById(R.id.tip3Layout);
        button = view.findViewById(R.id.button);

        // Setting layout positions
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        tip1Layout.setVisibility(View.INVISIBLE);
        tip2Layout.setVisibility(View.INVISIBLE);
        tip3Layout.setVisibility(View.GONE);

        // Setting button event listener
        stepCounter = 0;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Increase tool tip step
                stepCounter++;
                mainToolTipsJournalListener.onToolTipChange(stepCounter);

                // Adjusting tool tip
                switch (stepCounter) {
                    case 1:
                        tip1Layout.setVisibility(View.GONE);
                        break;
                    case 2:
                        // ARGB hex with alpha 0x90 (144 of 255), about 56% opaque black, which
                        // dims the screen behind tip 3.
                        rootLayout.setBackgroundColor(Color.parseColor("#90000000"));
                        tip2Layout.setVisibility(View.GONE);
                        tip3Layout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // The listener has already been told 3 before this removal is committed.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(MainToolTipsJournalFragment.this).commit();
                        break;
                }
            }
        });

        return view;
    }

    public void setMainToolTipsJournalListener(MainToolTipsJournalListener mainToolTipsJournalListener) {
        this.mainToolTipsJournalListener = mainToolTipsJournalListener;
    }

    public void setJournalFragment(JournalFragment journalFragment) {
        this.journalFragment = journalFragment;
    }

    /*
     Main Tool Tips Journal Fragment Listener.
      */
    public interface MainToolTipsJournalListener {
        /**
         * Receives 1, 2 or 3 as the step; 3 arrives just before the removal is committed.
         */
        void onToolTipChange(int stepCounter);
    }
}
