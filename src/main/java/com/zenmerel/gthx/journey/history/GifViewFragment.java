/*
 * A GIF search picker: the text in editTextView is sent as a query to ContentManager.listAssets,
 * ten GIF assets per page, and results fill a horizontal RecyclerView through GifViewAdapter. The
 * initial load, the scroll listener and the text watcher all go through getGifs, which shares two
 * fields: nextToken (-1 starts a new search) and isMakingApiCall (only one request runs at a
 * time). A response for a query that no longer matches the text is dropped and the current text is
 * requested instead. Taps on a GIF or on the overlay go to the optional GifViewFragmentListener.
 */
package com.zenmerel.gthx.journey.history;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.AssetItemList;
import com.zenmerel.gthx.views.CustomEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class GifViewFragment extends Fragment {
    private View overlayView;
    private CustomEditText editTextView;
    private ImageButton clearImageButton;
    private RecyclerView recyclerView;
    private AssetItemList assetItemList;
    private GifViewAdapter gifViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * -1 requests the first page of a search; otherwise this holds the token from the last
     * response.
     */
    private int nextToken;
    /**
     * Set while a listAssets request is running and cleared in both callbacks, so scroll and text
     * events that arrive meanwhile are ignored.
     */
    private boolean isMakingApiCall;
    private GifViewFragmentListener gifViewFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view == null) {
            view = inflater.inflate(R.layout.gif_view_fragment, container, false);
        }

        overlayView = view.findViewById(R.id.overlayView);
        recyclerView = view.findViewById(R.id.recyclerView);
        editTextView = view.findViewById(R.id.editTextView);
        clearImageButton = view.findViewById(R.id.clearImageButton);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        nextToken = -1;
        isMakingApiCall = false;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                // For example, 4 visible children starting at position 6 of 10 items gives 4 + 6 =
                // 10 ≥ 10, so the next page is requested; repeated scroll events while that
                // request runs are dropped by isMakingApiCall.
                if ( (visibleItemCount + pastVisibleItems) >= totalItemCount ) {
                    getGifs();
                }
            }
        });

        editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit restarts paging; if a request is already running, getGifs returns at
                // once, and the query check in success then starts the fresh search.
                nextToken = -1;
                getGifs();
            }
        });

        setOnClicks();
        getGifs();

        return view;
    }

    private void setOnClicks() {
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gifViewFragmentListener != null) {
                    gifViewFragmentListener.overlayOnClick();
                }
            }
        });

        clearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which restarts the search with an
                // empty query.
                editTextView.setText("");
            }
        });
    }

    public void setGifViewFragmentListener(GifViewFragmentListener gifViewFragmentListener) {
        this.gifViewFragmentListener = gifViewFragmentListener;
    }

    private void getGifs() {
        if(isMakingApiCall) {
            return;
        }

        isMakingApiCall = true;
        // The query is captured so the callback can tell whether the text changed while the
        // request was running.
        final String query = editTextView.getText().toString();
        ContentManager.INSTANCE.listAssets(ContentManager.ASSET_ITEM_TYPE_GIF, query, 10, nextToken, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject object, JSONArray jsonArray) {
                // The text changed while this request was out, so its answer is dropped and the
                // current text is asked for.
                if (!query.equals(editTextView.getText().toString())) {
                    isMakingApiCall = false;
                    getGifs();
                    return;
                }
                // The first page of a search creates the adapter around its item list, and later
                // pages are appended to that same list.
                if(assetItemList == null || nextToken == -1) {
                    Gson gson = new Gson();
                    assetItemList = gson.fromJson(object.toString(), AssetItemList.class);

                    gifViewAdapter = new GifViewAdapter(getActivity(), assetItemList.items);
                    gifViewAdapter.setGifViewAdapterListener(new GifViewAdapter.GifViewAdapterListener() {
                        @Override
                        public void viewClick(int position) {
                            if(gifViewFragmentListener != null) {
                                // The item is looked up in assetItemList.items, the same list the
                                // adapter displays, so later appended pages resolve correctly.
                                gifViewFragmentListener.gifOnClick(assetItemList.items.get(position));
                            }
                        }
                    });
                    recyclerView.setAdapter(gifViewAdapter);
                } else {
                    Gson gson = new Gson();
                    AssetItemList newAssetItemList = gson.fromJson(object.toString(), AssetItemList.class);

                    // currentSize marks where the new items start, e.g. 10 existing plus 10 new
                    // notifies positions 10 through 19.
                    int currentSize = assetItemList.items.size();
                    assetItemList.items.addAll(newAssetItemList.items);
                    assetItemList.nextToken = newAssetItemList.nextToken;

                    for (int i = currentSize; i < assetItemList.items.size(); i++) {
                        gifViewAdapter.notifyItemInserted(i);
                    }
                }

                // The next scroll continues from the token returned with the most recent page.
                nextToken = assetItemList.nextToken;
                isMakingApiCall = false;
            }

            @Override
            public void failed(ApiError error, VolleyError volleyError) {
                // After a failure the search is retried at once only if the text has changed;
                // otherwise the next scroll or edit retries it.
                isMakingApiCall = false;
                if (!query.equals(editTextView.getText().toString())) {
                    getGifs();
                }
            }
        });
    }

    public interface GifViewFragmentListener {
        void overlayOnClick();

        void gifOnClick(AssetItemList.AssetItem assetItem);
    }
}
