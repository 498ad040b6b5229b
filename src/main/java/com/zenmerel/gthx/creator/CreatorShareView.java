/*
 * Draws the share controls laid over content being created and turns their taps into calls on a
 * CreatorShareListener that the host sets. The show methods switch which controls appear for text,
 * audio and video content, and hideTemporarily hides them. While a view is being dragged, the host
 * can call toggleDeleteImageView to swap the edit controls for a delete target. It can then pass
 * each touch point to shouldVibrate, which buzzes once each time the point enters that target. The
 * view's own flags, isSoundOn and shouldVibrate, both start true in setUp.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.views.CustomTextView;

import java.util.Random;

/**
 * Interface with user share content. Toggle sound, audio etc
 */

public class CreatorShareView extends FrameLayout {

    /**
     * Captions for the audio transcription area; showAudioShare picks one at random each time it
     * runs.
     */
    private final String[] TRANSCRIPT_MESSAGE = {"Brb, making sure “grateful” doesn’t become “grapeful”...", "Don’t worry, we aced typing class.", "Going as quickly as our grateful little system can go!", "Dotting the i’s, crossing the t’s..."};

    private LinearLayout audioLayout;
    private TextView audioTranscriptionTextView;
    private ImageButton addLocationImageButton;
    private CustomTextView addTextCustomTextView;
    private ImageButton addStickerImageButton;
    private ImageButton soundToggleImageButton;

    private LinearLayout saveLayout;
    private LinearLayout sendLayout;
    private ImageView sendImageButton;

    private ImageView deleteImageView;

    /**
     * Mirrors the icon shown on the sound toggle and is the value reported to the listener.
     */
    private boolean isSoundOn;
    /**
     * Armed flag for the delete-target buzz: cleared after one buzz and set again once the touch
     * point leaves the target.
     */
    private boolean shouldVibrate;

    public CreatorShareView(Context context) {
        super(context);
        setUp();
    }

    public CreatorShareView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreatorShareView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    /**
     * Shared by all three constructors. It inflates the layout into this frame, caches the child
     * views and starts with the audio area and delete target hidden. Only then does it wire the
     * click handlers, which use the cached views.
     */
    private void setUp() {
        View view = inflate(getContext(), R.layout.creator_share_view, this);

        audioLayout = view.findViewById(R.id.audioLayout);
        audioTranscriptionTextView = view.findViewById(R.id.audioTranscriptionTextView);

        addLocationImageButton = view.findViewById(R.id.addLocationImageButton);
        addTextCustomTextView = view.findViewById(R.id.addTextCustomTextView);
        addStickerImageButton = view.findViewById(R.id.addStickerImageButton);
        soundToggleImageButton = view.findViewById(R.id.soundToggleImageButton);

        saveLayout = view.findViewById(R.id.saveLayout);
        sendLayout = view.findViewById(R.id.sendLayout);
        sendImageButton = view.findViewById(R.id.sendImageButton);

        deleteImageView = view.findViewById(R.id.deleteImageView);

        audioLayout.setVisibility(GONE);
        deleteImageView.setVisibility(GONE);

        shouldVibrate = true;
        isSoundOn = true;

        onClicks();
    }

    public void showTextShare() {
        audioLayout.setVisibility(View.GONE);
        addLocationImageButton.setVisibility(View.VISIBLE);
        addTextCustomTextView.setVisibility(View.VISIBLE);
        addStickerImageButton.setVisibility(View.VISIBLE);
        soundToggleImageButton.setVisibility(View.GONE);
    }

    /**
     * Shows the audio area with a random caption; with four captions nextInt returns 0 to 3, so
     * every index is valid. The sound state is forced back to on with its matching icon, so an
     * earlier mute does not carry over.
     */
    public void showAudioShare() {
        audioLayout.setVisibility(View.VISIBLE);

        int selector = new Random().nextInt(TRANSCRIPT_MESSAGE.length);
        String message = TRANSCRIPT_MESSAGE[selector];
        audioTranscriptionTextView.setText(message);
        addLocationImageButton.setVisibility(View.GONE);
        addTextCustomTextView.setVisibility(View.GONE);
        addStickerImageButton.setVisibility(View.GONE);
        soundToggleImageButton.setVisibility(View.VISIBLE);

        isSoundOn = true;
        soundToggleImageButton.setImageResource(R.drawable.icon_sound_on);
    }

