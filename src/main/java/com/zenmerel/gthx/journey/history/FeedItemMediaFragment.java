/*
 * Hosts one JourneyMediaView that shows a feed item. Once it finds that view, onCreateView calls
 * the listener's onCreated, and the host should wait for that call before using setModularFeedItem
 * or editTranscript, since both use the view directly.
 */
package com.zenmerel.gthx.journey.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.views.JourneyMediaView;

public class FeedItemMediaFragment extends Fragment {
    private JourneyMediaView journeyMediaView;
    private FeedItemMediaListener feedItemMediaListener;

    private ModularFeedItem modularFeedItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment supplies no view here, so the layout is inflated as a fallback.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view == null) {
            view = inflater.inflate(R.layout.feed_item_media_fragment, container, false);
        }

        journeyMediaView = view.findViewById(R.id.journeyMediaView);

        // The listener must be set before the view is created, or onCreated is never delivered.
        if(feedItemMediaListener != null) {
            feedItemMediaListener.onCreated();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        journeyMediaView.onDestroy();
        super.onDestroy();
    }

    public void setFeedItemMediaListener(FeedItemMediaListener feedItemMediaListener) {
        this.feedItemMediaListener = feedItemMediaListener;
    }

    public void setModularFeedItem(ModularFeedItem modularFeedItem) {
        this.modularFeedItem = modularFeedItem;
        // Any exception from initialize, including a null view when called too early, is
        // swallowed; the item is then stored but not shown.
        try {
            journeyMediaView.initialize(modularFeedItem, true);
        } catch (Exception e) {
        }
    }

    public void editTranscript() {
        journeyMediaView.editTranscript();
    }

    public interface FeedItemMediaListener {
        void onCreated();
    }
}
