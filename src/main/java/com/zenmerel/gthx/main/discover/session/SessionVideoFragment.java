/*
 * Shows one session of a course passed in the fragment arguments and plays its video in an
 * ExoPlayer driven by a custom control bar. onCreateView reads the course and session index, fills
 * the texts and images, builds a fresh player and timer, and wires the controls. It then starts a
 * self-rescheduling timer task that posts the player position to the control bar every 250 ms on
 * the UI thread. Tapping the primary image loads and shows the video, and the close icons hide it
 * or finish the activity. onPause pauses playback, while onDestroy stops and releases the player
 * and cancels the timer under the fragment's own lock.
 */
package com.zenmerel.gthx.main.discover.session;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.views.PlayerControlsView;

import java.util.Timer;
import java.util.TimerTask;

public class SessionVideoFragment extends Fragment {

    /**
     * Argument keys: PARAM_COURSE must hold a serializable CourseItem and PARAM_SESSION_INDEX an
     * index into its sessions.items list, and onCreateView reads both before anything else.
     */
    public static final String PARAM_COURSE = "PARAM_COURSE";
    public static final String PARAM_SESSION_INDEX = "PARAM_SESSION_INDEX";

    private ImageView closeImageView;
    private NetworkImageView backgroundNetworkImageView;
    private TextView courseTitleTextView;
    private TextView courseSessionTextView;
    private TextView courseSessionTitleTextView;
    private NetworkImageView primaryNetworkImageView;
    private TextView descriptionTextView;
    private FrameLayout videoFrameLayout;
    private PlayerView exoPlayerView;
    private ImageView closeVideoImageView;
    private PlayerControlsView playerControlsView;

    /**
     * Created in onCreateView and released in onDestroy or when the view is made again, and read
     * by the timer's UI runnable.
     */
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Non-null while progress updates should run; setPeriodicTimeObserver stops rescheduling once
     * this is null.
     */
    private Timer progressTimer;

