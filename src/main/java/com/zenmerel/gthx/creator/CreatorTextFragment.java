/*
 * Provides the creation step where text, stickers and locations are placed over a background,
 * either a gradient or an image loaded from a file path. The starting gradient is picked at
 * random, and a round button cycles through the gradients while showing a preview of the next one.
 * Placement, deletion and drag events come from the base fragment's methods and listener and are
 * forwarded to a CreatorTextListener. The Next button stays disabled at half opacity until the
 * base fragment reports content. With no arguments a placeholder edit field is added; with an
 * image path for a file that exists, the step skips straight past Next.
 */
package com.zenmerel.gthx.creator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.FontsManager;
import com.zenmerel.gthx.models.CreatorItem;
import com.zenmerel.gthx.views.CustomEditText;
import com.zenmerel.gthx.views.CustomTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Random;

public class CreatorTextFragment extends CreatorBaseFragment {

    /**
     * Argument key whose value is a file path for the background image.
     */
    public static String PARAM_IMAGE_PATH = "PARAM_IMAGE_PATH";

    private FrameLayout containerLayout;
    private ImageView backgroundImageView;
    /**
     * Index into CreatorItem.GRADIENT_BACKGROUND of the gradient currently shown.
     */
    private int currentBackgroundColorIndex;
    private FrameLayout bottomFrameLayout;
    private CircleImageView backgroundColorImageView;
    private Button nextButton;
    private CreatorTextListener creatorTextListener;
    private String imagePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base fragment's view is used when it provides one; otherwise this fragment inflates
        // its own layout.
        if (view == null) {
            view = inflater.inflate(R.layout.creator_text_fragment, container, false);
        }

        containerLayout = view.findViewById(R.id.containerLayout);
        backgroundImageView = view.findViewById(R.id.backgroundImageView);
        bottomFrameLayout = view.findViewById(R.id.bottomFrameLayout);
        backgroundColorImageView = view.findViewById(R.id.backgroundColorImageView);
        nextButton = view.findViewById(R.id.nextButton);

        // Gives a value from 0 to length − 1. An empty gradient array would make nextInt throw
        // IllegalArgumentException.
        currentBackgroundColorIndex = new Random().nextInt(CreatorItem.GRADIENT_BACKGROUND.length);
        updateBackground(currentBackgroundColorIndex);

        nextButton.setEnabled(false);
        nextButton.setAlpha(0.5f);

        setOnClicks();

        // These callbacks use creatorTextListener without a null check, so setCreatorTextListener
        // must be called before the base fragment fires them.
        setCreatorBaseListener(new CreatorBaseListener() {
            @Override
            public void shouldShowTextEditView(CustomTextView customTextView) {
                creatorTextListener.shouldShowTextEditView(customTextView);
            }

            @Override
            public void nextButtonEnable(boolean shouldEnable) {
                nextButton.setEnabled(shouldEnable);
                if (shouldEnable) {
                    nextButton.setAlpha(1.0f);
                } else {
                    nextButton.setAlpha(0.5f);
                }
            }

            @Override
            public void onDragging(View v, int xPos, int yPos) {
                creatorTextListener.onDragging(v, xPos, yPos);
            }

            @Override
            public void onDragStop(View v, int xPos, int yPos) {
                creatorTextListener.onDragStop(v, xPos, yPos);
            }
        });

        // When arguments exist but carry no image path, neither the image nor the placeholder
        // field is added.
        if (getArguments() != null) {
            imagePath = getArguments().getString(PARAM_IMAGE_PATH);
            if (imagePath != null) {
                setImagePath(imagePath);
            }
        } else {
            CustomEditText yourThanksForEditText = new CustomEditText(getActivity());
            // Id 1 is what CreatorTextEditFrameLayoutView checks to flag this placeholder as the
            // initial text.
            yourThanksForEditText.setId(1);
            yourThanksForEditText.setTextColor(Color.WHITE);
            yourThanksForEditText.setText("");
            yourThanksForEditText.setHint("Tap your thanks for...");
            yourThanksForEditText.setHintTextColor(Color.WHITE);
            yourThanksForEditText.setBackgroundColor(Color.TRANSPARENT);
            yourThanksForEditText.setTypeface(FontsManager.getInstance(getContext()).getTypeface(FontsManager.FONT_PROXIMA_NOVA_BOLD));
            yourThanksForEditText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            yourThanksForEditText.setGravity(Gravity.LEFT);
            // Same sizing as CreatorTextEditFrameLayoutView.resetTapToTypeEditText: the pixel
            // value is truncated, then divided by the scaled density to get sp.
            yourThanksForEditText.setTextSize((int) getResources().getDimension(R.dimen.twenty_four_sp) / getResources().getDisplayMetrics().scaledDensity);
            addText(yourThanksForEditText, containerLayout);
        }

