/*
 * Drives the elmevik MainActivity, whose recording runs without a service. A start request asks
 * for permissions, then for capture consent, and only then replies done. The tests also cover
 * denied permission and refused or ended consent, which reply with an error and make a later
 * RecordingStop send nothing. Voice input, whose replies come as the recognizer reports, and
 * NativeInit and Login, which send nothing, are covered as well.
 */
package com.elmevik.androidconnector;

import static com.elmevik.androidconnector.Unity.DONE;
import static com.elmevik.androidconnector.Unity.ERROR;
import static com.elmevik.androidconnector.Unity.answerPermissions;
import static com.elmevik.androidconnector.Unity.grantRecording;
import static com.elmevik.androidconnector.Unity.lastBroadcast;
import static com.elmevik.androidconnector.Unity.messages;
import static com.elmevik.androidconnector.Unity.play;
import static com.elmevik.androidconnector.Unity.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The main version's own requests: recording, voice input, NativeInit and Login. */
@RunWith(RobolectricTestRunner.class)
public class MainVersionTest {
    /**
     * Starts a recording to rec.mp4; the recording test expects MIC as the recorder's audio
     * source.
     */
    private static final String START = "{\"action\":\"RecordingStart\",\"uri\":\"rec.mp4\",\"source\":\"1\"}";

    private Activity activity;
    private final Unity.Consent consent = new Unity.Consent();

    @Before
    public void start() throws Exception {
        // One camera and a 480P profile for it are registered before the activity is built, as
        // Robolectric reports none by default.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
        activity = Unity.start("com.elmevik.androidconnector");
    }

    @Test
    public void recordingAsksPermissionsAndConsentThenRecordsToFile() throws Exception {
        play(activity, START);
        // Two permission screens follow one another; in each, only the first permission asked is
        // answered, with a grant.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        consent.give(activity);
        assertEquals(List.of(DONE + "{\"action\":\"RecordingStart\"}"), messages());
        // The recorder field is private, so reflection reads it to check its audio source.
        Field recorder = ScreenRecorder.class.getDeclaredField("mMediaRecorder");
        recorder.setAccessible(true);
        MediaRecorder media = (MediaRecorder) recorder.get(((MainActivity) activity).screenRecorder);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(media).getAudioSource());

        play(activity, "{\"action\":\"RecordingStop\"}");
        // Stopping sends OnEvent StopRecord before the done reply.
        assertEquals(List.of(DONE + "{\"action\":\"RecordingStart\"}", "ServiceManager.OnEvent StopRecord",
                DONE + "{\"action\":\"RecordingStop\"}"), messages());
        // The finished file in the public Movies folder is then handed to the media scanner.
        Intent scan = lastBroadcast();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + "/rec.mp4", scan.getDataString());
    }

    @Test
    public void deniedPermissionEndsRecordingAttempt() throws Exception {
        play(activity, START);
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        // A denied permission ends the attempt before any consent screen is asked for.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(ERROR + "{\"action\":\"RecordingStart\"}"), messages());
    }

    @Test
    public void projectionStoppedFromOutsideCancels() throws Exception {
        grantRecording();
        play(activity, START);
        consent.give(activity);
        // An outside end after the done reply sends an error reply for the same action.
        consent.stop();
        assertEquals(List.of(DONE + "{\"action\":\"RecordingStart\"}", ERROR + "{\"action\":\"RecordingStart\"}"),
                messages());
        play(activity, "{\"action\":\"RecordingStop\"}");
        // Once the recording has ended, RecordingStop adds no reply.
        assertEquals(2, messages().size());
    }

    @Test
    public void refusedConsentCancelsRecording() throws Exception {
        grantRecording();
        play(activity, START);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // After refused consent a stop request sends nothing, leaving the error as the only reply.
        play(activity, "{\"action\":\"RecordingStop\"}");
        assertEquals(List.of(ERROR + "{\"action\":\"RecordingStart\"}"), messages());
    }

    @Test
    public void voiceInputListensInKoreanAndSendsFirstResult() throws Exception {
        play(activity, "{\"action\":\"VoiceInputStart\"}");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("ko-KR", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The list expects a bare done reply before the one with the result. Of two results only
        // the first is sent, and VoiceInputStop adds no reply.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnResults(results("안녕", "아녕"));
        play(activity, "{\"action\":\"VoiceInputStop\"}");
        assertEquals(List.of(DONE + "{\"action\":\"VoiceInputStart\"}",
                DONE + "{\"action\":\"VoiceInputStart\",\"result\":{\"voice\":\"안녕\"}}"), messages());
    }

    @Test
    public void voiceErrorSendsCodeAndEmptyResultNothing() throws Exception {
        play(activity, "{\"action\":\"VoiceInputStart\"}");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // An empty result list sends nothing; ERROR_NO_MATCH is sent as error code 7.
        recognizer.triggerOnResults(results());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(List.of(ERROR + "{\"action\":\"VoiceInputStart\",\"error\":{\"code\":7}}"), messages());
    }

    @Test
    public void nativeInitAndLoginSendNothing() throws Exception {
        play(activity, "{\"action\":\"NativeInit\"}");
        play(activity, "{\"action\":\"Login\",\"userKey\":\"k\"}");
        // Both requests are accepted without any reply or started activity.
        assertEquals(List.of(), messages());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
