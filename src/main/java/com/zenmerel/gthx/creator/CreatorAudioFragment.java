/*
 * Records microphone audio to an .m4a file in the external cache, draws a live wave scaled by the
 * input level while recording, then loops the finished recording through a MediaPlayer. A single
 * record button drives the flow. The first click checks the permission and starts recording. A
 * second click, or the button's own done callback, stops recording, hides the bottom bar, marks
 * the button done and notifies the listener. The recorder, player, handler and wave runnable are
 * shared fields: the runnable reads the recorder, so it is posted after the recorder starts and
 * removed on stop and on destroy.
 */
package com.zenmerel.gthx.creator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CreatorItem;
import com.zenmerel.gthx.views.RendererFactory;
import com.zenmerel.gthx.views.WaveformView;

import java.io.File;
import java.util.UUID;

public class CreatorAudioFragment extends CreatorBaseFragment {

    /**
     * Request code passed along with the RECORD_AUDIO permission request in startRecording.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 3000;

    private CreatorAudioListener creatorAudioListener;

    private FrameLayout containerLayout;
    private ImageView backgroundImageView;
    private ImageView bubbleImageView;
    private ImageView bubbleArrowImageView;
    private LinearLayout recordingLayout;
    private WaveformView waveformView;
    private FrameLayout bottomFrameLayout;
    private View backgroundColorView;
    private CreatorRecordButtonView creatorRecordButtonView;

    /**
     * Indexes both CreatorItem.AUDIO_BACKGROUND and CreatorItem.AUDIO_BUBBLE_BACKGROUND, so the
     * bubble array must be at least as long as the background array; the click handler keeps the
     * index between 0 and AUDIO_BACKGROUND.length - 1.
     */
    private int currentBackgroundColorIndex;
    /**
     * Gets a fresh random name on each successful startRecording, stays null until then, and is
     * deleted in onDestroy.
     */
    private File audioFile;

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private Runnable runnable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base fragment does not supply a view, so the layout is inflated here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
            view = inflater.inflate(R.layout.creator_audio_fragment, container, false);

        containerLayout = view.findViewById(R.id.containerLayout);
        backgroundImageView = view.findViewById(R.id.backgroundImageView);
        bubbleImageView = view.findViewById(R.id.bubbleImageView);
        bubbleArrowImageView = view.findViewById(R.id.bubbleArrowImageView);
        recordingLayout = view.findViewById(R.id.recordingLayout);
        waveformView = view.findViewById(R.id.waveformView);
        bottomFrameLayout = view.findViewById(R.id.bottomFrameLayout);
        backgroundColorView = view.findViewById(R.id.backgroundColorView);
        creatorRecordButtonView = view.findViewById(R.id.creatorRecordButtonView);

        // Stays hidden until the delayed start in startRecording succeeds.
        recordingLayout.setVisibility(View.GONE);

        final RendererFactory rendererFactory = new RendererFactory();
        waveformView.setRenderer(
                rendererFactory.createSimpleWaveformRenderer(ContextCompat.getColor(getActivity(), R.color.colorOrange), 0));

        currentBackgroundColorIndex = 0;

        // A single player is made per view; stopRecording loads the finished recording into it.
        mediaPlayer = new MediaPlayer();

        updateBackground(currentBackgroundColorIndex);

        handler = new Handler();
        // Draws a sine wave scaled by the current microphone amplitude
        runnable = new Runnable() {
            @Override
            public void run() {
                // getMaxAmplitude gives the peak since the previous call, so each 50 ms tick shows
                // that window's peak; it is clamped to 30000 and mapped onto 0..128, e.g. 15000
                // becomes 15000 / 30000 * 128 = 64.
                int maxAmplitude = mediaRecorder.getMaxAmplitude();
                int amplitude = maxAmplitude > 30000 ? 30000 : maxAmplitude;
                amplitude = (int) (amplitude / 30000.0d * 128.0);
                byte[] waveform = new byte[256];
                for (int i = 0; i < waveform.length; i++) {
                    // The sine has a period of 100 samples, so the 256 samples show about 2.5
                    // cycles, offset so values run from 0 to 2 × amplitude before the byte cast;
                    // at amplitude 64 and i = 25 the value is 64 × 1 + 64 = 128.
                    waveform[i] = (byte) (amplitude * Math.sin(2 * Math.PI / 100 * i) + amplitude);
                }

                waveformView.setWaveform(waveform);
                // Reschedules itself every 50 ms until removeCallbacks is called in stopRecording
                // or onDestroy.
                handler.postDelayed(runnable, 50);
            }
        };

        creatorRecordButtonView.showMicrophoneView(true);
        creatorRecordButtonView.setCreatorCameraListener(new CreatorRecordButtonView.CreatorCameraListener() {
            @Override
            public void onClick() {
                // The button's states choose the action: if it is neither recording nor done,
                // recording starts; if it is recording and not done, recording stops; once it is
                // done, clicks do nothing.
                if (!creatorRecordButtonView.getArcRingView().isRecording() &&
                        !creatorRecordButtonView.getArcRingView().isDoneRecording())
                    startRecording();

                else if (creatorRecordButtonView.getArcRingView().isRecording() &&
                        !creatorRecordButtonView.getArcRingView().isDoneRecording()) {

                    recordingLayout.setVisibility(View.GONE);

                    creatorRecordButtonView.getArcRingView().stopTimer();
                    stopRecording();
                    setBottomFrameLayoutVisibility(View.GONE);
                    // Setting done makes any later click fall through both branches.
                    creatorRecordButtonView.getArcRingView().setIsDoneRecording(true);

                    if (creatorAudioListener != null)
                        creatorAudioListener.nextButtonOnClick();
                }
            }

            @Override
            public void onDoneRecording() {
                recordingLayout.setVisibility(View.GONE);

                stopRecording();
                setBottomFrameLayoutVisibility(View.GONE);
                creatorRecordButtonView.getArcRingView().setIsDoneRecording(true);

                if (creatorAudioListener != null)
                    creatorAudioListener.nextButtonOnClick();
            }
        });

