/*
 * Shows a single place name. Every constructor inflates creator_location_view into this frame and
 * keeps its title view, so setName can be called as soon as the view is built, and each call
 * replaces the earlier text.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.views.CustomTextView;

public class CreatorLocationView extends FrameLayout {


    private CustomTextView titleCustomTextView;

    public CreatorLocationView(@NonNull Context context) {
        super(context);
        setUp();
    }

    public CreatorLocationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreatorLocationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        View view = inflate(getContext(), R.layout.creator_location_view, this);
        titleCustomTextView = view.findViewById(R.id.titleCustomTextView);
    }

    /**
     * The name goes straight into the title view.
     */
    public void setName(String name) {
        titleCustomTextView.setText(name);
    }
}
