/*
 * Provides the text-editing overlay used while writing or restyling a text item: a custom edit
 * field, a text options bar (alignment, highlight, font, clear, done) and a colour picker.
 * setTapToTypeEditText loads an existing view's style into the field and the options bar, or
 * resets to defaults when given null, then focuses the field and asks for the soft keyboard.
 * Selecting a range shows the colour picker, and picking a colour spans that range. Done, or a tap
 * on the surrounding container, hands the field and the isInitialText flag to the registered
 * CreatorTextEditListener and disables the field. setKeyboardListener keeps the picker above the
 * keyboard.
 */
package com.zenmerel.gthx.creator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.FontsManager;
import com.zenmerel.gthx.views.CustomEditText;
import com.zenmerel.gthx.views.CustomTextView;

public class CreatorTextEditFrameLayoutView extends FrameLayout {
    private FrameLayout containerLayout;
    private CustomEditText tapToTypeCustomEditText;
    private CreatorColorPickerView createColorPickerView;
    private CreatorTextOptionsView creatorTextOptionsView;
    /**
     * True while an existing view is being edited, false after setTapToTypeEditText(null) starts a
     * fresh text.
     */
    private boolean isEditMode;
    /**
     * Set when the view being edited has id 1, the id CreatorTextFragment gives its placeholder
     * field, and passed back with every done event.
     */
    private boolean isInitialText;
    private CreatorTextEditListener creatorTextEditlistener;

    public CreatorTextEditFrameLayoutView(Context context) {
        super(context);
        setUp();
    }

    public CreatorTextEditFrameLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreatorTextEditFrameLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        View view = inflate(getContext(), R.layout.creator_text_edit_view, this);
        containerLayout = view.findViewById(R.id.containerLayout);
        creatorTextOptionsView = view.findViewById(R.id.creatorTextOptionsView);
        tapToTypeCustomEditText = view.findViewById(R.id.tapToTypeCustomEditText);
        createColorPickerView = view.findViewById(R.id.createColorPickerView);

        isEditMode = true;
        isInitialText = false;

        // Option positions 0, 1 and 2 mean start, centre and end; setTapToTypeEditText uses the
        // same numbering when it syncs the options bar from an existing view.
        creatorTextOptionsView.setCreatorTextOptionsListener(new CreatorTextOptionsView.CreatorTextOptionsListener() {
            @Override
            public void setTextAlignment(int position) {
                // Any position other than 0, 1 or 2 leaves the field's alignment unchanged.
                if (position == 0) {
                    tapToTypeCustomEditText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    tapToTypeCustomEditText.setGravity(Gravity.LEFT);
                } else if (position == 1) {
                    tapToTypeCustomEditText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tapToTypeCustomEditText.setGravity(Gravity.CENTER);
                } else if (position == 2) {
                    tapToTypeCustomEditText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    tapToTypeCustomEditText.setGravity(Gravity.RIGHT);
                }
            }

            @Override
            public void setTextHighlight(int color) {
                tapToTypeCustomEditText.setBackgroundColor(color);
            }

            @Override
            public void setTextFont(Typeface typeface) {
                tapToTypeCustomEditText.setTypeface(typeface);
            }

            @Override
            public void setTextClear() {
                tapToTypeCustomEditText.setText("");
                tapToTypeCustomEditText.setEnabled(false);
                tapToTypeCustomEditText.setEnabled(true);
            }

            @Override
            public void setTextDone() {
                // The listener is called without a null check, so setCreatorTextEditListener must
                // run before Done can be tapped.
                creatorTextEditlistener.tapEditTextDone(tapToTypeCustomEditText, isInitialText);
                tapToTypeCustomEditText.setEnabled(false);
            }
        });