        setOnClicks();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any exception is ignored, so resuming with no recording loaded, or after reset
            // released the player, leaves the fragment running.
            mediaPlayer.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            mediaPlayer.pause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Each teardown step has its own try, so a failure in one step does not skip the others;
        // for example, mediaRecorder and audioFile are null if nothing was recorded.
        creatorRecordButtonView.stopTimer();
        try {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        } catch (Exception e) {
        }

        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception e) {
        }

        try {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch(Exception e){}

        try {
            // Removes the recording, so a File obtained from getAudioFile no longer exists after
            // destroy.
            audioFile.delete();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    private void setOnClicks() {
        backgroundColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles and wraps: with four backgrounds the index goes 0, 1, 2, 3, then back to
                // 0.
                if (currentBackgroundColorIndex < CreatorItem.AUDIO_BACKGROUND.length - 1)
                    currentBackgroundColorIndex++;
                else
                    currentBackgroundColorIndex = 0;

                updateBackground(currentBackgroundColorIndex);
            }
        });
    }

    private void updateBackground(int currentBackgroundColorIndex) {
        // The parameter shadows the field, so it is stored first to keep the field matching what
        // is displayed.
        this.currentBackgroundColorIndex = currentBackgroundColorIndex;

        int backgroundResouce = CreatorItem.AUDIO_BACKGROUND[currentBackgroundColorIndex];
        backgroundImageView.setImageResource(backgroundResouce);

        // The bubble and its arrow get the same tint, so they read as one shape.
        bubbleImageView.setImageTintList(
                ContextCompat.getColorStateList(
                        getActivity(),
                        CreatorItem.AUDIO_BUBBLE_BACKGROUND[currentBackgroundColorIndex]));
        bubbleArrowImageView.setImageTintList(
                ContextCompat.getColorStateList(
                        getActivity(),
                        CreatorItem.AUDIO_BUBBLE_BACKGROUND[currentBackgroundColorIndex]));
    }

    public void setBottomFrameLayoutVisibility(int visibility) {
        bottomFrameLayout.setVisibility(visibility);
    }

    public interface CreatorAudioListener {
        void nextButtonOnClick();
    }

    public void setCreatorAudioListener(CreatorAudioListener creatorAudioListener) {
        this.creatorAudioListener = creatorAudioListener;
    }

    private void startRecording() {
        // Without the permission, the request is made and the method returns without recording;
        // because the button state is unchanged, a later click after the grant starts recording.
        boolean permissionsGranted = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            permissionsGranted = true;
        else {
            // The toast only appears when the system asks for a rationale, which happens after an
            // earlier denial.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
                Toast.makeText(getActivity(), "No Permission to use the Audio Recording services", Toast.LENGTH_SHORT).show();

            requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO
            }, REQUEST_AUDIO_PERMISSION);
        }

        if (!permissionsGranted)
            return;

        // The random UUID name keeps each recording separate inside the app's external cache
        // directory.
        audioFile = new File(getActivity().getExternalCacheDir() + "/" + UUID.randomUUID().toString() + ".m4a");
        // A recorder left from an earlier start is released before it is replaced.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
        // Each configuration step is wrapped so that a failure is silent; a recorder that failed
        // to prepare then throws from start inside the delayed block.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (Exception e) {
        }
        try {
            // AAC at 44.1 kHz and 96 kbit/s in an MPEG-4 container, matching the .m4a extension.
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } catch (Exception e) {
        }
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
        }

        // Start is delayed 50 ms through the view's queue; if start throws, the wave loop, the
        // visible recording layout and the arc timer are all skipped.
        recordingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaRecorder.start();
                    handler.post(runnable);

                    recordingLayout.setVisibility(View.VISIBLE);
                    creatorRecordButtonView.getArcRingView().startTimer();
                } catch (Exception e) {
                }
            }
        }, 50);
    }

    private void stopRecording() {
        creatorRecordButtonView.stopTimer();

        try {
            // stop finalizes the file and reset returns the recorder to idle; the object itself is
            // kept until the next start or onDestroy releases it.
            mediaRecorder.stop();
            mediaRecorder.reset();
        } catch (Exception e) {
        }

        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
        }

        try {
            // Loads the file just written and plays it on a loop; a failure anywhere leaves the
            // player silent with no error shown.
            mediaPlayer.setDataSource(getActivity(), Uri.parse(audioFile.getAbsolutePath()));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
        }
    }

    /**
     * Playback keeps running; only the volume of both channels switches between full (1) and muted
     * (0).
     */
    public void toggleSound(boolean soundOn) {
        if (soundOn)
            mediaPlayer.setVolume(1, 1);
        else
            mediaPlayer.setVolume(0, 0);
    }

    /**
     * Releases the player without creating a new one, so the field still refers to the released
     * instance afterwards.
     */
    public void reset() {
        mediaPlayer.stop();
        mediaPlayer.release();
        creatorRecordButtonView.reset();
    }

    /**
     * Duration in milliseconds, or 0 when the player throws, for example before any recording or
     * after release.
     */
    public int getAudioDuration() {
        try {
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null until a recording has started.
     */
    public File getAudioFile() {
        return audioFile;
    }

    public FrameLayout getContainerLayout() {
        return containerLayout;
    }
}
