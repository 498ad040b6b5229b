/*
 * Plays one audio session of a course as an HLS stream with ExoPlayer and shows its titles,
 * images, creator, narrator and a transcript that can be toggled. onCreateView reads the course
 * and index from its arguments, builds and prepares a player, wires the playback controls, and
 * starts a self-rescheduling timer that refreshes the progress bar every 250 ms. The host activity
 * drives playback from outside through playAudio and pauseAudio when pages change, and onPause
 * pauses as well. The timer thread and the UI thread share the player and the timer, so cancelling
 * the timer and rescheduling it both happen under the fragment's lock, and onDestroy releases
 * both.
 */
package com.zenmerel.gthx.main.discover.session;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.views.PlayerControlsView;

import java.util.Timer;
import java.util.TimerTask;

public class SessionAudioFragment extends Fragment {

    public static final String PARAM_COURSE = "PARAM_COURSE";
    public static final String PARAM_SESSION_INDEX = "PARAM_SESSION_INDEX";
    /**
     * When true, playback starts as soon as the player is prepared; the host sets it only for the
     * page it opened on.
     */
    public static final String PARAM_SESSION_SHOULD_START_AUDIO = "PARAM_SESSION_SHOULD_START_AUDIO";

    // Bind layout components
    private ImageView closeImageView;
    private ImageView transcriptImageView;
    private NetworkImageView backgroundNetworkImageView;
    private TextView courseTitleTextView;
    private TextView courseSessionTextView;
    private TextView courseSessionTitleTextView;
    private LinearLayout transcriptLayout;
    private TextView transcriptTextView;
    private LinearLayout nonTrasncriptLayout;
    private NetworkImageView secondaryNetworkImageView;
    private TextView creatorNameTextView;
    private TextView narratorTextView;
    private PlayerControlsView playerControlsView;