    private CourseItem courseItem;
    private ModularFeedItem courseSession;
    private int sessionIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null unless a layout id was given to its constructor, so the
        // session layout is normally inflated here.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v == null) {
            v = inflater.inflate(R.layout.session_video_fragment, container, false);

        }

        closeImageView = v.findViewById(R.id.closeImageView);
        backgroundNetworkImageView = v.findViewById(R.id.backgroundNetworkImageView);
        courseTitleTextView = v.findViewById(R.id.courseTitleTextView);
        courseSessionTextView = v.findViewById(R.id.courseSessionTextView);
        courseSessionTitleTextView = v.findViewById(R.id.courseSessionTitleTextView);
        primaryNetworkImageView = v.findViewById(R.id.primaryNetworkImageView);
        descriptionTextView = v.findViewById(R.id.descriptionTextView);
        videoFrameLayout = v.findViewById(R.id.videoFrameLayout);
        exoPlayerView = v.findViewById(R.id.exoPlayerView);
        closeVideoImageView = v.findViewById(R.id.closeVideoImageView);
        playerControlsView = v.findViewById(R.id.playerControlsView);

        courseItem = (CourseItem) this.getArguments().getSerializable(PARAM_COURSE);
        sessionIndex = this.getArguments().getInt(PARAM_SESSION_INDEX);
        // The session is looked up by the argument index, so an index outside the list throws
        // IndexOutOfBoundsException.
        courseSession = courseItem.sessions.items.get(sessionIndex);

        // The background URL is built by putting a fixed base in front of the session's
        // backgroundImageUrl, whereas the primary image below uses its URL as given.
        backgroundNetworkImageView.setImageUrl("https://media.example/" + courseSession.backgroundImageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());

        courseTitleTextView.setText(courseItem.courseName);

        // The index is zero-based, so index 0 shows as SESSION 1 and index 2 as SESSION 3.
        courseSessionTextView.setText("SESSION " + (sessionIndex + 1));

        courseSessionTitleTextView.setText(courseSession.title);

        primaryNetworkImageView.setImageUrl(courseSession.imageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());

        descriptionTextView.setText(courseSession.description);

        // A view made again for this fragment (pager or back stack) first lets go of the last
        // view's player and timer.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
            synchronized (this) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
        // playWhenReady is true from here on, so media loaded later by openVideo starts as soon as
        // it is prepared unless pauseVideo has run since.
        simpleExoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        simpleExoPlayer.setPlayWhenReady(true);
        exoPlayerView.setPlayer(simpleExoPlayer);
        // The built-in controller is off; PlayerControlsView drives the player through the
        // listener below.
        exoPlayerView.setUseController(false);

        progressTimer = new Timer();

        playerControlsView.setPlayerControlsViewListener(new PlayerControlsView.PlayerControlsViewListener() {
            @Override
            public void seekBackwardOnClick() {
                // Jumps back 15000 ms, which is 15 seconds: at 40000 ms the target is 25000 ms.
                simpleExoPlayer.seekTo(simpleExoPlayer.getCurrentPosition() - 15000);
            }

            @Override
            public void seekForwardOnClick() {
                simpleExoPlayer.seekTo(simpleExoPlayer.getCurrentPosition() + 15000);
            }

            @Override
            public void playButtonOnClick() {
                // Toggles on the player's actual playing state and then sets the button to show
                // the new state.
                if (simpleExoPlayer.isPlaying()) {
                    pauseVideo();
                    playerControlsView.setPlayImageButton(false);
                } else {
                    playVideo();
                    playerControlsView.setPlayImageButton(true);
                }
            }

            @Override
            public void onProgressChange(int progress) {
                // progress is treated as a position in milliseconds, the same unit setPosition
                // receives from the timer task.
                simpleExoPlayer.seekTo(progress);
            }
        });

        // Starts the first 250 ms tick; the timer must already exist, or nothing is scheduled.
        setPeriodicTimeObserver();
        setOnClicks();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only stops playback from advancing; the player and timer stay alive until onDestroy.
        pauseVideo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from this cleanup is caught and ignored, so onDestroy always returns
        // normally.
        try {
            // stop(true) also drops the loaded media before the player is released.
            simpleExoPlayer.stop(true);
            simpleExoPlayer.release();

            // Under the lock that setPeriodicTimeObserver holds, so no tick schedules on the
            // cancelled timer.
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
            public void onClick(View view) {
                // Closes the whole hosting activity, not just the video overlay.
                getActivity().finish();
            }
        });

        primaryNetworkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideo();
            }
        });

        closeVideoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeVideo();
            }
        });
    }

    /**
     * Synchronized on the fragment, the same lock held when the timer is cancelled, so the null
     * check and the schedule happen together. Each call schedules a single run 250 ms later, and
     * that run calls back here, which gives a repeating update that ends once progressTimer is
     * null.
     */
    private synchronized void setPeriodicTimeObserver() {
        if (progressTimer == null) {
            return;
        }

        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The fragment may be detached by the time a tick runs.
                FragmentActivity activity = getActivity();
                if (progressTimer != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (simpleExoPlayer != null) {
                                // Position and duration are in milliseconds and are cut to int for
                                // the control bar.
                                int currentPosition = (int) simpleExoPlayer.getCurrentPosition();
                                playerControlsView.setPosition(currentPosition, (int) simpleExoPlayer.getDuration());
                            }
                        }
                    });

                    // Reschedule so the progress keeps updating until the timer is cleared
                    setPeriodicTimeObserver();
                }
            }
        }, 250);
    }

    private void openVideo() {
        videoFrameLayout.setVisibility(View.VISIBLE);
        // Clears any video already loaded so only this session's video plays.
        simpleExoPlayer.stop(true);

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(courseSession.videoUrl));

        simpleExoPlayer.setMediaItem(mediaItem);
        // prepare starts loading, and playback begins once the media is ready if playWhenReady is
        // still true.
        simpleExoPlayer.prepare();
    }

    private void closeVideo() {
        videoFrameLayout.setVisibility(View.GONE);
        // Stops and drops the media; a later openVideo loads it again from scratch.
        simpleExoPlayer.stop(true);
    }

    public void playVideo() {
        // Public so the host can resume or pause; both methods only change playWhenReady and leave
        // the loaded media in place.
        simpleExoPlayer.setPlayWhenReady(true);
    }

    public void pauseVideo() {
        simpleExoPlayer.setPlayWhenReady(false);
    }
}
