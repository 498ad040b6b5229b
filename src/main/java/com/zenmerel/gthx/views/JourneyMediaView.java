/*
 * Shows one feed item's media in this frame: an image, a video over its poster image, or audio
 * over an image with an editable transcript, all through one ExoPlayer built when the view is
 * inflated. initialize picks the branch from the item's display type, and the update methods stop
 * the player, attach a new item listener and start two self-rescheduling timers. One timer pushes
 * position to the controls every 250 ms, the other sends a progress analytics event every 5 s.
 * mediaDuration also marks whether a start event was sent, and a stop event follows when another
 * item replaces it or when onDestroy releases the player.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ModularFeedItem;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the player and both timers for its lifetime; callers feed it items through initialize and
 * end it with onDestroy.
 */
public class JourneyMediaView extends FrameLayout {
    private PlayerView exoPlayerView;
    private ImageView imageView;
    private ScrollView scrollView;
    private CustomEditText transcriptCustomEditText;
    private CustomTextView updateTranscriptTextView;
    private PlayerControlsView playerControlsView;
	private Timer progressTimer;
    private Timer analyticTimer;
	/**
	 * Holds -1 until the current item first plays; then it holds that item's length in
	 * milliseconds, taken from the player.
	 */
	private float mediaDuration;
	private SimpleExoPlayer simpleExoPlayer;
	/**
	 * Set per item by initialize; when false, video and audio items show only their still image
	 * (and the transcript for audio) and the player is not prepared.
	 */
	private boolean shouldPlay;
	/**
	 * Read by the permanent listener from setUp: true for video, so the poster disappears once the
	 * video is ready; false for audio, so its image stays visible.
	 */
	private boolean shouldHidePicture;
    private ModularFeedItem modularFeedItem;
	// The listener of the item shown, replaced with the item so that listeners do not pile up.
	private Player.EventListener mediaListener;

    /**
     * Each of the three standard view constructors runs the same setUp, so layout inflation works
     * whether the view is built in code or from XML.
     */
    public JourneyMediaView(Context context) {
        super(context);
        setUp();
    }

