/*
 * Shows a three-column grid of sticker images loaded from the content service and reports close
 * taps and the chosen sticker's URL to a listener the host sets. setUp builds the grid with an
 * empty adapter and then requests the sticker list. The first successful response is parsed into
 * assetItemList, and the adapter is told to redraw. Until then, or if the request fails, the grid
 * shows no items.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.AssetItemList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorStickerPickerView extends FrameLayout {

    private ImageButton closeImageButton;

    private RecyclerView recyclerView;
    private CreatorStickerPickerAdapter creatorStickerPickerAdapter;

    /**
     * Stays null until the first successful response; later responses are ignored once it is set.
     */
    private AssetItemList assetItemList;

    public interface CreatorStickerPickerListener {
        void onCloseImageClick();
        void onStickerSelected(String url);
    }

    private CreatorStickerPickerListener creatorStickerPickerListener;

    public CreatorStickerPickerView(Context context) {
        super(context);
        setUp();
    }

    public CreatorStickerPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreatorStickerPickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        View view = inflate(getContext(), R.layout.creator_sticker_picker_view, this);
        closeImageButton = view.findViewById(R.id.closeImageButton);

        // setup recyclerview
        final int column = 3;

        recyclerView = view.findViewById(R.id.recyclerView);

        // Three columns per row, so the fourth sticker, at position 3, starts the second row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);

        recyclerView.setLayoutManager(gridLayoutManager);

        creatorStickerPickerAdapter = new CreatorStickerPickerAdapter();
        recyclerView.setAdapter(creatorStickerPickerAdapter);

        ContentManager.INSTANCE.listAssets(ContentManager.ASSET_ITEM_TYPE_STICKER, null, -1, 0, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                // Only the first successful response is used: Gson parses the whole JSON object
                // into an AssetItemList, and the grid is then refreshed.
                if (assetItemList == null) {
                    assetItemList = new Gson().fromJson(jsonObject.toString(), AssetItemList.class);

                    creatorStickerPickerAdapter.notifyDataSetChanged();
                }
            }

            // Failures are ignored, leaving the grid empty.
            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });

        setOnClicks();
    }

    private void setOnClicks() {
        closeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorStickerPickerListener.onCloseImageClick();
            }
        });


    }

    public void setCreatorStickerPickerListener(CreatorStickerPickerListener creatorStickerPickerListener) {
        this.creatorStickerPickerListener = creatorStickerPickerListener;
    }

    //region adapter

    public class CreatorStickerPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.creator_sticker_picker_adapter, parent, false);
            return new StickerViewHolder(view);
        }

        /**
         * Resolves the sticker path to a full URL, loads it into the cell with Glide, and binds a
         * click that reports that same resolved URL.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

            String url = assetItemList.items.get(position).path;
            // Any path without https in it gets a fixed storage host put in front of it. A path of
            // stickers/a.png becomes that host plus stickers/a.png, while a full https address
            // passes through unchanged.
            if (!url.contains("https"))
                url = "https://s3.amazonaws.com/" + url;
            Glide.with(getContext()).load(url).into(stickerViewHolder.imageView);

            // Final copy so the click handler can capture the resolved URL.
            final String stickerUrl = url;
            stickerViewHolder.imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    creatorStickerPickerListener.onStickerSelected(stickerUrl);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The catch returns 0 while assetItemList or its items are still null, so the grid
            // stays empty before data arrives.
            try {
                return assetItemList.items.size();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Holds the cell's image view so binding can load into it and set its click handler.
         */
        protected class StickerViewHolder extends RecyclerView.ViewHolder {

            public ImageView imageView;

            public StickerViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.imageView);
            }
        }

    }
    //endregion
}
