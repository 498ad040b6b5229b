/*
 * Shows another user's public profile: a header with picture, name and bio, and a three-column
 * grid of that user's journey items. onCreateView resolves the user id, wires the buttons and
 * starts two independent requests through ContentManager and ProfileManager, and either may finish
 * first. The journey response is parsed with Gson into apiJourneyHistory. setAdapter then shares
 * its items list with both the adapter and the tap handler, which opens JourneyHistoryActivity at
 * the tapped item.
 */
package com.zenmerel.gthx.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ApiJourneyHistory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilePublicFragment extends Fragment {

    public static final String PARAM_USER_ID = "PARAM_USER_ID";

    // UI
    private ImageView profileImageView;
    private ImageView closeImageView;
    private TextView nameTextView;
    private TextView bioTextView;
    private LinearLayout sendThxLayout;
    private RecyclerView recyclerView;

    // Models
    private ProfilePublicAdapter profilePublicAdapter;
    /**
     * Set only when the journey request succeeds, and read again on each grid tap.
     */
    private ApiJourneyHistory apiJourneyHistory;

    // Variables
    private String userId;

    /**
     * On Create View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment supplies no view when no layout was given to its constructor, so the
        // layout is inflated here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view == null)
            view = inflater.inflate(R.layout.profile_public_fragment, container, false);
        closeImageView = view.findViewById(R.id.closeImageView);
        profileImageView = view.findViewById(R.id.profileImageView);
        nameTextView = view.findViewById(R.id.nameTextView);
        bioTextView = view.findViewById(R.id.bioTextView);
        sendThxLayout = view.findViewById(R.id.sendThxLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        // Grab the user id
        userId = getArguments().getString(PARAM_USER_ID, ProfileManager.INSTANCE.getCurrentUser().userId);

        // Set up recyclerview
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // A vertical grid with 3 columns, so items fill rows of three from the top.
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        setOnClicks();
        // Both requests use userId. It comes from the PARAM_USER_ID argument and falls back to the
        // signed-in user's id when that argument is absent or null, as when the activity got no
        // extra.
        loadData();

        // Logged once per view creation, with the resolved user id.
        AnalyticsManager.INSTANCE.logEvent("VIEW_USER_PROFILE_EVENT", new String[][]{
                {"user_id", userId}
        });

        return view;
    }

    /**
     * Set On Clicks
     */
    private void setOnClicks() {
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through the host activity's back handling rather than finishing it
                // directly.
                getActivity().onBackPressed();
            }
        });

        sendThxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the creator screen with no extras, so nothing about the viewed user is
                // passed on.
                Intent intent = new Intent();
                intent.setClass(getActivity(), CreatorActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Load Data
     */
    private void loadData() {

        // Get journey
        ContentManager.INSTANCE.getJourney(userId, null, true, null, null, null, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                // The response object is turned back into JSON text so Gson can map it onto
                // ApiJourneyHistory.
                apiJourneyHistory = new Gson().fromJson(jsonObject.toString(), ApiJourneyHistory.class);
                setAdapter();
            }

            // On failure no adapter is set, so the grid stays empty.
            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {}
        });

        // Get user details
        ProfileManager.INSTANCE.getOtherUser(userId, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                try {
                    // All three keys are read before any view changes. If one is missing,
                    // getString throws and the catch leaves the whole header as it was.
                    String imageKey = jsonObject.getString("profile_image");
                    String name = jsonObject.getString("name");
                    String bio = jsonObject.getString("bio");
                    // org.json returns a JSON null as the text "null", so an unset bio is shown as
                    // blank.
                    if(bio.equals("null"))
                        bio = "";

                    // The signature adds ProfileManager's cache key to Glide's cache key. Changing
                    // that key makes Glide load the picture again instead of reusing a cached copy
                    // for the same URL.
                    Glide.with(getActivity())
                            .load(imageKey)
                            .signature(new ObjectKey(ProfileManager.INSTANCE.getProfileCacheImageKey()))
                            .placeholder(R.drawable.icon_profile)
                            .into(profileImageView);

                    nameTextView.setText(name);
                    if(bio != null)
                        bioTextView.setText(bio);
                }
                catch(Exception e) {
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {}
        });
    }

    /**
     * Set Adapter
     * This is used to set events from the adapter.
     */
    private void setAdapter() {
        // Each successful journey response builds a new adapter over apiJourneyHistory.items.
        profilePublicAdapter = new ProfilePublicAdapter(getActivity(), apiJourneyHistory.items);
        recyclerView.setAdapter(profilePublicAdapter);
        profilePublicAdapter.setProfilePublicAdapterListener(new ProfilePublicAdapter.ProfilePublicAdapterListener() {
            @Override
            public void onClick(int position) {
                // Passes the item's sender id (fromUserId), its id, its image URL and the tapped
                // position, and marks the view as public.
                Intent intent = new Intent();
                intent.putExtra(JourneyHistoryActivity.PARAM_IS_PUBLIC, true);
                intent.putExtra(JourneyHistoryActivity.PARAM_USER_ID, apiJourneyHistory.items.get(position).fromUserId);
                intent.putExtra(JourneyHistoryActivity.PARAM_CURRENT_ITEM, position);
                intent.putExtra(JourneyHistoryActivity.PARAM_CLICK_ID, apiJourneyHistory.items.get(position).id);
                intent.putExtra(JourneyHistoryActivity.PARAM_PREVIEW_IMAGE_URL, apiJourneyHistory.items.get(position).imageUrl);
                intent.setClass(getActivity(), JourneyHistoryActivity.class);
                startActivity(intent);
            }
        });
    }
}
