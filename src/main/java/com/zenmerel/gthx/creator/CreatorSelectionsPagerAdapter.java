/*
 * ViewPager adapter that shows one text label per creator mode string and highlights the selected
 * one. instantiateItem inflates each page fresh and dims it to 0.4 alpha unless its position
 * equals selectedIndex. Each page reports taps by position to the listener, if one is set.
 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes ViewPager destroy and
 * rebuild every page, and setSelectedIndex relies on that to redraw the highlight.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.views.CustomTextView;

public class CreatorSelectionsPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private String[] creatorModeTypes;
    /**
     * Starts at -1, so every page is dimmed until setSelectedIndex picks one.
     */
    private int selectedIndex;

    private CreatorSelectionsPagerListener creatorSelectionsPagerListener;

    public CreatorSelectionsPagerAdapter(Context context, String[] creatorModeTypes) {
        this.context = context;
        this.creatorModeTypes = creatorModeTypes;

        // Inflater taken from the system service and reused for every page.
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        selectedIndex = -1;
    }

    public interface CreatorSelectionsPagerListener {
        void onClick(int position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = mInflater.inflate(R.layout.creator_selections_pager_adapter, container, false);
        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.textView.setText(creatorModeTypes[position]);

        // Example: with selectedIndex 2, page 2 is drawn at full alpha and every other page at
        // 0.4.
        if(this.selectedIndex == position) {
            viewHolder.textView.setAlpha(1.0f);
        } else {
            viewHolder.textView.setAlpha(0.4f);
        }

        viewHolder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps are ignored.
                if(CreatorSelectionsPagerAdapter.this.creatorSelectionsPagerListener != null) {
                    CreatorSelectionsPagerAdapter.this.creatorSelectionsPagerListener.onClick(position);
                }
            }
        });

        // Per the PagerAdapter contract, the page is added to the container and the view itself is
        // returned as its key, which isViewFromObject compares by identity.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        int count;
        // A null array gives zero pages instead of throwing.
        if(creatorModeTypes != null) {
            count = this.creatorModeTypes.length;
        } else {
            count = 0;
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view, so it can be removed from the container directly.
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getItemPosition(Object object){
        // Marks every page as changed, forcing a full rebuild on each notifyDataSetChanged.
        return POSITION_NONE;
    }

    public void setSelectedIndex(int index) {

        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setCreatorSelectionsPagerListener(CreatorSelectionsPagerListener creatorSelectionsPagerListener) {
        this.creatorSelectionsPagerListener = creatorSelectionsPagerListener;
    }

    /**
     * Only a lookup helper; it is not stored on the view, so each page's holder is discarded after
     * binding.
     */
    private static class ViewHolder {

        private CustomTextView textView;

        public ViewHolder(View view) {
            textView = (CustomTextView) view.findViewById(R.id.textView);
        }
    }
}
