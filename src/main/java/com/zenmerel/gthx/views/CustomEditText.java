package com.zenmerel.gthx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText in the app's fonts (see CustomTextView) that reports selection changes and the
 * keyboard being dismissed with the back key.
 */
public class CustomEditText extends AppCompatEditText {
    private CustomEditTextListener customEditTextListener;

    public interface CustomEditTextListener {
        void onSelectionChanged(int start, int end);

        void onDismiss();
    }

    public CustomEditText(Context context) {
        super(context);
        CustomTextView.applyFont(this, context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyFont(this, context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.applyFont(this, context, attrs);
    }

    public void setCustomEditTextListener(CustomEditTextListener customEditTextListener) {
        this.customEditTextListener = customEditTextListener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // TextView calls this while it is being built, before any listener can be set.
        if (customEditTextListener != null)
            customEditTextListener.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key with the keyboard up closes the keyboard: editing is over.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && customEditTextListener != null)
            customEditTextListener.onDismiss();

        return super.onKeyPreIme(keyCode, event);
    }
}
