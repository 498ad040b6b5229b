/*
 * Base fragment for the creator screens. It places overlays that can be dragged (text, stickers
 * loaded by Glide, and location labels) into a FrameLayout given by the caller. Each overlay gets
 * its own MultiTouchListener, whose drag callbacks are passed on to the CreatorBaseListener when
 * one is set. Tapping a text overlay hides it and stores it as currentCustomTextView so the
 * listener can show an editor. setTapToTypeCustomTextView then copies the edited text and style
 * back and shows it again, so it depends on an earlier tap.
 */
package com.zenmerel.gthx.creator;

import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.views.CustomEditText;
import com.zenmerel.gthx.views.CustomTextView;

public class CreatorBaseFragment extends Fragment {

    /**
     * Null-checked in the drag and tap callbacks, but addText's text watcher calls it directly, so
     * it must be set before text on an added overlay changes.
     */
    protected CreatorBaseListener creatorBaseListener;
    /**
     * The text overlay tapped most recently; null until the first tap.
     */
    protected CustomTextView currentCustomTextView;

    public interface CreatorBaseListener {
        void onDragging(View view, int x, int y);

        void onDragStop(View view, int x, int y);

        void nextButtonEnable(boolean enable);

        void shouldShowTextEditView(CustomTextView customTextView);
    }

    public void setCreatorBaseListener(CreatorBaseListener creatorBaseListener) {
        this.creatorBaseListener = creatorBaseListener;
    }

    public void setTapToTypeCustomTextView(CustomEditText customEditText) {
        // Copies the editor's colors, text, typeface and alignment onto the stored overlay; the
        // editor's background must be a ColorDrawable or the cast throws.
        currentCustomTextView.setTextColor(customEditText.getTextColors());
        currentCustomTextView.setText(customEditText.getText());
        currentCustomTextView.setBackgroundColor(((ColorDrawable) (customEditText.getBackground())).getColor());
        currentCustomTextView.setTypeface(customEditText.getTypeface());
        currentCustomTextView.setTextAlignment(customEditText.getTextAlignment());
        currentCustomTextView.setGravity(customEditText.getGravity());

        // getDimension returns pixels and setTextSize takes sp, so the pixels are divided by the
        // scaled density (density times font scale). At font scale 1 and density 3, the 72 px
        // becomes 72 / 3 = 24.
        int numFintSize = (int) getResources().getDimension(R.dimen.twenty_four_sp);
        float scale = getResources().getDisplayMetrics().scaledDensity;
        float size = numFintSize / scale;
        currentCustomTextView.setTextSize(size);

        // Shows again the overlay that the tap hid.
        currentCustomTextView.setVisibility(View.VISIBLE);
    }

