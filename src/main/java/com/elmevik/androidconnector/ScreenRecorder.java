/*
 * Records the device screen to an MP4 file by mirroring it into a MediaRecorder input surface
 * through a MediaProjection virtual display, and reports each outcome to an optional
 * ScreenRecordListener. Callers build it with Builder, launch createScreenCaptureIntent, pass the
 * activity result to initMediaProjection, and then call startShareScreen, which prepares the
 * recorder before it creates the virtual display and starts encoding. finishShareScreen,
 * cancelShareScreen and, while recording, the projection's onStop callback all go through
 * stopRecording, which resets the recorder and destroys the projection, so every new recording
 * needs a fresh initMediaProjection. The isRecording flag is the shared state that blocks a second
 * start and decides whether stop() is called.
 */
package com.elmevik.androidconnector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * MediaRecorder 기반의 Screen Recorder
 */
public class ScreenRecorder {

    private static final String TAG = "elmevik:ScreenRecorder";
    private static final int MINIMUM_SIZE = 50;
    private static final int MINIMUM_FRAME_RATE = 0;
    private static final int MINIMUM_ENCODING_BIT_RATE = 1000;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private int displayWidth;
    private int displayHeight;
    private int frameRate = 30;                       //Frame Rates per second
    private int encodingBitRate = 1024 * 1000;
    private String outputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/screenrecord.mp4";
    private String screenCasterName = "Screen Recorder";

    private int screenDensity;
    private Context context;
    /**
     * Held weakly so the recorder does not keep the activity alive; every callback first checks
     * through isScreenRecordListenerSet that the listener still exists.
     */
    private WeakReference<ScreenRecordListener> screenRecordListener;
    private MediaRecorder mMediaRecorder;

    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private VirtualDisplay virtualDisplay;

    /**
     * Set only after MediaRecorder.start succeeds and cleared by stopRecording; stop() is called
     * only while it is true, because stopping a recorder that never started throws.
     */
    private boolean isRecording;
    private boolean micGranted;

    private MediaProjectionCallback mediaProjectionCallback;