    /**
     * Same controls as the text layout, but also shows the send area, which showTextShare leaves
     * as it was.
     */
    public void showVideoShare() {
        audioLayout.setVisibility(View.GONE);
        addLocationImageButton.setVisibility(View.VISIBLE);
        addTextCustomTextView.setVisibility(View.VISIBLE);
        addStickerImageButton.setVisibility(View.VISIBLE);
        soundToggleImageButton.setVisibility(View.GONE);
        sendLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every control except the save area and the delete target, whose visibility is left
     * unchanged.
     */
    public void hideTemporarily() {
        audioLayout.setVisibility(View.GONE);
        addLocationImageButton.setVisibility(View.GONE);
        addTextCustomTextView.setVisibility(View.GONE);
        addStickerImageButton.setVisibility(View.GONE);
        soundToggleImageButton.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
    }

    //region clicks

    private void onClicks() {
        addLocationImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorShareListener.addLocationOnClick();
            }
        });

        addTextCustomTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorShareListener.addTextOnClick();
            }
        });

        addStickerImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorShareListener.addStickerOnClick();
            }
        });

        // Flips the sound state and icon together, then reports the new value, so the listener
        // receives false on the first tap after the sound was on.
        soundToggleImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSoundOn) {
                    isSoundOn = false;
                    soundToggleImageButton.setImageResource(R.drawable.icon_sound_off);
                } else {
                    isSoundOn = true;
                    soundToggleImageButton.setImageResource(R.drawable.icon_sound_on);
                }
                creatorShareListener.toggleSoundOnClick(isSoundOn);
            }
        });

        saveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorShareListener.saveOnClick();
            }
        });

        sendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorShareListener.sendOnClick();
            }
        });

        // The send area and the send image both report the same send tap.
        sendImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorShareListener.sendOnClick();
            }
        });
    }

    //endregion

    //region delete

    public void toggleDeleteImageView(boolean show) {
        if (show) {
            deleteImageView.setVisibility(View.VISIBLE);

            addLocationImageButton.setVisibility(View.GONE);
            addTextCustomTextView.setVisibility(View.GONE);
            addStickerImageButton.setVisibility(View.GONE);
            sendLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
        } else {
            deleteImageView.setVisibility(View.GONE);

            addLocationImageButton.setVisibility(View.VISIBLE);
            addTextCustomTextView.setVisibility(View.VISIBLE);
            addStickerImageButton.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.VISIBLE);
            saveLayout.setVisibility(View.VISIBLE);
        }
        // Runs after either branch, so the save area ends hidden whichever way the toggle went.
        saveLayout.setVisibility(GONE);
    }

    /**
     * Buzzes for 50 milliseconds only on the move that first lands inside the delete target.
     * Further moves inside do nothing until a move outside re-arms the flag.
     */
    public void shouldVibrate(View draggedView, int x, int y) {
        if (isInsideDeleteImageView(draggedView, x, y)) {
            if (shouldVibrate) {
                shouldVibrate = false;

                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);
            }
        } else {
            shouldVibrate = true;
        }
    }

    /**
     * Compares a 10 by 10 pixel box, whose top-left corner is the point x, y, against the delete
     * icon's on-screen bounds built from its measured size, so x and y must be screen coordinates.
     * With the icon at 100, 500 and 80 pixels square, the point 95, 495 counts as inside because
     * its box reaches 105, 505. The point 180, 580 does not, since Rect.intersect needs the edges
     * to overlap, not just touch.
     */
    public boolean isInsideDeleteImageView(View draggedView, int x, int y) {
        int[] draggedViewCoordinates = new int[2];
        int[] deleteCoordinates = new int[2];

        draggedView.getLocationOnScreen(draggedViewCoordinates);
        deleteImageView.getLocationOnScreen(deleteCoordinates);

        // check whether a small box at the touch point overlaps the delete icon
        Rect a = new Rect(x, y, x + 10, y + 10);
        Rect b = new Rect(deleteCoordinates[0], deleteCoordinates[1], deleteCoordinates[0] + deleteImageView.getMeasuredWidth(), deleteCoordinates[1] + deleteImageView.getMeasuredHeight());

        return a.intersect(b);
    }

    //endregion

    //region setup

    public interface CreatorShareListener {

        void addLocationOnClick();

        void addTextOnClick();

        void addStickerOnClick();

        void toggleSoundOnClick(boolean isSoundOn);

        void saveOnClick();

        void sendOnClick();
    }

    /**
     * Receives every tap handled in onClicks; it is read at tap time, so it must be set before any
     * control is tapped.
     */
    private CreatorShareListener creatorShareListener;

    public void setCreatorShareListener(CreatorShareListener creatorShareListener) {
        this.creatorShareListener = creatorShareListener;
    }

    //endregion
}
