package com.zenmerel.gthx.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's fonts (see CustomTextView). Tabs use setSelected, so its background is
 * a state_selected selector given in the layout.
 */
public class CustomButtonView extends AppCompatButton {

    public CustomButtonView(Context context) {
        super(context);
        CustomTextView.applyFont(this, context, null);
    }

    public CustomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyFont(this, context, attrs);
    }

    public CustomButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.applyFont(this, context, attrs);
    }
}
