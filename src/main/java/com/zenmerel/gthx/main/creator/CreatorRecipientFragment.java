/*
 * Shows a recipient-picking screen with two toggle buttons, a search field, a list and a row that
 * opens CreatorActivity. onCreateView builds or reuses the root view, looks up every widget, marks
 * the friends button as the default choice and only then attaches the click handlers.
 * buttonSelected holds the shared selection state: it resets both toggle buttons before
 * highlighting one, so the two handlers and the default setup all go through the same path. The
 * search field, profile image and list are looked up here but given no behaviour in this file.
 */
package com.zenmerel.gthx.main.creator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.views.CustomButtonView;

public class CreatorRecipientFragment extends Fragment {

    private LinearLayout yourJourneyLayout;

    private NetworkImageView profileImageview;
    private CustomButtonView friendsButton;
    private CustomButtonView contactsButton;
    private EditText searchEditText;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The base Fragment supplies a view only when it was built with a layout id; when it
        // returns null, the layout is inflated here without attaching it to the container.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.creator_recipient_fragment, container, false);
        }

        //Initialize widgets
        yourJourneyLayout = (LinearLayout) rootView.findViewById(R.id.yourJourneyLayout);
        profileImageview = (NetworkImageView) rootView.findViewById(R.id.profileImageview);
        friendsButton = (CustomButtonView) rootView.findViewById(R.id.friendsButton);
        contactsButton = (CustomButtonView) rootView.findViewById(R.id.contactsButton);
        searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        //Initialize default views
        buttonSelected(friendsButton);

        setOnClicks();

        return rootView;
    }

    private void setOnClicks() {

        // Tapping the journey row starts CreatorActivity with an explicit intent from the host
        // activity.
        yourJourneyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(getActivity(), CreatorActivity.class);
                startActivity(intent);
            }
        });

        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                buttonSelected(friendsButton);
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                buttonSelected(contactsButton);
            }
        });
    }

    /**
     * Both buttons are cleared to unselected with orange text before the chosen one is set to
     * selected with white text. Afterwards exactly one button is highlighted, as long as
     * currentButton is one of the two.
     */
    private void buttonSelected(CustomButtonView currentButton) {

        friendsButton.setSelected(false);
        contactsButton.setSelected(false);

        friendsButton.setTextColor(Color.parseColor("#F87A29"));
        contactsButton.setTextColor(Color.parseColor("#F87A29"));

        currentButton.setSelected(true);
        currentButton.setTextColor(Color.parseColor("#FFFFFF"));
    }
}