    /**
     * Each argument replaces its default only when it is strictly above its minimum: a width of 50
     * is not above MINIMUM_SIZE and leaves displayWidth at 0, a frame rate of 0 keeps 30, and a
     * null or blank path keeps the Downloads default. The listener is set only when the activity
     * implements ScreenRecordListener.
     */
    ScreenRecorder(Activity activity, int displayWidth, int displayHeight, String outputFilePath,
                   int frameRate, int encodingBitRate) {
        if (activity instanceof ScreenRecordListener) {
            screenRecordListener = new WeakReference<>((ScreenRecordListener) activity);
        }
        if (displayWidth > MINIMUM_SIZE) {
            this.displayWidth = displayWidth;
        }
        if (displayHeight > MINIMUM_SIZE) {
            this.displayHeight = displayHeight;
        }
        if (outputFilePath != null && outputFilePath.trim().length() > 0) {
            this.outputFilePath = outputFilePath;
        }
        if (frameRate > MINIMUM_FRAME_RATE) {
            this.frameRate = frameRate;
        }
        if (encodingBitRate > MINIMUM_ENCODING_BIT_RATE) {
            this.encodingBitRate = encodingBitRate;
        }
        // The microphone permission is read in initRecorder, so a grant made after this is seen.
        this.context = activity.getApplicationContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenDensity = displayMetrics.densityDpi;
        mMediaRecorder = new MediaRecorder();
        this.projectionManager = (MediaProjectionManager) activity.getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Takes the result code and data intent returned by the screen capture consent activity; the
     * callback is registered so that a projection ended from outside still stops recording and
     * reports a cancel.
     */
    public void initMediaProjection(int resultCode, Intent intent) {
        mediaProjectionCallback = new MediaProjectionCallback();
        mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
        mediaProjection.registerCallback(mediaProjectionCallback, null);
    }

    /**
     * Reports onRecordStop after a clean stop, or onRecordFailedToStop when stopRecording throws,
     * for example when the recorder captured no data; the recorder is reset and the projection
     * destroyed in both cases.
     */
    public void finishShareScreen() {
        try {
            stopRecording();
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordStop();
            }
        } catch (Exception e) {
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordFailedToStop();
            }
        }
    }

    /**
     * Uses the same stop sequence as finishShareScreen and differs only in its callbacks,
     * onRecordCancel or onRecordFailedToCancel.
     */
    public void cancelShareScreen() {
        try {
            stopRecording();
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordCancel();
            }
        } catch (Exception e) {
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordFailedToCancel();
            }
        }
    }

    private boolean isScreenRecordListenerSet() {
        return screenRecordListener != null && screenRecordListener.get() != null;
    }

    /**
     * Ignored while a recording runs; orientation becomes the file's rotation hint and
     * audioInputType is a MediaRecorder.AudioSource value. Any failure in preparing or starting
     * ends in stopRecording and then recordFeatureNotAvailable, and a missing virtual display
     * sends onRecordFailedToStart before that.
     */
    public void startShareScreen(int orientation, int audioInputType) {
        if (isRecording) {
            return;
        }
        boolean isRecorderInitialized = initRecorder(orientation, audioInputType);
        boolean isStartRecording;
        if (isRecorderInitialized) {
            isStartRecording = startRecording();
            if (!isStartRecording) {
                stopRecording();
                if (isScreenRecordListenerSet()) {
                    screenRecordListener.get().recordFeatureNotAvailable();
                }
            }
        } else {
            stopRecording();
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().recordFeatureNotAvailable();
            }
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires (sources, then format and
     * encoders through the profile, then output file and size) and finishes with prepare(); any
     * exception, such as a path with no parent directory, makes it return false.
     */
    private boolean initRecorder(int orientationHint, int recordType) {

        File videoFile = null;
        boolean prepared = true;

        try {
            videoFile = new File(outputFilePath);
            if (!videoFile.getParentFile().exists()) {
                videoFile.getParentFile().mkdirs();
            }

            // The microphone is only used when the permission was granted
            micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            // A MIC request without the permission records video only; any other audio source is
            // passed straight through.
            if (recordType == MediaRecorder.AudioSource.MIC) {

                if (micGranted) {
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
            } else {
                mMediaRecorder.setAudioSource(recordType);
            }

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // The device's 480p profile supplies output format, encoders, frame rate and bit
            // rates; setVideoSize afterwards replaces only the frame size, with displayWidth by
            // displayHeight.
            CamcorderProfile cp480p = CamcorderProfile
                    .get(CamcorderProfile.QUALITY_480P);
            mMediaRecorder.setProfile(cp480p);
            mMediaRecorder.setOutputFile(outputFilePath);

            mMediaRecorder.setVideoSize(displayWidth, displayHeight);

            mMediaRecorder.setOrientationHint(orientationHint);
            mMediaRecorder.prepare();

        } catch (Exception e) {
            prepared = false;
        }
        return prepared;
    }

    /**
     * Needs a prepared recorder, because getSurface is only valid after prepare(). Returns false,
     * with isRecording still false, when the virtual display cannot be made or start() throws.
     */
    private boolean startRecording() {
        boolean isStarted;
        virtualDisplay = createVirtualDisplay();
        if (virtualDisplay == null) {
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordFailedToStart();
            }
            isStarted = false;
        } else {
            try {
                mMediaRecorder.start();
            } catch (RuntimeException e) {
                // startShareScreen then releases the display and reports the failure.
                return false;
            }
            isRecording = true;
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordStart();
            }
            isStarted = true;
        }
        return isStarted;
    }

    private VirtualDisplay createVirtualDisplay() {
        VirtualDisplay createdVirtualDisplay = null;
        try {
            // AUTO_MIRROR makes the virtual display show the default display's contents and render
            // them into the recorder's input surface. If initMediaProjection was never called, the
            // projection is null, this throws, and the method returns null.
            createdVirtualDisplay = mediaProjection.createVirtualDisplay(screenCasterName,
                    displayWidth, displayHeight, screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder
                            .getSurface(), null /*Callbacks*/, null
            );
        } catch (Exception e) {
            //Display not available.
        }
        return createdVirtualDisplay;
    }

    /**
     * The virtual display is released first, which detaches it from the recorder's surface.
     * reset() returns the recorder to its idle state so that initRecorder can configure the same
     * instance again.
     */
    private void stopRecording() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        // stop() throws on a recorder that never started, or one that recorded nothing; the
        // cleanup below runs either way, and the second case still throws to the caller.
        try {
            if (isRecording) {
                mMediaRecorder.stop();
            }
        } finally {
            mMediaRecorder.reset();
            destroyMediaProjection();
            isRecording = false;
        }
    }

    /**
     * Unregistering before stop() keeps MediaProjectionCallback.onStop from firing for a stop that
     * this class started, so a finish does not also report onRecordCancel.
     */
    public void destroyMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isMediaProjectionSet() {
        return mediaProjection != null;
    }

    public Intent createScreenCaptureIntent() {
        return projectionManager.createScreenCaptureIntent();
    }

    /**
     * Runs when the projection ends from outside this class. It stops an active recording and
     * always reports onRecordCancel.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (isRecording) {
                try {
                    stopRecording();
                } catch (RuntimeException e) {
                    // Nothing was recorded; the cancel below is still reported.
                }
            }
            // Cleared here as well because stopRecording, which nulls it through
            // destroyMediaProjection, is skipped when nothing was recording.
            mediaProjection = null;
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordCancel();
            }
        }
    }

    /**
     * Collects settings through chained setters. Its defaults of 720 by 1240 and 512000 bit/s
     * differ from the recorder's field defaults and still pass through the constructor's minimum
     * checks.
     */
    public static class Builder {

        private Activity activity;
        private int displayWidth = 720;
        private int displayHeight = 1240;
        private String outputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/screenrecord.mp4";
        private int frameRate = 30;
        private int encodingBitRate = 512 * 1000;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDisplayWidth(int displayWidth) {
            this.displayWidth = displayWidth;
            return this;
        }

        public Builder setDisplayHeight(int displayHeight) {
            this.displayHeight = displayHeight;
            return this;
        }

        public Builder setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setEncodingBitRate(int encodingBitRate) {
            this.encodingBitRate = encodingBitRate;
            return this;
        }

        public ScreenRecorder build() {
            if (activity == null) {
                throw new RuntimeException("activity must be set");
            }
            return new ScreenRecorder(activity, displayWidth, displayHeight, outputFilePath, frameRate,
                    encodingBitRate);
        }
    }
}