        return view;
    }

    // Event Methods

    private void setOnClicks() {
        backgroundColorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around. With 5 gradients, index 4 goes back to 0.
                if (currentBackgroundColorIndex < (CreatorItem.GRADIENT_BACKGROUND.length - 1)) {
                    currentBackgroundColorIndex++;
                } else {
                    currentBackgroundColorIndex = 0;
                }

                updateBackground(currentBackgroundColorIndex);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonOnClicked();
            }
        });
    }

    public void setCreatorTextListener(CreatorTextListener listener) {
        this.creatorTextListener = listener;
    }

    // Callback Methods

    private void nextButtonOnClicked() {
        // The bottom bar is hidden before the listener is notified. setTapToTypeCustomTextView
        // reads this visibility to decide whether to restore the placeholder hint.
        setBottomFrameLayoutVisibility(View.GONE);
        if (creatorTextListener != null) {
            creatorTextListener.nextButtonOnClick();
        }
    }

    private void updateBackground(int position) {
        currentBackgroundColorIndex = position;

        int backgroundImageId = CreatorItem.GRADIENT_BACKGROUND[position];
        backgroundImageView.setImageResource(backgroundImageId);

        // The button previews the following gradient, wrapping. Example: with 5 gradients and
        // position 4, the preview shows gradient 0.
        int nextItem = position + 1;

        if (nextItem >= CreatorItem.GRADIENT_BACKGROUND.length) {
            nextItem = 0;
        }

        int nextBackgroundImageId = CreatorItem.GRADIENT_BACKGROUND[nextItem];
        backgroundColorImageView.setImageResource(nextBackgroundImageId);
    }

    public void setBottomFrameLayoutVisibility(int visibility) {
        bottomFrameLayout.setVisibility(visibility);
    }

    public void setTapToTypeCustomTextView(CustomEditText customTextView, boolean shouldDelete) {
        // Only when deleting: an emptied field gets the placeholder hint back while the bottom bar
        // is still showing, and otherwise its hint is cleared. With shouldDelete false the hint is
        // left alone.
        if (shouldDelete) {
            if (customTextView.getText().toString().isEmpty() && bottomFrameLayout.getVisibility() == View.VISIBLE) {
                currentCustomTextView.setHint("Tap your thanks for...");
            } else {
                currentCustomTextView.setHint("");
            }
        }

        super.setTapToTypeCustomTextView(customTextView);
    }

    public void addText(CustomEditText customEditText) {
        addText(customEditText, containerLayout);
    }

    public void addSticker(String stickerName) {
        addSticker(stickerName, containerLayout);
    }

    public void addLocation(String location) {
        addLocation(location, containerLayout);
    }

    public void deleteView(View view) {
        deleteView(view, containerLayout);
    }

    // Getter Methods

    public FrameLayout getContainerLayout() {
        return containerLayout;
    }

    public void setImagePath(String imagePath) {
        File imgFile = new File(imagePath);

        // A missing file does nothing. An existing file is decoded, shown as the background, and
        // then Next is triggered, hiding the bottom bar and notifying the listener if one is set.
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            backgroundImageView.setImageBitmap(myBitmap);
            nextButtonOnClicked();
        }
    }

    /**
     * Lets the host follow drags, open the text editor for a view, and move on after Next.
     */
    public interface CreatorTextListener {
        void onDragging(View view, int xPos, int yPos);

        void onDragStop(View view, int xPos, int yPos);

        void shouldShowTextEditView(CustomTextView customTextView);

        void nextButtonOnClick();
    }
}
