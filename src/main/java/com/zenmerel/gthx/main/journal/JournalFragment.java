/*
 * Shows the user's journal as a horizontal RecyclerView and fetches fresh data from the server
 * each time the fragment resumes. The JSON response is parsed with Gson into an ApiJourney, and
 * its clicks.items array is handed to JournalAdapter. The adapter's listener calls back here to
 * open journey history or the creator. Trial and subscribed users go to those screens, and
 * everyone else goes to the subscription upsell screen. Public methods let the host scroll the
 * list and show or dismiss the first-run tooltips, which dim both the list and the cover view.
 */
package com.zenmerel.gthx.main.journal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ApiJourney;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;
import com.zenmerel.gthx.views.CustomButtonView;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalFragment extends Fragment {

    private RecyclerView recyclerView;
    private CustomButtonView sendThxButton;

    private JournalAdapter journalAdapter;
    private ApiJourney apiJourney;
    private View coverView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null unless it was built with a layout id; in that case the
        // layout is inflated here.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.journal_fragment, container, false);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        sendThxButton = (CustomButtonView) view.findViewById(R.id.sendThxButton);

        coverView = view.findViewById(R.id.coverView);
        // Starts in the no-tip state, matching the else branch of setVisibleTip.
        coverView.setVisibility(View.GONE);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Horizontal orientation is what makes scrollToPublic scroll along x.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        journalAdapter = new JournalAdapter(getActivity(), this);
        recyclerView.setAdapter(journalAdapter);

        journalAdapter.setJournalAdapterListener(new JournalAdapter.JournalAdapterListener() {
            @Override
            public void loadData() {
                JournalFragment.this.loadData();
            }

            @Override
            public void journeyHistoryOnClick(int position) {
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    String userId = "";
                    String leaderId = "";
                    String previewImageUrl = "";
                    String clickId = "";

                    // The position indexes the same array the adapter was given. A reload that
                    // replaced apiJourney after the card was bound would change which item the
                    // position points to.
                    ModularFeedItem modularFeedItem = apiJourney.clicks.items[position];
                    boolean isPublic = modularFeedItem.isWorld;
                    // Public items send empty user and leader ids; the click id and preview image
                    // are sent in every case.
                    if (!isPublic) {
                        userId = modularFeedItem.fromUserId;
                        leaderId = modularFeedItem.leaderId;
                    }
                    clickId = modularFeedItem.id;
                    previewImageUrl = modularFeedItem.imageUrl;

                    goToJourneyHistory(userId, leaderId, isPublic, clickId, previewImageUrl);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void journeyCreateOnClick(String fromUserId, boolean isWorld) {
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    Intent intent = new Intent();
                    intent.putExtra(CreatorActivity.PARAM_FROM_USER_ID, fromUserId);
                    intent.putExtra(CreatorActivity.PARAM_IS_WORLD, isWorld);
                    intent.setClass(getActivity(), CreatorActivity.class);
                    startActivity(intent);

                    // Only world-journal creations are logged as analytics events.
                    if(isWorld) {
                        AnalyticsManager.INSTANCE.logEvent("CREATE_POST_EVENT", new String[][]{{"from", "world"}});
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(intent);
                }
            }
        });

        setOnClicks();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the list after returning from the creator, history
        // or upsell screens.
        loadData();
    }

    private void setOnClicks() {
        sendThxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This opens the creator with no sender extras, unlike the per-card creator
                // button.
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), CreatorActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    public void loadData() {
        // Success replaces apiJourney and rebinds the list. Failures are ignored, so the
        // previously loaded items stay on screen.
        ContentManager.INSTANCE.listJourney(new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responses) {
                Gson gson = new Gson();
                apiJourney = gson.fromJson(response.toString(), ApiJourney.class);

                setJournalAdapter();
            }

            @Override
            public void failed(ApiError apiError, VolleyError error) {

            }
        });
    }

    private void setJournalAdapter() {
        // A response with no clicks empties the list, so the adapter never shows items that
        // apiJourney no longer holds.
        try {
            // Exceptions, for example when apiJourney or the adapter is null, are swallowed and
            // leave the list unchanged.
            journalAdapter.setModularFeedItems(apiJourney.clicks != null ? apiJourney.clicks.items : null);
            journalAdapter.notifyDataSetChanged();
        } catch(Exception e) {

        }
    }

    /**
     * Bundles the chosen item's identifiers and preview image as extras for
     * JourneyHistoryActivity.
     */
    private void goToJourneyHistory(String userId, String leaderId, boolean isPublic, String clickId, String previewImageUrl) {
        Intent intent = new Intent();
        intent.putExtra(JourneyHistoryActivity.PARAM_IS_PUBLIC, isPublic);
        intent.putExtra(JourneyHistoryActivity.PARAM_USER_ID, userId);
        intent.putExtra(JourneyHistoryActivity.PARAM_LEADER_ID, leaderId);
        intent.putExtra(JourneyHistoryActivity.PARAM_CLICK_ID, clickId);
        intent.putExtra(JourneyHistoryActivity.PARAM_PREVIEW_IMAGE_URL, previewImageUrl);

        intent.setClass(getActivity(), JourneyHistoryActivity.class);
        startActivity(intent);
    }

    public void scrollToPublic() {
        int position = 0;
        try {
            // The first name containing "public journal" wins. With no match, position stays 0 and
            // the list goes back to its start.
            for (int i = 0; i < apiJourney.clicks.items.length; i++) {
                if (apiJourney.clicks.items[i].fromUserName.toLowerCase().contains(("public journal"))) {
                    position = i;
                    break;
                }
            }

            // Each card is taken as its width plus a 10dp gap. For example, a 300px card with
            // one_dp = 3px gives 330px per card, so position 2 lies 660px from the start. scrollBy
            // is relative, so the list's current offset is taken off.
            int width = (int) ((journalAdapter.getViewHolderWidth() + (getContext().getResources().getDimension(R.dimen.one_dp) * 10.0f)) * position);
            // If no card has been measured yet the width is 0, so this scrolls back to the start.
            // A missing apiJourney or a missing clicks field throws and is swallowed.
            recyclerView.scrollBy(width - recyclerView.computeHorizontalScrollOffset(), 0);
        } catch(Exception e) {

        }
    }

    public void scrollToBeginning() {
        try {
            // Exceptions are swallowed, so this does nothing before the view exists.
            recyclerView.scrollToPosition(0);
        } catch(Exception e) {

        }
    }

    /**
     * Values 0 and 1 dim the list and show the cover. Any other value clears both and stores
     * FIRST_RUN_JOURNAL as false, synchronously through commit. The number is always forwarded to
     * the adapter so the cards update too.
     */
    public void setVisibleTip(int number) {
        if (number == 0 ||
                number == 1) {
            coverView.setVisibility(View.VISIBLE);
            recyclerView.setBackgroundColor(Color.parseColor("#90000000"));
        } else {
            coverView.setVisibility(View.GONE);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);

            SharedPreferencesManager.INSTANCE
                    .getEditor()
                    .putBoolean("FIRST_RUN_JOURNAL", false)
                    .commit();
        }
        journalAdapter.setVisibleTip(number);
    }

    /**
     * Lets the host reach the overlay that setVisibleTip shows and hides.
     */
    public View getCoverView() {
        return coverView;
    }
}
