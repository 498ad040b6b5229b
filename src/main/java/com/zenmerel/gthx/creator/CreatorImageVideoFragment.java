// Photo and video mode of the creator, with the framework camera (android.hardware.Camera on a SurfaceView)
// and MediaRecorder.
package com.zenmerel.gthx.creator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.views.CustomEditText;
import com.zenmerel.gthx.views.CustomTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Photo mode (showRecordView(false)) takes a picture with the back camera; video mode
 * (showRecordView(true)) records a clip and loops it. A gallery picture or video, or an image given
 * by PARAM_IMAGE_PATH, takes the place of the capture. The preview surface sits under
 * containerLayout, which holds the picture and the overlays and is transparent elsewhere, so the
 * activity can render it onto the clip.
 */
public class CreatorImageVideoFragment extends CreatorBaseFragment implements SurfaceHolder.Callback {

    /**
     * Argument key for an image file to send as is: it becomes the background and the share stage
     * opens at once.
     */
    public static String PARAM_IMAGE_PATH = "PARAM_IMAGE_PATH";

    private SurfaceView previewSurfaceView;
    private FrameLayout containerLayout;
    private ImageView backgroundImageView;
    private LinearLayout bottomLinearLayout;
    private Button albumButton;
    private CreatorRecordButtonView creatorRecordButtonView;

    /**
     * Set by the activity through setCreatorImageVideoListener before the view is built; every use
     * below calls it without a null check, so it must be set first.
     */
    private CreatorImageVideoListener creatorImageVideoListener;

    // These outlive the view, which the activity detaches and attaches again often.
    private boolean isVideo;
    /**
     * True once a picture (camera, gallery or PARAM_IMAGE_PATH) is the background; startCamera
     * refuses to open the camera while it is set, until reset clears it.
     */
    private boolean pictureTaken;
    /**
     * Guards against asking again each time the view is rebuilt.
     */
    private boolean cameraPermissionRequested;
    /**
     * The clip file in the cache: set when recording starts or a gallery video is copied, null
     * after reset. Non-null with no recorder makes surfaceCreated play it and keeps startCamera
     * from reopening the camera.
     */
    private File cameraFile;
    /**
     * Clip length in milliseconds; 0 until a clip is finished and after reset, at least 1 once one
     * is.
     */
    private long videoLength;

