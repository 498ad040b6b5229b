/*
 * Walks the user through share-screen tips in two steps and then takes itself off the screen.
 * onCreateView fills the three tip texts with bold headings and line breaks, shows the first tip
 * group, hides the second, and resets the step count to zero. Each button click advances the
 * count: the first click swaps the two groups, and the second removes this fragment through the
 * host activity's fragment manager.
 */
package com.zenmerel.gthx.creator;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

/**
 * Show a quick tool tips for share view
 */

public class CreatorShareToolTipsFragment extends Fragment {

    private LinearLayout tip1Layout;
    private LinearLayout tip2Layout;

    private TextView tip1TextView;
    private TextView tip2TextView;
    private TextView tip3TextView;

    private Button button;

    /**
     * Number of button clicks since the view was created; it is reset in onCreateView, so a
     * recreated view starts the tips over from the first group.
     */
    private int stepCounter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout only when the base class supplied no view.
        if (view == null) {
            view = inflater.inflate(R.layout.creator_share_tool_tips_fragment, container, false);
        }

        tip1Layout = view.findViewById(R.id.tip1Layout);
        tip1TextView = view.findViewById(R.id.tip1TextView);

        tip2TextView = view.findViewById(R.id.tip2TextView);
        tip3TextView = view.findViewById(R.id.tip3TextView);
        tip2Layout = view.findViewById(R.id.tip2Layout);

        button = view.findViewById(R.id.button);

        tip1TextView.setText(Html.fromHtml("<b>Tag Location:</b> Here's where you can<br>geotag your THX."));
        tip2TextView.setText(Html.fromHtml("<b>Write Something:</b> Choose your font,<br>text, color, background color and<br>alignment. (Or just go with our defaults.)"));
        tip3TextView.setText(Html.fromHtml("<b>Stickers!</b> Dress up your THX<br>with gratitude stickers."));

        tip1Layout.setVisibility(View.VISIBLE);
        tip2Layout.setVisibility(View.GONE);

        stepCounter = 0;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incremented before the switch, so the first click is case 1; any count above 2
                // matches no case and does nothing.
                stepCounter++;

                switch (stepCounter) {
                    case 1:
                        tip1Layout.setVisibility(View.GONE);
                        tip2Layout.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        getActivity().getSupportFragmentManager().beginTransaction().remove(CreatorShareToolTipsFragment.this).commit();
                        break;
                }
            }
        });

        return view;
    }
}
