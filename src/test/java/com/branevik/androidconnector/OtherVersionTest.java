/*
 * Drives the branevik MainActivity through Unity's helpers and checks the replies Unity receives
 * and the intents the activity sends. Recording runs alongside ScreenRecorderService: a start
 * request starts the service at once, and consent to the capture then gives the done reply. Every
 * end of a recording shown here, whether by request, outside stop or refused consent, sends the
 * service's stop intent. The other tests cover voice input, permission arrays with the gallery
 * folder, media scanning, the gallery view and ending the process.
 */
package com.branevik.androidconnector;

import static com.elmevik.androidconnector.Unity.DONE;
import static com.elmevik.androidconnector.Unity.ERROR;
import static com.elmevik.androidconnector.Unity.answerPermissions;
import static com.elmevik.androidconnector.Unity.grantRecording;
import static com.elmevik.androidconnector.Unity.lastBroadcast;
import static com.elmevik.androidconnector.Unity.messages;
import static com.elmevik.androidconnector.Unity.play;
import static com.elmevik.androidconnector.Unity.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Process;
import android.speech.RecognizerIntent;

import com.branevik.androidconnector.services.ScreenRecorderService;
import com.elmevik.androidconnector.Unity;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The other version's own requests: recording with its service, voice input and its extra actions. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {
    /**
     * Starts a recording to rec.mp4; param1 is passed as given and no test here checks what it
     * changes.
     */
    private static final String START =
            "{\"action\":\"RecordingStart\",\"uri\":\"rec.mp4\",\"source\":\"1\",\"param1\":\"90\"}";
    /**
     * The done reply to START, which carries only the action.
     */
    private static final String STARTED = DONE + "{\"action\":\"RecordingStart\"}";

    private Activity activity;
    private ShadowActivity shadow;
    private final Unity.Consent consent = new Unity.Consent();

    @Before
    public void start() throws Exception {
        // The gallery path is static and outlives a test's activity, so it is cleared first;
        // otherwise NativeInit could report a folder made in an earlier test.
        AppConnector.m_strGalleryPath = null;
        activity = Unity.start("com.branevik.androidconnector");
        shadow = shadowOf(activity);
    }

    /**
     * Reads the next started service, so each test first takes the start intent off the queue and
     * this check then sees the stop intent.
     */
    private void assertServiceStopSent() {
        assertTrue(ScreenRecorderService.newStopService(activity).filterEquals(shadow.getNextStartedService()));
    }

    @Test
    public void recordingRunsWithItsServiceAndStops() throws Exception {
        grantRecording();
        play(activity, START);
        // The service is started as soon as the request is played, before the user has consented.
        assertTrue(ScreenRecorderService.newService(activity).filterEquals(shadow.getNextStartedService()));
        consent.give(activity);
        assertEquals(List.of(STARTED), messages());

        play(activity, "{\"action\":\"RecordingStop\"}");
        // Stopping tells Unity through OnEvent StopRecord before the done reply.
        assertEquals(List.of(STARTED, "ServiceManager.OnEvent StopRecord", DONE + "{\"action\":\"RecordingStop\"}"),
                messages());
        assertServiceStopSent();
        // The last broadcast scans rec.mp4 in the public Movies directory, the file named in
        // START.
        assertEquals("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + "/rec.mp4", lastBroadcast().getDataString());
    }

    @Test
    public void serviceRunsInForegroundAndItsStopReachesRecorder() throws Exception {
        play(activity, START);
        // Builds the service from the very intent the activity started, then runs one start
        // command as the system would.
        ServiceController<ScreenRecorderService> service =
                Robolectric.buildService(ScreenRecorderService.class, shadow.getNextStartedService()).create().startCommand(0, 1);
        ShadowService running = shadowOf(service.get());
        assertNotNull(running.getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());
        service.destroy();
        // Called only to idle the main looper, which delivers the OnStop broadcast; after that the
        // activity has sent the stop intent checked next.
        messages();
        assertServiceStopSent();
    }

    @Test
    public void projectionStoppedFromOutsideCancels() throws Exception {
        grantRecording();
        play(activity, START);
        // Takes the start intent off the queue so that assertServiceStopSent reads the stop
        // intent.
        shadow.getNextStartedService();
        consent.give(activity);
        // Ending the projection from outside, after the done reply, sends an error reply for
        // RecordingStart.
        consent.stop();
        assertEquals(List.of(STARTED, ERROR + "{\"action\":\"RecordingStart\"}"), messages());
        assertServiceStopSent();
    }

    @Test
    public void refusedConsentCancelsAndStopsService() throws Exception {
        grantRecording();
        play(activity, START);
        shadow.getNextStartedService();
        // Refusing the capture consent replies with an error and stops the service that was
        // started.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(ERROR + "{\"action\":\"RecordingStart\"}"), messages());
        assertServiceStopSent();
    }

    @Test
    public void voiceInputListensInKoreanAndSendsFirstResult() throws Exception {
        play(activity, "{\"action\":\"VoiceInputStart\"}");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listening = recognizer.getLastRecognizerIntent();
        assertEquals("ko-KR", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(activity.getPackageName(), listening.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
        // With a single result, that result is sent under result.voice, and no bare done reply
        // comes before it.
        recognizer.triggerOnResults(results("안녕"));
        assertEquals(List.of(DONE + "{\"action\":\"VoiceInputStart\",\"result\":{\"voice\":\"안녕\"}}"), messages());
    }

    @Test
    public void heldPermissionsMakeGalleryThenNativeInitSendsIt() throws Exception {
        // CAMERA is already held, so no permission screen is shown: the reply comes at once and
        // the DCIM/pororoworld folder is made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        play(activity, "{\"action\":\"PermissionRequestAR\",\"param1\":[\"android.permission.CAMERA\"]}");
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "pororoworld");
        assertTrue(gallery.isDirectory());
        play(activity, "{\"action\":\"NativeInit\"}");
        // NativeInit returns the folder's path in param1, with each slash escaped by a backslash
        // in the JSON text.
        assertEquals(List.of(DONE + "{\"action\":\"PermissionRequestAR\"}",
                DONE + "{\"action\":\"NativeInit\",\"result\":{\"param1\":\"" + gallery.getPath().replace("/", "\\/") + "\"}}"),
                messages());
    }

    @Test
    public void permissionsArrayAnswers() throws Exception {
        String request = "{\"action\":\"PermissionRequestAR\",\"param1\":"
                + "[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\",\"android.permission.READ_CONTACTS\"]}";
        play(activity, request);
        // First answer: one of three granted, which gives an error reply carrying result 1.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED);
        play(activity, request);
        // An answer with no results sends no reply, so three requests yield only two messages.
        answerPermissions(activity);
        play(activity, request);
        // All three granted gives the done reply.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(ERROR + "{\"action\":\"PermissionRequestAR\",\"error\":{\"result\":1}}",
                DONE + "{\"action\":\"PermissionRequestAR\"}"), messages());
    }

    @Test
    public void refreshPicScansFile() throws Exception {
        play(activity, "{\"action\":\"RefreshPic\",\"uri\":\"/sdcard/DCIM/a.png\"}");
        Intent scan = lastBroadcast();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // A plain path is turned into a file URI for the scan.
        assertEquals("file:///sdcard/DCIM/a.png", scan.getDataString());
    }

    @Test
    public void galleryOpensImageList() throws Exception {
        play(activity, "{\"action\":\"Gallery\"}");
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        // Opens the image list, a directory MIME type, rather than a single picture.
        assertEquals("vnd.android.cursor.dir/image", gallery.getType());
    }

    @Test
    public void killProcessMovesTaskBackAndEnds() throws Exception {
        play(activity, "{\"action\":\"KillProcess\"}");
        // The task goes to the back before the process is killed; ShadowProcess records the kill
        // instead of ending the test JVM.
        assertTrue(shadow.isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
