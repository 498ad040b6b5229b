/*
 * Shows a horizontal strip of color circles, one for each entry in CreatorItem.PRIMARY_COLOR. All
 * three constructors run setUp, which inflates the layout into this view and attaches a horizontal
 * RecyclerView using the inner adapter. Each bound circle is painted with its parsed color and,
 * when clicked, passes the same int to the CreatorColorPickerListener. That listener is called
 * without a null check, so it has to be set before any circle is tapped.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CreatorItem;
import com.zenmerel.gthx.views.CircleView;

public class CreatorColorPickerView extends FrameLayout {

    private RecyclerView recyclerView;
    private CretorColorPickerAdapter cretorColorPickerAdapter;

    private CreatorColorPickerListener creatorColorPickerListener;


    public CreatorColorPickerView(@NonNull Context context) {
        super(context);

        setUp();
    }

    public CreatorColorPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setUp();
    }

    public CreatorColorPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUp();
    }

    private void setUp() {
        // Passing this as the root attaches the layout to this view and returns this view.
        View view = inflate(getContext(), R.layout.creator_color_picker_view, this);
        recyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        cretorColorPickerAdapter = new CretorColorPickerAdapter();
        recyclerView.setAdapter(cretorColorPickerAdapter);
    }

    public interface CreatorColorPickerListener {
        void colorPicked(int color);
    }

    public void setCreatorColorPickerListener(CreatorColorPickerListener creatorColorPickerListener) {
        this.creatorColorPickerListener = creatorColorPickerListener;
    }

    public class CretorColorPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected class ColorViewHolder extends RecyclerView.ViewHolder {
            public CircleView circleView;

            public ColorViewHolder(@NonNull View itemView) {
                super(itemView);

                circleView = itemView.findViewById(R.id.circleView);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ColorViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.creator_color_picker_adapter, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ColorViewHolder colorViewHolder = (ColorViewHolder) holder;
            // Color.parseColor throws IllegalArgumentException for strings it can't parse, so
            // every PRIMARY_COLOR entry must be a form such as "#RRGGBB".
            colorViewHolder.circleView.setPaintColor(Color.parseColor(CreatorItem.PRIMARY_COLOR[position]));

            colorViewHolder.circleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time, which stays valid because the color
                    // array never changes.
                    creatorColorPickerListener.colorPicked(Color.parseColor(CreatorItem.PRIMARY_COLOR[position]));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The item count follows the color array, so adding an entry adds a circle.
            return CreatorItem.PRIMARY_COLOR.length;
        }
    }
}
