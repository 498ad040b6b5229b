/*
 * Overlay tooltip with its own layout that removes itself from the hosting activity's support
 * fragment manager when its button is tapped. It keeps no step state, so every tap issues the same
 * removal.
 */
package com.zenmerel.gthx.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

/**
 * Shown while GTHX candle is pulsing on screen.
 */
public class MainToolTipsCandleSendFragment extends Fragment {

    private Button button;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base Fragment yields null unless it was given a layout id, so this layout is
        // inflated then.
        if (view == null) {
            view = inflater.inflate(R.layout.main_tool_tips_candle_send_fragment,
                    container, false);
        }

        button = view.findViewById(R.id.button);

        // Setting button event listener
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The commit is scheduled rather than run at once, so the view stays on screen
                // until the fragment manager executes the transaction.
                getActivity().getSupportFragmentManager().beginTransaction().remove(
                        MainToolTipsCandleSendFragment.this).commit();
            }
        });

        return view;
    }
}
