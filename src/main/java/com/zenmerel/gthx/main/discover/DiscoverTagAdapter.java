/*
 * Shows the tags of a DiscoverDTO as a row of pill labels, highlights the one whose position
 * equals selectedTag, and passes taps by position to a DiscoverTagListener. The host moves the
 * highlight through setSelectedTag, which rebinds every row.
 */
package com.zenmerel.gthx.main.discover;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.DiscoverDTO;
import com.zenmerel.gthx.models.DiscoverTags;
import com.zenmerel.gthx.views.CustomTextView;

public class DiscoverTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    private DiscoverDTO discoverDTO;
    private DiscoverTagListener tagListener;
    /**
     * Position of the highlighted tag, 0 by default; any value outside the tag range, such as -1,
     * highlights no tag.
     */
    private int selectedTag;

    public DiscoverTagAdapter(Context context, DiscoverDTO discoverDTO) {
        this.context = context;
        this.discoverDTO = discoverDTO;

        this.selectedTag = 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new TagViewHolder(LayoutInflater.from(context).inflate(R.layout.discover_tag_view_holder, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        TagViewHolder tagViewHolder = (TagViewHolder) viewHolder;
        final DiscoverTags tag = discoverDTO.tags[i];

        tagViewHolder.textView.setText(tag.name);
        // Each row starts in the selected style and switches to the purple style unless it is the
        // selected row; both styles are set on every bind so a recycled row never keeps an old
        // look.
        tagViewHolder.textView.setTextColor(Color.parseColor("#511B5B"));
        tagViewHolder.textView.setBackgroundResource(R.drawable.rounded_rectangle_white);
        if(selectedTag != i){
            tagViewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));
            tagViewHolder.textView.setBackgroundResource(R.drawable.rounded_rectangle_purple);
        }

        tagViewHolder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(tagListener != null){
                    tagListener.tagOnClick(i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the tags of the DTO given at construction.
        return discoverDTO.tags.length;
    }

    public void setTagListener(DiscoverTagListener tagListener) {
        this.tagListener = tagListener;
    }

    public void setSelectedTag(int selectedTag) {
        this.selectedTag = selectedTag;

        // Rebinds every row, so the old highlight is cleared and the new one is drawn in a single
        // pass.
        notifyDataSetChanged();
    }

    protected class TagViewHolder extends RecyclerView.ViewHolder{

        CustomTextView textView;
        public TagViewHolder(View itemView) {
            super(itemView);

            textView = (CustomTextView) itemView.findViewById(R.id.textView);
        }
    }

    public interface DiscoverTagListener{

        void tagOnClick(int i);
    }
}