        createColorPickerView.setCreatorColorPickerListener(new CreatorColorPickerView.CreatorColorPickerListener() {
            @Override
            public void colorPicked(int color) {
                // The picker is only visible while a range is selected, so the span covers that
                // range, from its lower end whichever way it was selected. EXCLUSIVE_EXCLUSIVE
                // keeps text typed at either edge uncolored.
                Spannable wordtoSpan = tapToTypeCustomEditText.getText();
                int selectionStart = tapToTypeCustomEditText.getSelectionStart();
                int selectionEnd = tapToTypeCustomEditText.getSelectionEnd();
                wordtoSpan.setSpan(new ForegroundColorSpan(color), Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tapToTypeCustomEditText.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                // Placing the cursor at the end of the text collapses the selection that was just
                // coloured.
                tapToTypeCustomEditText.setSelection(tapToTypeCustomEditText.getText().toString().length());
            }
        });

        tapToTypeCustomEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Only gaining focus is handled: 200 ms later the cursor is moved to the end of
                // the text. Losing focus does nothing.
                if (hasFocus) {
                    tapToTypeCustomEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapToTypeCustomEditText.setSelection(tapToTypeCustomEditText.getText().toString().length());
                        }
                    }, 200);
                }
            }
        });

        tapToTypeCustomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (tapToTypeCustomEditText.getText().toString().isEmpty()) {

                } else {

                }

                // On each edit the layout params are replaced: wrap content, centred in the
                // parent, with a 120 px bottom margin.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, 120);
                tapToTypeCustomEditText.setLayoutParams(params);
            }
        });

        tapToTypeCustomEditText.setCustomEditTextListener(new CustomEditText.CustomEditTextListener() {
            @Override
            public void onSelectionChanged(int start, int end) {
                // A non-empty selection shows the colour picker and a bare cursor hides it, which
                // is why colorPicked can assume a selected range.
                if (start != end) {
                    showColorPicker(true);
                } else {
                    showColorPicker(false);
                }
            }

            @Override
            public void onDismiss() {
                // Like setTextDone, this relies on the listener already being set.
                creatorTextEditlistener.onDismiss();
            }
        });

        setOnClicks();
    }

    private void setOnClicks() {
        containerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the container outside the field ends editing the same way the Done
                // option does.
                creatorTextEditlistener.tapEditTextDone(tapToTypeCustomEditText, isInitialText);
                tapToTypeCustomEditText.setEnabled(false);
            }
        });
    }

    /**
     * Each call adds another global layout listener, so this should be called once per activity.
     */
    public void setKeyboardListener(Activity activity) {
        final Window mRootWindow = activity.getWindow();
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int containerHeight = containerLayout.getHeight();

                Rect rect = new Rect();
                View view = mRootWindow.getDecorView();
                view.getWindowVisibleDisplayFrame(rect);

                // When the visible window frame ends above the container's bottom, as when the
                // keyboard covers it, diff is that overlap. Example: container height 2000 and
                // visible bottom 1200 give diff 800, which is above 150, so the picker gets an 800
                // px bottom margin. Differences of 150 px or less, or a hidden picker, reset the
                // margin to 0.
                int diff = containerHeight - rect.bottom;
                FrameLayout.LayoutParams mParams = (LayoutParams) createColorPickerView.getLayoutParams();

                if ((createColorPickerView.getVisibility() == View.VISIBLE) && diff > 150) {
                    mParams.setMargins(0, 0, 0, diff);
                } else {
                    mParams.setMargins(0, 0, 0, 0);
                }

                createColorPickerView.setLayoutParams(mParams);
            }
        });

    }

    public void setCreatorTextEditListener(CreatorTextEditListener listener) {
        this.creatorTextEditlistener = listener;
    }

    public void setShowDoneButton(boolean shouldShow) {
        creatorTextOptionsView.setShowDoneButton(shouldShow);
    }

    public void showColorPicker(boolean shouldVisible) {
        if (shouldVisible) {
            createColorPickerView.setVisibility(View.VISIBLE);
        } else {
            createColorPickerView.setVisibility(View.GONE);
        }
    }

    public void setTapToTypeEditText(CustomTextView customTextView) {
        // Re-enabled here because Done and container taps leave the field disabled.
        tapToTypeCustomEditText.setEnabled(true);

        if ((customTextView != null) && (customTextView.getId() == 1)) {
            isInitialText = true;
        } else {
            isInitialText = false;
        }

        // Null means a new text: editing mode is off and the field goes back to default style and
        // empty text.
        if (customTextView == null) {
            isEditMode = false;
            resetTapToTypeEditText();
        } else {
            isEditMode = true;

            // The source view's background must be a ColorDrawable, or this cast throws
            // ClassCastException.
            int viewBackgroundColor = ((ColorDrawable) customTextView.getBackground()).getColor();

            tapToTypeCustomEditText.setTextColor(customTextView.getTextColors());
            tapToTypeCustomEditText.setText(customTextView.getText());
            tapToTypeCustomEditText.setBackgroundColor(viewBackgroundColor);
            tapToTypeCustomEditText.setTypeface(customTextView.getTypeface());
            tapToTypeCustomEditText.setTextAlignment(customTextView.getTextAlignment());
            tapToTypeCustomEditText.setGravity(customTextView.getGravity());

            // A background colour of 0 (fully transparent) is shown as highlight off; any other
            // colour shows it on.
            if (viewBackgroundColor == 0) {
                creatorTextOptionsView.setTextHighlight(false);
            } else {
                creatorTextOptionsView.setTextHighlight(true);
            }

            // Maps the view's alignment back to option positions 0, 1 and 2. Any other alignment
            // leaves the options bar as it was.
            if (customTextView.getTextAlignment() == View.TEXT_ALIGNMENT_TEXT_START) {
                creatorTextOptionsView.setTextAlignment(0);
            } else if (customTextView.getTextAlignment() == View.TEXT_ALIGNMENT_CENTER) {
                creatorTextOptionsView.setTextAlignment(1);
            } else if (customTextView.getTextAlignment() == View.TEXT_ALIGNMENT_TEXT_END) {
                creatorTextOptionsView.setTextAlignment(2);
            }

            // Typefaces are compared by reference, so a font option is selected only when the view
            // holds the very object FontsManager returns for that font; if none match, the font
            // option is left unchanged.
            if (customTextView.getTypeface() == FontsManager.getInstance(getContext()).getTypeface(FontsManager.FONT_PROXIMA_NOVA_BOLD)) {
                creatorTextOptionsView.setTextFont(0);
            } else if (customTextView.getTypeface() == FontsManager.getInstance(getContext()).getTypeface(FontsManager.FONT_GEORGIA_BOLD)) {
                creatorTextOptionsView.setTextFont(1);
            } else if (customTextView.getTypeface() == FontsManager.getInstance(getContext()).getTypeface(FontsManager.FONT_PATTAYA_REGULAR)) {
                creatorTextOptionsView.setTextFont(2);
            } else if (customTextView.getTypeface() == FontsManager.getInstance(getContext()).getTypeface(FontsManager.FONT_SIX_CAPS)) {
                creatorTextOptionsView.setTextFont(3);
            }
        }

        // Focus has to be requested before showSoftInput, which only opens the keyboard for a view
        // that has focus.
        tapToTypeCustomEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tapToTypeCustomEditText, InputMethodManager.SHOW_IMPLICIT);

        // Adds the no-suggestions flag to the field's text input type.
        tapToTypeCustomEditText.setInputType(tapToTypeCustomEditText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Restores the style used for a new text: white text and hint, transparent background, the
     * Proxima Nova bold typeface and start alignment.
     */
    public void resetTapToTypeEditText() {
        tapToTypeCustomEditText.setTextColor(Color.WHITE);
        tapToTypeCustomEditText.setText("");
        tapToTypeCustomEditText.setHintTextColor(Color.WHITE);
        tapToTypeCustomEditText.setBackgroundColor(Color.TRANSPARENT);
        tapToTypeCustomEditText.setTypeface(FontsManager.getInstance(getContext()).getTypeface(FontsManager.FONT_PROXIMA_NOVA_BOLD));
        tapToTypeCustomEditText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        tapToTypeCustomEditText.setGravity(Gravity.LEFT);
        // The pixel dimension is truncated to int and then divided by the scaled density to get
        // the value setTextSize expects in sp. Example: 63 px at density 2.625 and font scale 1
        // gives 24.
        tapToTypeCustomEditText.setTextSize((int) getResources().getDimension(R.dimen.twenty_four_sp) / getResources().getDisplayMetrics().scaledDensity);
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * tapEditTextDone receives the edit field itself, not a copy, along with the isInitialText
     * flag.
     */
    public interface CreatorTextEditListener {
        void tapEditTextDone(CustomEditText customEditText, boolean isInitialText);

        void onDismiss();
    }
}