    public void addText(CustomEditText customEditText, FrameLayout frameLayout) {
        final CustomTextView customTextView = new CustomTextView(getActivity());

        // Only id 1 is carried over; any other editor id leaves the new view without an id.
        if (customEditText.getId() == 1)
            customTextView.setId(1);

        customTextView.setTextColor(customEditText.getTextColors());
        customTextView.setText(customEditText.getText());
        customTextView.setHint(customEditText.getHint());
        customTextView.setHintTextColor(customEditText.getHintTextColors());
        // As in setTapToTypeCustomTextView, the editor's background must be a ColorDrawable.
        customTextView.setBackgroundColor(((ColorDrawable) (customEditText.getBackground())).getColor());
        customTextView.setTypeface(customEditText.getTypeface());
        customTextView.setTextAlignment(customEditText.getTextAlignment());
        customTextView.setGravity(customEditText.getGravity());
        customTextView.setVisibility(View.VISIBLE);

        // Same pixel-to-sp conversion as in setTapToTypeCustomTextView, so new and edited text
        // have the same size.
        int numFintSize = (int) getResources().getDimension(R.dimen.twenty_four_sp);
        float scale = getResources().getDisplayMetrics().scaledDensity;
        float size = numFintSize / scale;
        customTextView.setTextSize(size);

        // Padding is in raw pixels, 20 on every side.
        customTextView.setPadding(20, 20, 20, 20);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each overlay starts centered in the frame, and its MultiTouchListener moves it from
        // there.
        layoutParams.gravity = Gravity.CENTER;

        customTextView.setLayoutParams(layoutParams);
        frameLayout.addView(customTextView);

        final MultiTouchListener multiTouchListener = new MultiTouchListener();
        multiTouchListener.setOnTouchListener(new MultiTouchListener.TouchListener() {
            @Override
            public void onDragging(View view, int x, int y) {
                if (creatorBaseListener != null)
                    creatorBaseListener.onDragging(view, x, y);
            }

            @Override
            public void onDragStop(View view, int x, int y) {
                if (creatorBaseListener != null)
                    creatorBaseListener.onDragStop(view, x, y);
            }

            @Override
            public void onClick() {
                // Hiding the view and recording it as current lets setTapToTypeCustomTextView
                // later find it and show it again.
                customTextView.setVisibility(View.GONE);
                currentCustomTextView = customTextView;

                if (creatorBaseListener != null)
                    creatorBaseListener.shouldShowTextEditView(currentCustomTextView);
            }
        });
        customTextView.setOnTouchListener(multiTouchListener);

        customTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty overlay disables the next button and any text enables it.
                if (customTextView.getText().toString().length() == 0)
                    creatorBaseListener.nextButtonEnable(false);

                else
                    creatorBaseListener.nextButtonEnable(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void addSticker(String url, FrameLayout frameLayout) {
        final ImageView imageView = new ImageView(getActivity());
        // Stickers are 400 × 400 pixels, and FIT_CENTER scales the image to fit inside while
        // keeping its aspect ratio.
        int size = 400;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;

        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Glide loads the URL asynchronously into the view, tied to this fragment's context.
        Glide
                .with(getContext())
                .load(url)
                .into(imageView);

        frameLayout.addView(imageView);

        final MultiTouchListener multiTouchListener = new MultiTouchListener();
        multiTouchListener.setOnTouchListener(new MultiTouchListener.TouchListener() {
            @Override
            public void onDragging(View view, int x, int y) {
                if (creatorBaseListener != null)
                    creatorBaseListener.onDragging(view, x, y);
            }

            @Override
            public void onDragStop(View view, int x, int y) {
                if (creatorBaseListener != null)
                    creatorBaseListener.onDragStop(view, x, y);
            }

            // Taps on stickers do nothing; only drags are reported.
            @Override
            public void onClick() {
            }
        });
        imageView.setOnTouchListener(multiTouchListener);
    }

    public void addLocation(String location, FrameLayout frameLayout) {
        CreatorLocationView creatorCustomLocationView = new CreatorLocationView(getActivity());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        creatorCustomLocationView.setLayoutParams(layoutParams);
        // The location text is shown through the label view's setName.
        creatorCustomLocationView.setName(location);

        frameLayout.addView(creatorCustomLocationView);

        final MultiTouchListener multiTouchListener = new MultiTouchListener();
        multiTouchListener.setOnTouchListener(new MultiTouchListener.TouchListener() {
            @Override
            public void onDragging(View view, int x, int y) {
                if (creatorBaseListener != null)
                    creatorBaseListener.onDragging(view, x, y);
            }

            @Override
            public void onDragStop(View view, int x, int y) {
                if (creatorBaseListener != null)
                    creatorBaseListener.onDragStop(view, x, y);
            }

            @Override
            public void onClick() {
            }
        });
        creatorCustomLocationView.setOnTouchListener(multiTouchListener);

    }

    public void deleteView(View view, FrameLayout frameLayout) {
        // Only detaches the view from the frame; the listener is not told about the removal.
        frameLayout.removeView(view);
    }
}
