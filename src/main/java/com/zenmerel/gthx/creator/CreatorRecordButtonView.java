/*
 * Compound record button that inflates a video icon, a microphone icon, a record indicator and an
 * ArcRingView into this FrameLayout. It forwards the ring's tap and recording-finished callbacks
 * to a CreatorCameraListener. Every constructor ends in setUp(), so the child views exist
 * whichever inflation path built the view. Callers swap between the video and microphone icons,
 * show or hide the record indicator, and stop or reset the ring's timer. The listener must be set
 * before the ring reports anything, because the forwarding calls it without a check.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.views.ArcRingView;

public class CreatorRecordButtonView extends FrameLayout {

    private ImageView videoImageView;
    private View recordView;
    private ImageView microphoneImageView;
    private ArcRingView arcRingView;

    private CreatorCameraListener creatorCameraListener;

    public CreatorRecordButtonView(Context context) {
        super(context);
        setUp();
    }

    public CreatorRecordButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreatorRecordButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        // Passing this as the root attaches the layout's children to this FrameLayout, so the
        // lookups below search them.
        View view = inflate(getContext(), R.layout.creator_camera_button_view, this);


        videoImageView = view.findViewById(R.id.videoImageView);
        recordView = view.findViewById(R.id.recordView);
        microphoneImageView = view.findViewById(R.id.microphoneImageView);
        arcRingView = view.findViewById(R.id.arcRingView);

        // Starts showing only the video icon: the record indicator and the microphone are hidden.
        recordView.setVisibility(View.GONE);
        microphoneImageView.setVisibility(View.GONE);

        // Each ring callback is forwarded to the listener's callback of the same name.
        arcRingView.setArcRingListener(new ArcRingView.ArcRingListener() {
            @Override
            public void onClick() {
                creatorCameraListener.onClick();
            }

            @Override
            public void onDoneRecording() {
                creatorCameraListener.onDoneRecording();
            }
        });
    }

    public void showRecordView(boolean show) {
        if(show) {
            recordView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
        }
    }

    /**
     * Reports true only for VISIBLE; GONE set by showRecordView(false) reads as false.
     */
    public boolean isRecordViewVisible() {
        return recordView.getVisibility() == View.VISIBLE;
    }

    /**
     * The two icons are exclusive: whichever one is shown, the other is set to GONE.
     */
    public void showMicrophoneView(boolean show) {
        if(show) {
            videoImageView.setVisibility(View.GONE);
            microphoneImageView.setVisibility(View.VISIBLE);
        } else {
            videoImageView.setVisibility(View.VISIBLE);
            microphoneImageView.setVisibility(View.GONE);
        }
    }

    public void setCreatorCameraListener(CreatorCameraListener creatorCameraListener) {
        this.creatorCameraListener = creatorCameraListener;
    }

    /**
     * Exposes the ring so callers can drive it directly, beyond stopTimer and reset.
     */
    public ArcRingView getArcRingView() {
        return arcRingView;
    }

    public void stopTimer() {
        arcRingView.stopTimer();
    }

    /**
     * Stops the ring's timer, then sets its progress to 0, so the ring shows empty.
     */
    public void reset() {
        stopTimer();
        arcRingView.setProgress(0);
    }

    public interface CreatorCameraListener {
        void onClick();
        void onDoneRecording();
    }
}
