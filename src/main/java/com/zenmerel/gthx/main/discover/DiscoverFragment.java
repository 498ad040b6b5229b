/*
 * Shows a search screen with a horizontal row of tags above a two-column grid of feed items, both
 * filled from one DiscoverDTO fetched through ContentManager. Each edit of the search box and each
 * tag click calls loadData, which sends the current text and tag. On a reply that still matches,
 * loadData parses the JSON with Gson into discoverDTO and refreshes both adapters. The tag adapter
 * is created once and then only updated, while the item adapter is replaced on every reply.
 * Tapping a grid item logs an analytics event and opens DiscoverDetailActivity with a course or
 * leader id.
 */
package com.zenmerel.gthx.main.discover;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.DiscoverDTO;
import com.zenmerel.gthx.models.DiscoverFeedItem;
import com.zenmerel.gthx.views.CustomEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment {

    private CustomEditText searchEditText;
    private RecyclerView tagRecyclerView, recyclerView;
    private GridLayoutManager gridLayoutManager;
    /**
     * Latest parsed reply, null until the first successful load; the span lookup and both click
     * listeners read it, so they rely on it being set before any adapter exists.
     */
    private DiscoverDTO discoverDTO;
    /**
     * selectedTag is the tag id sent with each request and selectedTagIndex is that tag's position
     * in the tag row; tagOnClick changes both together.
     */
    private String selectedTag;
    private int selectedTagIndex;

    private DiscoverTagAdapter discoverTagAdapter;
    private DiscoverItemsAdapter discoverItemsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns a view only when it was built with a layout id, so in the
        // usual case the discover layout is inflated here instead.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view == null){
            view = inflater.inflate(R.layout.discover_fragment, container, false);
        }

        // initialize
        searchEditText = (CustomEditText) view.findViewById(R.id.searchEditText);
        tagRecyclerView = (RecyclerView) view.findViewById(R.id.tagRecyclerView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // setup
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); // set horizontal scroll
        tagRecyclerView.setLayoutManager(linearLayoutManager);

        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Ad items span both columns so each fills a row of its own, and every other item takes
        // one column, giving two per row. Example: items [course, course, ad, course] lay out as
        // two courses, then the ad alone, then one course. The objectType test is case-sensitive,
        // the same as DiscoverItemsAdapter.getItemViewType.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {

                if(discoverDTO.items[i].objectType.equals("ad")){
                    return 2;
                }else{
                    return 1;
                }
            }
        });

        // event
        selectedTag = "";
        selectedTagIndex = -1;
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loadData();
            }
        });

        // load data first time
        loadData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadData() {
        // The text and tag are copied into finals so that the reply can be compared with the
        // values that are current when it arrives.
        final String searchText = searchEditText.getText().toString();
        final String tag = selectedTag;
        ContentManager.INSTANCE.listDiscovery(searchText, tag, null, new ApiManager.ApiListener() {
            public void success(JSONObject responseJsonObject, JSONArray responseJsonArray) {
                // An answer for an older search text or tag, arriving after a newer request, is
                // dropped, so the grid always matches what the user asked last.
                if (!searchText.equals(searchEditText.getText().toString()) || !TextUtils.equals(tag, selectedTag)) {
                    return;
                }
                Gson gson = new Gson();
                // Replaces the whole DTO, so the click listeners index into the new arrays from
                // this point on.
                discoverDTO = gson.fromJson(responseJsonObject.toString(), DiscoverDTO.class);

                setTagAdapter();
                setItemAdapter();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    private void setTagAdapter() {
        // Only the first reply creates the tag adapter, built on that reply's DTO; later replies
        // reuse it and only refresh the highlight and the listener.
        if(discoverTagAdapter == null){
            discoverTagAdapter = new DiscoverTagAdapter(getActivity(), discoverDTO);
            tagRecyclerView.setAdapter(discoverTagAdapter);
        }

        discoverTagAdapter.setSelectedTag(selectedTagIndex);
        discoverTagAdapter.setTagListener(new DiscoverTagAdapter.DiscoverTagListener() {
            @Override
            public void tagOnClick(int i) {
                // The tag id and name are read from the current discoverDTO at click time; the
                // chosen tag then triggers a fresh load that keeps the same search text.
                AnalyticsManager.INSTANCE.logEvent("CLICK_TAG_EVENT", new String[][]{
                        {"tag_id", discoverDTO.tags[i].tagId},
                        {"tag_name", discoverDTO.tags[i].name}
                });

                selectedTag = discoverDTO.tags[i].tagId;
                selectedTagIndex = i;
                loadData();
            }
        });
    }

    private void setItemAdapter() {
        // A new adapter is built for every reply, so the grid shows only the latest items.
        discoverItemsAdapter = new DiscoverItemsAdapter(getActivity(), discoverDTO);
        recyclerView.setAdapter(discoverItemsAdapter);
        discoverItemsAdapter.setDiscoverItemListener(new DiscoverItemsAdapter.DiscoverItemListener() {
            @Override
            public void itemOnClick(int i) {
                DiscoverFeedItem feedItem = discoverDTO.items[i];

                AnalyticsManager.INSTANCE.logEvent("VIEW_COURSE_EVENT", new String[][]{
                        {"course_id", feedItem.objectId},
                        {"index", "" + i},
                        {"from", "discover"},
                        {"tag_name", (selectedTag != null) ? selectedTag : "all"}
                });

                Intent intent = new Intent();
                // The branch order decides the id. A course item sends its objectId; otherwise an
                // item whose extra points to a course sends extra.id; otherwise an ad sends its
                // linked object id as PARAM_LEADER_ID. Example: an "ad" whose extra.type is
                // "COURSE" takes the second branch and sends extra.id as PARAM_COURSE_ID. Any
                // other item opens the detail screen with no id extra.
                if(feedItem.objectType.equalsIgnoreCase("COURSE")){
                    intent.putExtra("PARAM_COURSE_ID", feedItem.objectId);
                } else if(feedItem.extra.type != null && feedItem.extra.type.equalsIgnoreCase("COURSE")){
                    intent.putExtra("PARAM_COURSE_ID", feedItem.extra.id);
                } else if(feedItem.objectType.equalsIgnoreCase("AD")){
                    intent.putExtra("PARAM_LEADER_ID", feedItem.extra.object.id);
                }

                intent.setClass(getActivity(), DiscoverDetailActivity.class);
                startActivity(intent);
            }
        });
    }
}
