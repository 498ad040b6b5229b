/*
 * A fragment with no behavior of its own that just shows R.layout.creator_dummy_fragment;
 * Fragment's default onCreateView returns null here, so the layout is inflated instead.
 */
package com.zenmerel.gthx.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;

public class CreatorDummyFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
            view = inflater.inflate(R.layout.creator_dummy_fragment, container, false);

        return view;
    }

}
