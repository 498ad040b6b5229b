/*
 * Inflates a layout of seek-back, play and seek-forward buttons, a seek bar and two time labels,
 * and passes user input to one listener. The owner pushes playback state in through setPosition
 * and setPlayImageButton. Taps and seek-bar releases go out through the listener, which can be
 * null, in which case they are dropped.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmerel.gthx.R;

public class PlayerControlsView extends FrameLayout {

    private ImageView seekBackImageButton;
    private ImageView playImageButton;
    private ImageView seekForwardImageButton;

    private SeekBar seekBar;

    private TextView currentTimeTextView;
    private TextView durationTextView;

    private PlayerControlsViewListener listener;

    public PlayerControlsView(Context context) {
        super(context);
        setUp();
    }

    public PlayerControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public PlayerControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }


    private void setUp() {

        // Inflating with this as the root attaches the layout as this view's child. Every
        // constructor runs setUp, so the child fields are set before any public method is called.
        View view = inflate(getContext(), R.layout.player_controls_view, this);
        seekBackImageButton = view.findViewById(R.id.seekBackImageButton);
        playImageButton = view.findViewById(R.id.playImageButton);
        seekForwardImageButton = view.findViewById(R.id.seekForwardImageButton);

        seekBar = view.findViewById(R.id.seekBar);

        currentTimeTextView = view.findViewById(R.id.currentTimeTextView);
        durationTextView = view.findViewById(R.id.durationTextView);

        setOnClicks();

        // Only the release of a drag is reported; onProgressChanged and onStartTrackingTouch do
        // nothing, so the listener gets one value per drag. Because setPosition uses the duration
        // as the bar's max, that value is in the same millisecond units.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Setting progress from code through setPosition does not reach this callback, so
                // pushing the playback position never loops back to the listener.
                if (listener != null) listener.onProgressChange(seekBar.getProgress());
            }
        });
    }

    private void setOnClicks()
    {
        seekBackImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.seekBackwardOnClick();
            }
        });

        playImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.playButtonOnClick();
            }
        });

        seekForwardImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.seekForwardOnClick();
            }
        });
    }

    public void setPlayerControlsViewListener(PlayerControlsViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Worked example: setPosition(65000, 3725000) sets the max to 3725000 and the labels to "1:05"
     * and "1:02:05".
     */
    public void setPosition(int milliseconds, int duration)
    {
        seekBar.setMax(duration);
        seekBar.setProgress(milliseconds);
        currentTimeTextView.setText("" + parseMillisecondsToHoursMinutesSeconds(milliseconds));
        durationTextView.setText("" + parseMillisecondsToHoursMinutesSeconds(duration));
    }

    public void setPlayImageButton(boolean showPause)
    {
        if (showPause) playImageButton.setImageResource(R.drawable.icon_pause);
        else playImageButton.setImageResource(R.drawable.icon_play);
    }

    /**
     * Worked example: 3725000 ms gives 3725 s, so hours 1, minutes 125 / 60 = 2, seconds 5, giving
     * "1:02:05". 59999 ms gives 59 s and "0:59", because the partial second is dropped by integer
     * division.
     */
    static public String parseMillisecondsToHoursMinutesSeconds(int milliseconds)
    {
        int totalSeconds = milliseconds / 1000;

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        String secondsString;
        if (seconds < 10) secondsString = "0" + seconds;
        else secondsString = "" + seconds;


        // Minutes are zero-padded only when an hours field comes before them; without hours, 125 s
        // prints as "2:05".
        if (hours >= 1)
        {
            if (minutes < 10) return hours + ":0" + minutes + ":" + secondsString;
            else return hours + ":" + minutes + ":" + secondsString;
        }
        else if (minutes >= 1)
        {
            return minutes + ":" + secondsString;
        }
        else
        {
            return "0:" + secondsString;
        }
    }

    /**
     * GONE removes the seek buttons from layout entirely, leaving no gap. Nothing in this class
     * makes them visible again.
     */
    public void showOnlyPlayButton()
    {
        seekForwardImageButton.setVisibility(GONE);
        seekBackImageButton.setVisibility(GONE);
    }

    public interface PlayerControlsViewListener
    {
        public void seekBackwardOnClick();
        public void playButtonOnClick();
        public void seekForwardOnClick();
        public void onProgressChange(int progress);
    }

}