    public JourneyMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public JourneyMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    /**
     * Finds the child views and builds the player that all later calls reuse; the play controls
     * and the update button start hidden until an item needs them.
     */
    private void setUp() {
        inflate(getContext(), R.layout.journey_media_view, this);
        this.exoPlayerView = this.findViewById(R.id.exoPlayerView);
        this.imageView = this.findViewById(R.id.imageView);
        this.scrollView = this.findViewById(R.id.scrollView);
        this.transcriptCustomEditText = this.findViewById(R.id.transcriptCustomEditText);
        this.updateTranscriptTextView = this.findViewById(R.id.updateTranscriptTextView);
        this.playerControlsView = this.findViewById(R.id.playerControlsView);
        this.updateTranscriptTextView.setVisibility(GONE);
        this.playerControlsView.setVisibility(GONE);
        this.progressTimer = new Timer();
        this.analyticTimer = new Timer();
        this.mediaDuration = -1;
		simpleExoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
		simpleExoPlayer.setPlayWhenReady(true);
		simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
		exoPlayerView.setPlayer(simpleExoPlayer);
		exoPlayerView.setUseController(false);
		// Attached once and never removed, unlike the per-item listener, so the poster is hidden
		// at every ready state while shouldHidePicture is true.
		simpleExoPlayer.addListener(new Player.EventListener() {
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				if (playbackState != SimpleExoPlayer.STATE_READY) return;
				if (!shouldHidePicture) return;
				imageView.setVisibility(GONE);
			}
		});
		shouldHidePicture = false;
    }
    
	/**
	 * Hides the transcript, controls and update button first, so leftovers from the previous item
	 * never show. A display type other than video, image or audio gets only this clearing and the
	 * stop event.
	 */
	public void initialize(ModularFeedItem modularFeedItem, boolean shouldPlay) {
		this.shouldPlay = shouldPlay;
		
		this.scrollView.setVisibility(GONE);
        this.playerControlsView.setVisibility(GONE);
		this.updateTranscriptTextView.setVisibility(GONE);

        // A "stop" is reported only after a "start" set mediaDuration, once, for the item that
        // played. Durations are sent in seconds, so 90000 ms becomes "90.0".
        if (this.mediaDuration != -1 && this.simpleExoPlayer != null) {
			AnalyticsManager.INSTANCE.mediaEvent("stop", this.modularFeedItem.id, "0", ""+(double)(this.mediaDuration/1000), ""+(double)(this.simpleExoPlayer.getCurrentPosition()/1000));
			this.mediaDuration = -1;
        }
        // Replaced only after the stop event, so that event still carries the id of the item that
        // played.
        this.modularFeedItem = modularFeedItem;

		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context
			.INPUT_METHOD_SERVICE);
		// Closes any keyboard left open from a transcript edit on the previous item.
		inputMethodManager.hideSoftInputFromWindow(this.updateTranscriptTextView.getWindowToken(), 0);
		
        switch (modularFeedItem.displayType) {
            case "video":
                // The poster is drawn before the video starts, and the setUp listener removes it
                // once the player is ready.
                this.updateImage(modularFeedItem.videoPosterUrl);
				this.updateVideo(modularFeedItem.videoUrl);
                break;
            case "image":
                this.updateImage(modularFeedItem.imageUrl);
                break;
            case "audio":
                this.updateImage(modularFeedItem.imageUrl);
				this.updateAudio(modularFeedItem.audioUrl, modularFeedItem.transcript);
                break;
        }
    }

    public void onDestroy() {
		if (this.simpleExoPlayer != null && this.modularFeedItem != null){
			AnalyticsManager.INSTANCE.mediaEvent("stop", this.modularFeedItem.id, "0", ""+(double)(this.mediaDuration/1000), ""+(double)(this.simpleExoPlayer.getCurrentPosition()/1000));
		}
		// After this the player field is null, so later play, pause or update calls on this view
		// will throw. The player is released and the timers cancelled, with their threads.
		this.simpleExoPlayer.stop(true);
		this.simpleExoPlayer.release();
		this.simpleExoPlayer = null;
		this.progressTimer.cancel();
		this.progressTimer = null;
		this.analyticTimer.cancel();
		this.analyticTimer = null;
	}

    /**
     * Stops the player on every call, so showing an image also halts any media still playing. A
     * URL without "http" is treated as a key and prefixed with a fixed bucket base URL. A
     * NullPointerException anywhere in the body is caught and ignored, so the image is then simply
     * not loaded.
     */
    public void updateImage(String urlString) {
        try {
			this.simpleExoPlayer.stop(true);
			this.transcriptCustomEditText.setVisibility(GONE);
			this.updateTranscriptTextView.setVisibility(GONE);
            if (!urlString.contains("http")) {
                urlString = "https://s3.amazonaws.com/example-bucket/" + urlString;
            }
            this.imageView.setVisibility(VISIBLE);

            // Glide decodes ".gif" URLs as animated GIFs; every other URL is loaded as a still
            // image.
            if (urlString.contains(".gif")) {
				Glide.with(this.getContext())
					.asGif()
					.load(urlString)
					.into(this.imageView);
			} else {
                Glide.with(this.getContext())
                    .load(urlString)
                    .into(this.imageView);
            }
        } catch (NullPointerException npe) {

        }
    }

    /**
     * With shouldPlay false it returns before touching the player, so the still poster from
     * updateImage stays as the only content.
     */
    public void updateVideo(String urlString) {

        if (!this.shouldPlay) {return;}

		// Reset so that the next time playback starts, a fresh start event is sent for this video.
		this.mediaDuration = -1;

		this.exoPlayerView.setVisibility(VISIBLE);
		// Stopping with a reset clears the previous item from the player before the new media item
		// is set.
		this.simpleExoPlayer.stop(true);
		this.transcriptCustomEditText.setVisibility(GONE);
		this.updateTranscriptTextView.setVisibility(GONE);
		this.playerControlsView.setVisibility(VISIBLE);
		this.playerControlsView.showOnlyPlayButton();
		this.playerControlsView.setPlayImageButton(true);
		
		shouldHidePicture = true;

		MediaItem mediaItem = MediaItem.fromUri(Uri.parse(urlString));
		simpleExoPlayer.setMediaItem(mediaItem);
		simpleExoPlayer.prepare();
		simpleExoPlayer.setPlayWhenReady(true);
		// Replaces the repeat-all mode from setUp, so a finished video reaches the ended state
		// that the listener below handles.
		simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
		if (mediaListener != null) simpleExoPlayer.removeListener(mediaListener);
		simpleExoPlayer.addListener(mediaListener = new Player.EventListener() {
			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				if (isPlaying){
					// Only the first play per item records the duration and sends "start"; later
					// pauses and resumes fall into the button update only.
					if (mediaDuration == -1) {
						mediaDuration = simpleExoPlayer.getDuration();
						AnalyticsManager.INSTANCE.mediaEvent("start", modularFeedItem.id, "0", ""+(double)(mediaDuration/1000), ""+(double)(simpleExoPlayer.getCurrentPosition()/1000));
					}
					playerControlsView.setPlayImageButton(true);
				} else {
					playerControlsView.setPlayImageButton(false);
				}
			}
			
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// Rewinding to 0 and pausing at the end lets the next press of the play button
				// replay from the start.
				if (playbackState == SimpleExoPlayer.STATE_ENDED){
					simpleExoPlayer.seekTo(0);
					simpleExoPlayer.setPlayWhenReady(false);
				}
			}
		});

        this.playerControlsView.setPlayerControlsViewListener(new PlayerControlsView.PlayerControlsViewListener() {
            @Override
            public void playButtonOnClick() {
                // The button toggles on the player's current state and goes through pauseVideo and
                // playVideo, so each press also sends a pause or resume analytics event.
                if (simpleExoPlayer.isPlaying()) {
                    pauseVideo();
                } else {
					playVideo();
                }
            }

            @Override
            public void seekForwardOnClick() {
            }

            @Override
            public void seekBackwardOnClick() {

            }

            @Override
            public void onProgressChange(int progress) {
				// progress is taken as milliseconds, the same unit the 250 ms timer passes to
				// setPosition.
				simpleExoPlayer.seekTo(progress);
            }
        });

        this.setPeriodicTimeObserver();
        this.setAnalyticTimer();
    }

    /**
     * The transcript is filled and shown read-only even when shouldPlay is false; only the player
     * setup below depends on it.
     */
    public void updateAudio(String urlString, String transcript) {
        this.scrollView.setVisibility(VISIBLE);
        this.scrollView.setBackgroundColor(Color.TRANSPARENT);
        this.transcriptCustomEditText.setVisibility(VISIBLE);
		this.updateTranscriptTextView.setVisibility(GONE);
        this.transcriptCustomEditText.setText(transcript);
		this.transcriptCustomEditText.setEnabled(false);

        if (!this.shouldPlay) {return;}

		this.mediaDuration = -1;

		// The player view is hidden for audio, so the image from updateImage stays as the visual.
		this.exoPlayerView.setVisibility(GONE);
		this.simpleExoPlayer.stop(true);
        this.playerControlsView.setVisibility(VISIBLE);
        this.playerControlsView.showOnlyPlayButton();
        this.playerControlsView.setPlayImageButton(true);
		
		shouldHidePicture = false;

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(urlString));
		simpleExoPlayer.setMediaItem(mediaItem);
		simpleExoPlayer.prepare();
		simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
		if (mediaListener != null) simpleExoPlayer.removeListener(mediaListener);
		simpleExoPlayer.addListener(mediaListener = new Player.EventListener() {
			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				if (isPlaying){
					if (mediaDuration == -1) {
						mediaDuration = simpleExoPlayer.getDuration();
						AnalyticsManager.INSTANCE.mediaEvent("start", modularFeedItem.id, "0", ""+(double)(mediaDuration/1000), ""+(double)(simpleExoPlayer.getCurrentPosition()/1000));
					}
					playerControlsView.setPlayImageButton(true);
				} else {
					playerControlsView.setPlayImageButton(false);
				}
			}
			
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				if (playbackState == SimpleExoPlayer.STATE_ENDED){
					simpleExoPlayer.seekTo(0);
					simpleExoPlayer.setPlayWhenReady(false);
				}
			}
		});
		
        this.playerControlsView.setPlayerControlsViewListener(new PlayerControlsView.PlayerControlsViewListener() {
            @Override
            public void playButtonOnClick() {
                if (simpleExoPlayer.isPlaying()) {
                    pauseVideo();
                } else {
					playVideo();
                }
            }

            @Override
            public void seekForwardOnClick() {
            }

            @Override
            public void seekBackwardOnClick() {

            }

            @Override
            public void onProgressChange(int progress){
				simpleExoPlayer.seekTo(progress);
            }
        });

        // Sends the edited text through ContentManager; only on success is the text copied to the
        // item and the read-only layout restored. On failure nothing changes, so the view stays in
        // edit mode.
        this.updateTranscriptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				ContentManager.INSTANCE.updateClick(modularFeedItem.id, null, transcriptCustomEditText.getText().toString(), null, new ApiManager.ApiListener() {
						@Override
						public void success(JSONObject responseJSONObject, JSONArray responseJSONArray) {
							modularFeedItem.transcript = transcriptCustomEditText.getText().toString();
							playerControlsView.setVisibility(VISIBLE);
							scrollView.setBackgroundColor(Color.TRANSPARENT);
							transcriptCustomEditText.setEnabled(false);
							updateTranscriptTextView.setVisibility(GONE);
						}

						@Override
						public void failed(ApiError apiError, VolleyError volleyError) {
						}
					});
            }
        });
		
        this.setPeriodicTimeObserver();
        this.setAnalyticTimer();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Positions are long milliseconds divided as integers, so 90500 ms is sent as "90.0", while
     * the duration is a float and keeps its fraction.
     */
    public void playVideo(){
		this.simpleExoPlayer.setPlayWhenReady(true);
		AnalyticsManager.INSTANCE.mediaEvent("resume", this.modularFeedItem.id, "0", ""+(double)(this.mediaDuration/1000), ""+(double)(this.simpleExoPlayer.getCurrentPosition()/1000));
	}
	
    public void pauseVideo() {
        this.simpleExoPlayer.setPlayWhenReady(false);
		AnalyticsManager.INSTANCE.mediaEvent("pause", this.modularFeedItem.id, "0", ""+(double)(this.mediaDuration/1000), ""+(double)(this.simpleExoPlayer.getCurrentPosition()/1000));
    }

    /**
     * Each run schedules the next one-shot task, giving a repeat about every 250 ms; the UI update
     * is posted to the view's thread because TimerTask runs on the timer's own thread.
     */
    private void setPeriodicTimeObserver() {
        if (this.progressTimer == null) { return; }
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progressTimer == null){ return; } // Stop rescheduling once the timer is cleared.
                post(new Runnable() {
                    @Override
                    public void run() {
						// Guards against ticks that were already posted when onDestroy cleared the
						// player.
						if (simpleExoPlayer != null) {
							int currentTime = (int) simpleExoPlayer.getCurrentPosition();
							int duration = (int) simpleExoPlayer.getDuration();
							JourneyMediaView.this.playerControlsView.setPosition(currentTime, duration);
						}
                    }
                });
                setPeriodicTimeObserver();
            }
        }, 250);
    }
	
	
    /**
     * Same self-rescheduling pattern as the progress timer, but every 5000 ms, sending a
     * "progress" event with the current position.
     */
    private void setAnalyticTimer() {
        if (this.analyticTimer == null) { return; }
        this.analyticTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (analyticTimer == null){ return; } // Stop rescheduling once the timer is cleared.
                post(new Runnable() {
                    @Override
                    public void run() {
						if (simpleExoPlayer != null) {
							AnalyticsManager.INSTANCE.mediaEvent("progress", modularFeedItem.id, "0", ""+(double)(mediaDuration/1000), ""+(double)(simpleExoPlayer.getCurrentPosition()/1000));
						}
                    }
                });
                setAnalyticTimer();
            }
        }, 5000);
    }
	
	/**
	 * Pauses playback, hides the controls and tints the transcript area semi-transparent white
	 * while the text is editable. The update button shown here is the one wired in updateAudio, so
	 * this is meant for audio items.
	 */
	public void editTranscript(){
		this.pauseVideo();
		this.playerControlsView.setVisibility(GONE);
		this.scrollView.setBackgroundColor(Color.parseColor("#70FFFFFF"));
		this.transcriptCustomEditText.setEnabled(true);
		this.updateTranscriptTextView.setVisibility(VISIBLE);
	}
}