    /**
     * True only between surfaceCreated and surfaceDestroyed; preview and playback start only then,
     * otherwise surfaceCreated starts them later.
     */
    private boolean surfaceReady;
    private Camera camera;
    /**
     * Sensor orientation in degrees, used three ways: display orientation of the preview, rotation
     * of taken pictures and the recorder's orientation hint.
     */
    private int cameraOrientation;
    private MediaRecorder mediaRecorder;
    /**
     * elapsedRealtime at the start of recording, used when the file's duration cannot be read.
     */
    private long recordStartTime;
    private MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.creator_image_video_fragment, container, false);

        previewSurfaceView = view.findViewById(R.id.previewSurfaceView);
        containerLayout = view.findViewById(R.id.containerLayout);
        backgroundImageView = view.findViewById(R.id.backgroundImageView);
        bottomLinearLayout = view.findViewById(R.id.bottomLinearLayout);
        albumButton = view.findViewById(R.id.albumButton);
        creatorRecordButtonView = view.findViewById(R.id.creatorRecordButtonView);

        // A rebuilt view has a new surface, so readiness waits for its own surfaceCreated.
        surfaceReady = false;
        previewSurfaceView.getHolder().addCallback(this);

        creatorRecordButtonView.showMicrophoneView(false);
        // Applies the mode stored by showRecordView, which may have come before this view existed.
        showRecordView(isVideo);
        // The ring reports a tap as onClick and the end of the time limit as onDoneRecording.
        creatorRecordButtonView.setCreatorCameraListener(new CreatorRecordButtonView.CreatorCameraListener() {
            @Override
            public void onClick() {
                recordButtonOnClick();
            }

            @Override
            public void onDoneRecording() {
                stopRecording();
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorImageVideoListener.albumButtonPressed();
            }
        });

        // Must be set before any text is added: the base TextWatcher calls it without a check.
        setCreatorBaseListener(new CreatorBaseListener() {
            @Override
            public void onDragging(View v, int x, int y) {
                creatorImageVideoListener.onDragging(v, x, y);
            }

            @Override
            public void onDragStop(View v, int x, int y) {
                creatorImageVideoListener.onDragStop(v, x, y);
            }

            @Override
            public void nextButtonEnable(boolean enable) {
            }

            @Override
            public void shouldShowTextEditView(CustomTextView customTextView) {
                creatorImageVideoListener.shouldShowTextEditView(customTextView);
            }
        });

        // An image path wins over the camera and skips the permission check; a path to a missing
        // file falls through to the camera branches.
        String imagePath = getArguments() != null ? getArguments().getString(PARAM_IMAGE_PATH) : null;
        if (imagePath != null && new File(imagePath).exists()) {
            try {
                // With a null uri no stream is opened, so the IOException cannot come from this
                // call.
                addBackgroundImageFromCamera(null, BitmapFactory.decodeFile(imagePath));
            } catch (IOException e) {
            }
            showShare();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once per fragment: the activity re-attaches this fragment on every resume, so
            // asking each time would loop after a denial.
            if (!cameraPermissionRequested) {
                cameraPermissionRequested = true;
                creatorImageVideoListener.requestPermissionCamera();
            }
        } else {
            // The tooltip shows only when the camera permission is already granted.
            creatorImageVideoListener.showToolTip();
        }

        // Called on every rebuild of the view, after the start state has been chosen.
        creatorImageVideoListener.onCreate();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCamera returns at once if the camera is open, a capture exists or the permission is
        // missing.
        startCamera();
    }

    @Override
    public void onPause() {
        // Order matters: stopRecording frees the recorder, releases the camera and may start
        // playback of the clip, which pauseVideo then pauses; the final releaseCamera covers the
        // photo-mode preview.
        stopRecording();
        pauseVideo();
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each release does nothing when already released, so running after onPause or
        // surfaceDestroyed is harmless.
        releaseRecorder();
        releasePlayer();
        releaseCamera();
        super.onDestroyView();
    }

    // Surface callbacks: the camera preview and the playback share the one surface.

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Chooses what the new surface shows: a finished clip (file set, no recorder) plays; an
        // open camera gets its preview; otherwise startCamera tries to open one, which its guards
        // may refuse.
        surfaceReady = true;
        if (cameraFile != null && mediaRecorder == null) {
            startPlayback();
        } else if (camera != null) {
            startPreview();
        } else {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceReady is cleared first, so stopRecording does not start playback on the surface
        // being destroyed.
        surfaceReady = false;
        stopRecording();
        releasePlayer();
        releaseCamera();
    }

    // Camera

    private void startCamera() {
        // Refuses when a camera is already open, a picture or clip exists, the fragment is
        // detached or the camera permission is missing.
        if (camera != null || pictureTaken || cameraFile != null || getActivity() == null
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // An open failure (for example, the camera in use) is only logged, leaving camera null
            // so the next check returns.
            camera = Camera.open();
        } catch (Exception e) {
            System.out.println("CreatorImageVideoFragment - startCamera " + e);
        }
        if (camera == null) {
            return;
        }
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Orientation is read from camera id 0, the same id the recording profile is taken
            // from below.
            Camera.getCameraInfo(0, cameraInfo);
            cameraOrientation = cameraInfo.orientation;
            camera.setDisplayOrientation(cameraOrientation);
        } catch (Exception e) {
        }
        // Without a surface yet, surfaceCreated attaches the preview later.
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // The preview display must be set before startPreview; a failure is logged and leaves
            // the camera open without preview.
            camera.setPreviewDisplay(previewSurfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            System.out.println("CreatorImageVideoFragment - startPreview " + e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                // Errors are ignored so the field is always nulled and a later startCamera can
                // open a fresh camera.
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
            }
            camera = null;
        }
    }

    private void recordButtonOnClick() {
        // No camera can mean a denied permission, a failed open or an existing capture; the
        // permission is asked again only when it is actually missing, otherwise the tap does
        // nothing.
        if (camera == null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                creatorImageVideoListener.requestPermissionCamera();
            }
            return;
        }
        // In video mode the first tap starts and the second stops; the ring's time limit also
        // stops through onDoneRecording.
        if (!isVideo) {
            takePicture();
        } else if (mediaRecorder == null) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void takePicture() {
        try {
            // Only the JPEG callback is given; the shutter and raw stages are skipped.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // An undecodable picture is dropped and the state stays unchanged.
                    if (bitmap == null) {
                        return;
                    }
                    // The sensor is mounted sideways; the picture is turned as the preview is.
                    if (cameraOrientation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(cameraOrientation);
                        // Example: a 4000x3000 picture with orientation 90 becomes 3000x4000.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    try {
                        // This also sets pictureTaken and releases the camera.
                        addBackgroundImageFromCamera(null, bitmap);
                    } catch (IOException e) {
                    }
                    showShare();
                }
            });
        } catch (Exception e) {
            System.out.println("CreatorImageVideoFragment - takePicture " + e);
        }
    }

    // Video

    private void startRecording() {
        // The microphone is checked at the tap; when missing, permission is requested and nothing
        // records, so the user taps again after granting it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            creatorImageVideoListener.requestPermissionMicrophone();
            return;
        }
        // The file is assigned to cameraFile only after the recorder starts, so a failed setup
        // leaves the previous state untouched.
        File file = newCacheFile();
        mediaRecorder = new MediaRecorder();
        try {
            // The camera must be unlocked for MediaRecorder to use it, and the calls follow
            // MediaRecorder's required order: camera and sources, then format and encoders (or
            // setProfile, which sets both), then output file and preview, then prepare and start.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (CamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_HIGH)) {
                mediaRecorder.setProfile(CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH));
            } else {
                // Without a profile, only format and codecs are set; size and bit rate stay at the
                // device defaults.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // The hint only records the rotation in the file's metadata for players; the frames
            // themselves are not turned.
            mediaRecorder.setOrientationHint(cameraOrientation);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setPreviewDisplay(previewSurfaceView.getHolder().getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            System.out.println("CreatorImageVideoFragment - startRecording " + e);
            // Setup failure releases the recorder and returns before cameraFile is set.
            releaseRecorder();
            return;
        }
        cameraFile = file;
        recordStartTime = SystemClock.elapsedRealtime();
        // When the ring's timer runs out it calls onDoneRecording, which stops the recording.
        creatorRecordButtonView.getArcRingView().startTimer();
        // The activity enters the share stage with its toolbar hidden until the clip is ready.
        creatorImageVideoListener.nextButtonOnClick();
    }

    private void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        // Reached from a second tap, the ring's limit, onPause and surfaceDestroyed; the null
        // check makes every call after the first return at once.
        creatorRecordButtonView.stopTimer();
        creatorRecordButtonView.getArcRingView().setIsDoneRecording(true);
        try {
            // stop() throws when no data was captured, such as a stop right after start; the error
            // is ignored and the length falls back below.
            mediaRecorder.stop();
        } catch (Exception e) {
        }
        releaseRecorder();
        // With cameraFile set, startCamera will not reopen the camera until reset.
        releaseCamera();

        videoLength = readVideoLength(cameraFile);
        if (videoLength <= 0) {
            // Example: unreadable metadata after 2.5 s of recording gives 2500; a stop in the same
            // millisecond gives 1, never 0.
            videoLength = Math.max(1, SystemClock.elapsedRealtime() - recordStartTime);
        }
        if (surfaceReady) {
            // Without a surface, surfaceCreated starts playback once one exists.
            startPlayback();
        }
        showShare();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                // The field is nulled even when reset or release throws, so later checks see no
                // recorder.
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception e) {
            }
            mediaRecorder = null;
        }
    }

    private void startPlayback() {
        // Dropping any earlier player first keeps repeated calls, such as surfaceCreated after a
        // pause, from stacking players.
        releasePlayer();
        try {
            mediaPlayer = new MediaPlayer();
            // The display and source are set before prepare; the clip loops until released or
            // paused.
            mediaPlayer.setDisplay(previewSurfaceView.getHolder());
            mediaPlayer.setDataSource(cameraFile.getAbsolutePath());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            System.out.println("CreatorImageVideoFragment - startPlayback " + e);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
        }
    }

    /**
     * Clip length in milliseconds from the file's metadata, or 0 when it cannot be read.
     */
    private long readVideoLength(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // The duration comes as a string of milliseconds; a null or non-numeric value throws
            // and yields 0.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Released in finally on both the success and the failure path.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A random name in the cache directory: ffmpeg's command line is split on spaces, so the path
     * must have none.
     */
    private File newCacheFile() {
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used instead.
        File directory = getActivity().getExternalCacheDir();
        if (directory == null) {
            directory = getActivity().getCacheDir();
        }
        // A UUID string holds only hex digits and hyphens.
        return new File(directory, UUID.randomUUID().toString() + ".mp4");
    }

    private void showShare() {
        // The album and record controls are hidden while the share stage is shown.
        setBottomLinearLayoutVisibility(View.GONE);
        creatorImageVideoListener.showCreatorShareViewButton(true);
    }

    // Called by CreatorActivity

    public void setCreatorImageVideoListener(CreatorImageVideoListener listener) {
        this.creatorImageVideoListener = listener;
    }

    /**
     * May come before the view exists; the flag is applied when it is built.
     */
    public void showRecordView(boolean video) {
        // Stored so a rebuilt view restores the same mode.
        isVideo = video;
        if (creatorRecordButtonView != null) {
            creatorRecordButtonView.showRecordView(video);
        }
    }

    /**
     * Shows a gallery image (uri) or the camera's picture (bitmap) as the background.
     */
    public void addBackgroundImageFromCamera(Uri uri, Bitmap bitmap) throws IOException {
        if (uri != null) {
            // The stream is closed in finally whether or not decoding succeeds.
            InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        }
        backgroundImageView.setImageBitmap(bitmap);
        // Marking the picture and releasing the camera keeps onResume and surfaceCreated from
        // reopening it until reset.
        pictureTaken = true;
        releaseCamera();
    }

    /**
     * Copies a gallery video into the cache, so ffmpeg gets a plain file path, then loops it and
     * opens the share stage.
     */
    public void setVideoFromCamera(Uri contentUri) {
        File file = newCacheFile();
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(contentUri);
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Copied in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            System.out.println("CreatorImageVideoFragment - setVideoFromCamera " + e);
            // A failed copy leaves the camera and the previous capture as they were.
            return;
        }
        // The camera is released only after the copy succeeded.
        releaseCamera();
        cameraFile = file;
        // Never 0: the activity divides by it for the export progress.
        videoLength = Math.max(1, readVideoLength(file));
        if (surfaceReady) {
            startPlayback();
        }
        showShare();
    }

    public void setBottomLinearLayoutVisibility(int visibility) {
        // The null check covers calls that come while no view is built.
        if (bottomLinearLayout != null) {
            bottomLinearLayout.setVisibility(visibility);
        }
    }

    /**
     * Clears the capture. The activity then attaches this fragment again, which rebuilds the view
     * and reopens the camera.
     */
    public void reset() {
        releaseRecorder();
        releasePlayer();
        // Clearing pictureTaken and cameraFile is what lets startCamera pass its guard again; the
        // camera itself is not touched here.
        pictureTaken = false;
        cameraFile = null;
        videoLength = 0;
        if (backgroundImageView != null) {
            backgroundImageView.setImageDrawable(null);
        }
        if (creatorRecordButtonView != null) {
            creatorRecordButtonView.reset();
        }
    }

    public void pauseVideo() {
        try {
            // isPlaying can throw in an invalid player state; that is caught and ignored.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
        }
    }

    public boolean isPictureTaken() {
        return pictureTaken;
    }

    /**
     * Null until a recording starts or a gallery video is copied, and again after reset.
     */
    public File getCameraFile() {
        return cameraFile;
    }

    public long getVideoLength() {
        return videoLength;
    }

    public FrameLayout getContainerLayout() {
        return containerLayout;
    }

    public void addText(CustomEditText customEditText) {
        // Each overlay helper passes containerLayout to the base class, so texts, stickers and
        // locations all land in the layer above the surface.
        addText(customEditText, containerLayout);
    }

    public void addSticker(String url) {
        addSticker(url, containerLayout);
    }

    public void addLocation(String location) {
        addLocation(location, containerLayout);
    }

    public void deleteView(View view) {
        deleteView(view, containerLayout);
    }

    public interface CreatorImageVideoListener {
        void onCreate();

        void albumButtonPressed();

        void shouldShowTextEditView(CustomTextView customTextView);

        void nextButtonOnClick();

        void onDragging(View view, int x, int y);

        void onDragStop(View view, int x, int y);

        void requestPermissionCamera();

        void requestPermissionMicrophone();

        void showToolTip();

        void showCreatorShareViewButton(boolean shouldShow);
    }
}
