/*
 * Overlay fragment that shows a tooltip pointing at the add-friend row of the recipient list.
 * After inflating, it hides the tip. After 200 ms it asks the hosting CreatorRecipientActivity for
 * that row's screen y and height and moves the tip to the row's vertical middle, or centers the
 * tip when the activity reports -1. A button counts presses and removes the fragment on the first
 * one.
 */
package com.zenmerel.gthx.creator;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

public class CreatorSendToolTipsFragment extends Fragment {

    private LinearLayout tip1Layout;
    private Button button;

    private int stepCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fragment's default onCreateView returns null unless a layout was given to the
        // constructor, so the layout is inflated here in that case.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view == null) {
            view = inflater.inflate(R.layout.creator_send_tool_tips_fragment, container, false);
        }

        tip1Layout = view.findViewById(R.id.tip1Layout);
        button = view.findViewById(R.id.button);

        // INVISIBLE rather than GONE keeps the tip in layout, so its height can be measured before
        // it is shown.
        tip1Layout.setVisibility(View.INVISIBLE);

        tip1Layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tip dismissed within the delay is no longer attached, so there is nothing to
                // place.
                if (getActivity() == null) {
                    return;
                }
                // The host must be CreatorRecipientActivity; any other activity makes this cast
                // throw.
                int y = ((CreatorRecipientActivity) getActivity()).getAddFriendsTextViewToolTipY();
                int height;

                if(y != -1) {
                    height = ((CreatorRecipientActivity) getActivity()).getAddFriendsTextViewToolTipHeight();

                    // Aims at the row's middle: y 800 and height 60 give 830.
                    y += height / 2;

                    tip1Layout.setTranslationY(y);
                } else {
                    // With no add-friend row, the tip is centered in its parent instead of
                    // following a row position.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );

                    params.gravity = Gravity.CENTER;

                    tip1Layout.setLayoutParams(params);
                    // Shifts the centered tip down by half its own measured height.
                    tip1Layout.setTranslationY(tip1Layout.getHeight() / 2);
                }

                tip1Layout.setVisibility(View.VISIBLE);

            }
        }, 200);

        // Reset on each view creation, so counting restarts with every new view.
        stepCounter = 0;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stepCounter++;

                // Only the first press removes the fragment; the counter leaves room for further
                // tip steps.
                if(stepCounter == 1) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(CreatorSendToolTipsFragment.this)
                            .commit();
                }
            }
        });

        return view;
    }
}