    // Local variables
    private CourseItem courseItem;
    private int sessionIndex;
    private ModularFeedItem courseSession;
    /**
     * Reset to false on every view creation, so a recreated view starts with the transcript
     * hidden.
     */
    private boolean isTranscriptOn;
    private boolean shouldStartAudio;

    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Non-null while the progress observer should keep running; set to null under the fragment's
     * lock when it is cancelled.
     */
    private Timer progressTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view == null) {
            // Inflate the layout.
            view = inflater.inflate(R.layout.session_audio_fragment, container, false);
        }

        // Bind layout components
        closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
        transcriptImageView = (ImageView) view.findViewById(R.id.transcriptImageView);
        backgroundNetworkImageView = (NetworkImageView) view.findViewById(R.id.backgroundNetworkImageView);
        courseTitleTextView = (TextView) view.findViewById(R.id.courseTitleTextView);
        courseSessionTextView = (TextView) view.findViewById(R.id.courseSessionTextView);
        courseSessionTitleTextView = (TextView) view.findViewById(R.id.courseSessionTitleTextView);
        transcriptLayout = (LinearLayout) view.findViewById(R.id.transcriptLayout);
        transcriptTextView = (TextView) view.findViewById(R.id.transcriptTextView);
        nonTrasncriptLayout = (LinearLayout) view.findViewById(R.id.nonTrasncriptLayout);
        secondaryNetworkImageView = (NetworkImageView) view.findViewById(R.id.secondaryNetworkImageView);
        creatorNameTextView = (TextView) view.findViewById(R.id.creatorNameTextView);
        narratorTextView = (TextView) view.findViewById(R.id.narratorTextView);
        playerControlsView = (PlayerControlsView) view.findViewById(R.id.playerControlsView);

        // Save the course
        courseItem = (CourseItem) getArguments().getSerializable(PARAM_COURSE);
        sessionIndex = getArguments().getInt(PARAM_SESSION_INDEX);
        shouldStartAudio = getArguments().getBoolean(PARAM_SESSION_SHOULD_START_AUDIO, false);
        // Throws if the index is outside the session list; the host only passes indexes taken from
        // that same list.
        courseSession = courseItem.sessions.items.get(sessionIndex);
        isTranscriptOn = false;

        // Initialize the user interface
        backgroundNetworkImageView.setImageUrl("https://assets.example/app-dev/" + courseSession.backgroundImageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());
        courseTitleTextView.setText(courseItem.courseName);
        // Session numbers are shown counting from 1, so index 0 reads "SESSION 1".
        courseSessionTextView.setText("SESSION " + (sessionIndex + 1));
        courseSessionTitleTextView.setText(courseSession.title);
        secondaryNetworkImageView.setImageUrl("https://assets.example/app-dev/" + courseSession.secondaryImageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());
        creatorNameTextView.setText(courseSession.creator);
        narratorTextView.setText(courseSession.narrator);
        transcriptTextView.setText(courseSession.transcript);

        // Initialize the exo player and progress timer. A view made again for this fragment (pager
        // or back stack) first lets go of the last view's player and timer.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
            synchronized (this) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
        // Without setPlayWhenReady(true), the prepared player stays paused until playAudio is
        // called.
        simpleExoPlayer = new SimpleExoPlayer.Builder(this.getContext()).build();
        if (shouldStartAudio) {
            simpleExoPlayer.setPlayWhenReady(true);
        }
        Uri uri = Uri.parse(courseSession.audioUrl);

        System.out.println("TIGER - courseSesssion.audioUrl = " + courseSession.audioUrl);

        MediaItem mediaItem = MediaItem.fromUri(uri);
        // Treats the audio URL as an HLS playlist fetched through the default HTTP data source.
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory())
                .createMediaSource(mediaItem);
        simpleExoPlayer.setMediaSource(mediaSource);
        simpleExoPlayer.prepare();

        // Create the progress timer
        progressTimer = new Timer();

        // Set the on clicks
        playerControlsView.setPlayerControlsViewListener(new PlayerControlsView.PlayerControlsViewListener() {
            @Override
            public void seekBackwardOnClick() {
                // Positions are in milliseconds, so each skip is 15 seconds: from 20000 this goes
                // back to 5000, and the forward button goes to 35000.
                simpleExoPlayer.seekTo(simpleExoPlayer.getCurrentPosition() - 15000L);
            }

            @Override
            public void seekForwardOnClick() {
                simpleExoPlayer.seekTo(simpleExoPlayer.getCurrentPosition() + 15000L);
            }

            @Override
            public void playButtonOnClick() {
                // Toggles by the player's actual state rather than by the button image.
                if (simpleExoPlayer.isPlaying()) {
                    pauseAudio();
                    playerControlsView.setPlayImageButton(false);
                } else {
                    playAudio();
                    playerControlsView.setPlayImageButton(true);
                }
            }

            @Override
            public void onProgressChange(int progress) {
                // The controls report progress in the same millisecond units that setPosition gave
                // them.
                simpleExoPlayer.seekTo(progress);
            }
        });
        // The button shows pause only on the page that starts its audio by itself.
        playerControlsView.setPlayImageButton(shouldStartAudio);

        // Observe the audio file to update the progress text and bar
        setPeriodicTimeObserver();

        // Set transcript UI
        transcriptToggle();

        // Set on clicks
        setOnClicks();

        return view;
    }

    @Override
    public void onPause() {
        // Runs whenever the fragment pauses, such as when the activity leaves the screen; the
        // player stays prepared until onDestroy.
        super.onPause();

        // Pause audio
        pauseAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear up player
        try {
            simpleExoPlayer.stop(true);
            simpleExoPlayer.release();

            // Stop time observer and set it to null so we can tell later on if it's running
            // Under the lock that setPeriodicTimeObserver holds, so no tick schedules on the
            // cancelled timer. The scheduled task checks for null and stops rescheduling itself.
            synchronized (this) {
                progressTimer.cancel();
                progressTimer.purge();
                progressTimer = null;
            }
        } catch (Exception e) {

        }
    }

    private void setOnClicks() {
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole session screen, not just this page.
                getActivity().finish();
            }
        });

        transcriptImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag keeps the state between taps; transcriptToggle only applies it to the
                // views.
                isTranscriptOn = !isTranscriptOn;
                transcriptToggle();
            }
        });
    }

    private void transcriptToggle() {
        // Transcript mode hides the info layout and the playback controls, while the audio keeps
        // playing.
        if (isTranscriptOn) {
            transcriptLayout.setVisibility(View.VISIBLE);
            nonTrasncriptLayout.setVisibility(View.GONE);
            playerControlsView.setVisibility(View.GONE);
        } else {
            transcriptLayout.setVisibility(View.GONE);
            nonTrasncriptLayout.setVisibility(View.VISIBLE);
            playerControlsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call schedules one one-shot task, and that task calls this method again, which makes a
     * chain of ticks about 250 ms apart. The lock is the fragment itself, shared with onDestroy
     * and the view-recreation path. The null check under that lock keeps a tick from scheduling
     * onto a cancelled timer, which Timer rejects with an exception.
     */
    private synchronized void setPeriodicTimeObserver() {
        if (progressTimer == null) return;

        progressTimer.schedule(new TimerTask() {
            public void run() {
                // Called every 250 ms
                // The fragment may be detached by the time a tick runs.
                FragmentActivity activity = getActivity();
                // Ends the chain once the timer is cleared or the fragment no longer has an
                // activity.
                if (progressTimer != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because it touches the controls view;
                            // positions are cut to int milliseconds.
                            if (simpleExoPlayer != null) {
                                double time = simpleExoPlayer.getCurrentPosition();
                                playerControlsView.setPosition((int)time, (int)simpleExoPlayer.getDuration());
                            }
                        }
                    });
                    // Reschedules from the timer thread; progressTimer is checked again under the
                    // lock.
                    setPeriodicTimeObserver();
                }
            }
        }, 250);
    }

    public void playAudio() {
        // Play-when-ready keeps the current position, so play and pause resume where playback left
        // off. The button follows, also when a page swipe plays or pauses the audio.
        simpleExoPlayer.setPlayWhenReady(true);
        playerControlsView.setPlayImageButton(true);
    }

    /**
     * The host calls this on each page change for every audio page, so pages that are off screen
     * stay silent.
     */
    public void pauseAudio() {
        simpleExoPlayer.setPlayWhenReady(false);
        playerControlsView.setPlayImageButton(false);
    }
}
