/*
 * Shows the public-journal tooltip as a single panel whose button removes this fragment from the
 * host activity, dismissing the overlay.
 */
package com.zenmerel.gthx.journey.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

public class JourneyPublicToolTipsFragment extends Fragment {
    private Button button;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Falls back to inflating this fragment's own layout when the base class supplies no view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view == null) {
            view = inflater.inflate(R.layout.journey_public_tool_tips_fragment, container, false);
        }

        // get views
        this.button = view.findViewById(R.id.button);

        // set listeners
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal goes through the host activity's fragment manager, the same one the
                // activity uses to add this fragment.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(JourneyPublicToolTipsFragment.this)
                        .commit();
            }
        });

        return view;
    }
}
