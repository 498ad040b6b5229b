package com.zenmerel.gthx.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.FontsManager;

/**
 * A TextView in the app's fonts. The font id (FontsManager.FONT_*) is index 0 of the
 * CustomTextView styleable, read as AppVersionView reads it; without one the regular font is used.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        applyFont(this, context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this, context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(this, context, attrs);
    }

    /**
     * Sets the styleable's font on a text view, keeping the style (bold, italic) the XML gave it.
     * Shared by CustomEditText and CustomButtonView.
     */
    static void applyFont(android.widget.TextView textView, Context context, AttributeSet attrs) {
        int fontId = 0;
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);
            try {
                fontId = typedArray.getInteger(0, 0);
            } finally {
                typedArray.recycle();
            }
        }

        Typeface current = textView.getTypeface();
        textView.setTypeface(FontsManager.getInstance(context).getTypeface(fontId), current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
