/*
 * Records the device screen to an MP4 file by mirroring it through a MediaProjection onto a
 * virtual display whose surface feeds a MediaRecorder. Construction starts a companion service and
 * registers a receiver for its status. The caller then launches the intent from
 * createScreenCaptureIntent, passes the result to initMediaProjection, and only after that calls
 * startShareScreen. Finishing, cancelling, a failed start or the system ending the projection all
 * run stopRecording. It resets the recorder, releases the virtual displays, stops the projection
 * and stops the service. Outcomes reach the activity through optional ScreenRecordListener
 * callbacks held weakly.
 */
package com.branevik.androidconnector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;

import com.branevik.androidconnector.models.ScreenRecorderStatusData;
import com.branevik.androidconnector.receiver.ScreenRecorderServiceReceiver;
import com.branevik.androidconnector.services.ScreenRecorderService;
import com.elmevik.androidconnector.ScreenRecordListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScreenRecorder {

    private Activity mActivity;
    private MediaProjectionManager projectionManager;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private VirtualDisplay virtualDisplayDummy;
    private MediaProjectionCallback mediaProjectionCallback;
    private MediaProjection mediaProjection;
    private static final String TAG = "elmevik:ScreenRecorder";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    public static final int RESULT_OK = Activity.RESULT_OK;
    private int screenDensity;
    private int displayWidth, displayHeight;
    private int frameRate = 30;
    private int encodingBitRate = 1024 * 1000;
    /**
     * Used unless the constructor receives a non-blank path.
     */
    private String outputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/screenrecord.mp4";
    private boolean isRecording;
    private boolean micGranted;
    /**
     * Held weakly, so every call site checks isScreenRecordListenerSet before dereferencing get().
     */
    private WeakReference<ScreenRecordListener> screenRecordListener;
    /**
     * The constructor keeps a passed value only when it is strictly greater than the matching
     * minimum, so a width of 50 or a bit rate of 1000 is ignored.
     */
    private final static int MINIMUM_SIZE = 50;
    private final static int MINIMUM_FRAME_RATE = 0;
    private final static int MINIMUM_ENCODING_BIT_RATE = 1000;
    private String screenCasterName = "Screen Recorder";

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Package-private, so instances come from Builder. Each argument passes its threshold check or
     * leaves the field as it was. With Builder defaults, 720 and 1240 exceed 50, 30 exceeds 0 and
     * 512000 exceeds 1000, so all four are applied.
     */
    ScreenRecorder(Activity activity, int displayWidth, int displayHeight, String filePath, int frameRate, int encodingBitRate) {
        mActivity = activity;

        // Starts the service and registers the status receiver before any recording setup.
        mediaProjectionInit(mActivity);
        if (activity instanceof ScreenRecordListener) {
            this.screenRecordListener = new WeakReference<>((ScreenRecordListener) activity);
        }

        if (displayWidth > MINIMUM_SIZE) {
            this.displayWidth = displayWidth;
        }
        if (displayHeight > MINIMUM_SIZE) {
            this.displayHeight = displayHeight;
        }
        if (filePath != null && filePath.trim().length() > 0) {
            this.outputFilePath = filePath;
        }
        if (frameRate > MINIMUM_FRAME_RATE) {
            this.frameRate = frameRate;
        }
        if (encodingBitRate > MINIMUM_ENCODING_BIT_RATE) {
            this.encodingBitRate = encodingBitRate;
        }

        // Checked once here; a microphone permission granted later is not seen by this instance.
        this.micGranted = checkPermissions();

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This density is reused for every virtual display created in startRecording.
        screenDensity = metrics.densityDpi;
        mediaRecorder = new MediaRecorder();

        //获取屏幕共享的控制权
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    //初始化获得的授权
    public void initMediaProjection(final int resultCode, final Intent data) {
        // A refusal stops the service and unregisters the status receiver.
        if (resultCode != RESULT_OK) {
            stopService(mActivity);
        } else {
            //如果获得授权，添加停止录制的回调
            mediaProjectionCallback = new MediaProjectionCallback();
            //调用屏幕共享的数据
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // Registering lets a projection ended by the system reach
            // MediaProjectionCallback.onStop.
            this.mediaProjection.registerCallback(mediaProjectionCallback, null);
        }
    }

    /**
     * stopRecording swallows the exception from MediaRecorder.stop itself. onRecordFailedToStop
     * therefore fires only if reset, a release, stopping the projection or the listener call
     * throws.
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

    // 是否设置录制监听器
    private boolean isScreenRecordListenerSet() {
        return screenRecordListener != null && screenRecordListener.get() != null;
    }

    /**
     * Does nothing while already recording. startRecording runs only if initRecorder succeeded. On
     * either failure stopRecording tears down the projection and service, so another attempt needs
     * a fresh screen capture permission result.
     */
    public void startShareScreen(final int orientation, final int audioSource) {
        if (!isRecording) {
            if (initRecorder(orientation, audioSource) && startRecording())
                return;
            stopRecording();
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().recordFeatureNotAvailable();
            }
        }
    }

    /**
     * MediaRecorder requires sources before the output format, the format before encoders and
     * size, and all of these before prepare. A step out of order throws IllegalStateException,
     * which the outer catch turns into false.
     */
    private boolean initRecorder(final int orientation, final int audioSource) {
        try {
            final File file = new File(outputFilePath);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            // the microphone is only used when the permission was granted
            if (audioSource == MediaRecorder.AudioSource.MIC) {
                if (micGranted) {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
            } else {
                mediaRecorder.setAudioSource(audioSource);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            try {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            } catch (final IllegalStateException e) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            }

            // Without an audio source the recording is video only, with no audio encoder.
            if (audioSource != MediaRecorder.AudioSource.MIC || micGranted)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mediaRecorder.setOutputFile(outputFilePath);
            mediaRecorder.setVideoSize(displayWidth, displayHeight);
            if (encodingBitRate != 0)
                mediaRecorder.setVideoEncodingBitRate(encodingBitRate);
            mediaRecorder.setVideoFrameRate(frameRate);
            // Takes degrees; MediaRecorder accepts only 0, 90, 180 or 270 here.
            mediaRecorder.setOrientationHint(orientation);
            // prepare must succeed before getSurface is valid for createVirtualDisplay.
            mediaRecorder.prepare();
        } catch (final Exception e) {
            return false;
        }
        return true;
    }

    private boolean startRecording() {
        try {
            // On this one device model, a throwaway mirroring display onto an unattached
            // SurfaceTexture is created before the real one. stopRecording releases it along with
            // the main display.
            if (Build.MODEL.equals("LG-F820L")) {	// LG사에서 생산한 LG-F820L 모델만 스크린 레코드 작동 안되는 모델
                virtualDisplayDummy = mediaProjection.createVirtualDisplay(
                        "elmevikVirtualDisplayDummy",    // dummy name
                        displayWidth,    // dummy width
                        displayHeight,    // dummy height
                        screenDensity,    // dummy density
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        new Surface(new SurfaceTexture(0)),    // dummy surface
                        null, null    // callback, handler
                );
            }

            // A null result also raises onRecordFailedToStart. startShareScreen then adds
            // recordFeatureNotAvailable, so the listener gets both callbacks.
            virtualDisplay = createVirtualDisplay();
            if (virtualDisplay == null) {
                if (isScreenRecordListenerSet()) {
                    screenRecordListener.get().onRecordFailedToStart();
                }
                return false;
            }
            // Started only after the display is attached, so frames have a source from the first
            // moment.
            mediaRecorder.start();
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordStart();
            }
        } catch (final RuntimeException e) {
            // startShareScreen then releases the displays and projection and reports the failure.
            return false;
        }
        // Set only after start and the listener call returned without an exception.
        isRecording = true;
        return true;
    }

    /**
     * Any exception yields null. This includes mediaProjection being null because
     * initMediaProjection was never called or permission was refused.
     */
    private VirtualDisplay createVirtualDisplay() {
        try {
            return mediaProjection.createVirtualDisplay(
                    screenCasterName,    // use screenCasterName
                    displayWidth,
                    displayHeight,
                    screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(),
                    null,
                    null
            );
        } catch (final Exception e) {
        }
        return null;
    }

    private void stopRecording() {
        try {
            // stop throws when nothing was recorded or the recorder never started. The exception
            // is caught, so the reset, displays and projection below are still released.
            mediaRecorder.stop();
        } catch (final RuntimeException e) {
            // do nothing
        }
        // Returns the recorder to its idle state so initRecorder can configure it again on a later
        // start.
        mediaRecorder.reset();
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (virtualDisplayDummy != null) {
            virtualDisplayDummy.release();
            virtualDisplayDummy = null;
        }
        // This also stops the service and unregisters the receiver started in the constructor.
        destroyMediaProjection();
        isRecording = false;
    }

    /**
     * Public, so a caller can drop the projection and stop the service without going through
     * stopRecording.
     */
    public void destroyMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }

        stopService(mActivity);
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isMediaProjectionSet() {
        return this.mediaProjection != null;
    }

    /**
     * Launch this with startActivityForResult; the result code and data go to initMediaProjection.
     */
    public Intent createScreenCaptureIntent() {
        return projectionManager.createScreenCaptureIntent();
    }

    //AndroidManifest권한 체크
    private boolean checkPermissions() {
        // Uses the application context from the AppConnector singleton rather than the activity.
        final int res = AppConnector.getInstance().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Only an active recording is stopped. Either way the projection field is cleared and
            // the listener hears a cancel.
            if (isRecording) {
                stopRecording();
            }
            mediaProjection = null;
            if (isScreenRecordListenerSet()) {
                screenRecordListener.get().onRecordCancel();
            }
        }
    }

    private void mediaProjectionInit(final Activity activity) {
        // The receiver forwards service status updates to onChangeStatus. The lambda returns null
        // because the receiver's callback type expects a value.
        startService(activity, ScreenRecorderService.newService(activity));

        // in order to receive from service
        ScreenRecorderServiceReceiver.register(activity, data -> {
            this.onChangeStatus(activity, data);
            return null;
        });
    }

    private void stopService(final Activity activity) {
        startService(activity, ScreenRecorderService.newStopService(activity));
        ScreenRecorderServiceReceiver.unregister(activity);
    }

    private void startService(final Activity activity, final Intent service) {
        // From Android O an app must use startForegroundService, and the started service must then
        // call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(service);
        } else {
            activity.startService(service);
        }
    }

    private void onChangeStatus(final Activity activity, final ScreenRecorderStatusData data) {
        // Only OnStop is acted on, by stopping the service and unregistering the receiver; every
        // other status is ignored.
        switch (data.getStatus()) {
            case OnStop:
                this.stopService(activity);
                break;
            default:
                break;
        }
    }

    /**
     * Its defaults differ from the recorder's own field defaults. For example, 512000 passes the
     * bit rate check and replaces 1024 * 1000, and 720 by 1240 replaces the zero size fields.
     */
    public static class Builder {
        private Activity activity;
        private int displayWidth = 720;
        private int displayHeight = 1240;
        private String outputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/screenrecord.mp4";
        private int frameRate = 30;
        private int encodingBitRate = 512_000;

        public Builder() {
        }

        public Builder setActivity(final Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDisplayWidth(final int displayWidth) {
            this.displayWidth = displayWidth;
            return this;
        }

        public Builder setDisplayHeight(final int displayHeight) {
            this.displayHeight = displayHeight;
            return this;
        }

        public Builder setOutputFilePath(final String path) {
            this.outputFilePath = path;
            return this;
        }

        //sets the frame rate at which video is captured in the session. The actual frame rate depends on the driver
        public Builder setFrameRate(final int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setEncodingBitRate(final int encodingBitRate) {
            this.encodingBitRate = encodingBitRate;
            return this;
        }

        public ScreenRecorder build() {
            // The activity is mandatory because the constructor uses it for the service, the
            // receiver, the display metrics and the projection manager.
            if (activity == null) {
                throw new RuntimeException("activity must be set");
            }

            return new ScreenRecorder(
                    activity,
                    displayWidth,
                    displayHeight,
                    outputFilePath,
                    frameRate,
                    encodingBitRate
            );
        }
    }
}
