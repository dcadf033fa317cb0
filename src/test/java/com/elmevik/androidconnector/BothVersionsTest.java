/*
 * Runs each test twice, once on the MainActivity of com.elmevik.androidconnector and once on that
 * of com.branevik.androidconnector. Each activity is built by Unity.start from the package name
 * that versions() hands to the constructor. A test plays JSON requests into PlayAppConnector, then
 * reads the replies Unity got, the intents the activity started, or the shadow state of toasts,
 * files and storage. Replies build up across a test, so each messages() call returns all of them
 * so far.
 */
package com.elmevik.androidconnector;

import static com.elmevik.androidconnector.Unity.DONE;
import static com.elmevik.androidconnector.Unity.ERROR;
import static com.elmevik.androidconnector.Unity.answerPermissions;
import static com.elmevik.androidconnector.Unity.messages;
import static com.elmevik.androidconnector.Unity.play;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The requests that both versions handle, each version's MainActivity started by the host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BothVersionsTest {

    /**
     * The {0} name labels each run with its package.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> versions() {
        return Arrays.asList(new Object[][] {{"com.elmevik.androidconnector"}, {"com.branevik.androidconnector"}});
    }

    private final String version;
    private Activity activity;

    public BothVersionsTest(String version) {
        this.version = version;
    }

    @Before
    public void start() throws Exception {
        // A fresh activity per run; the package chooses which MainActivity is built.
        activity = Unity.start(version);
    }

    @Test
    public void startedActivityAnswersUnity() throws Exception {
        play(activity, "{\"action\":\"FreeSpaceCheck\"}");
        // With no stats registered for the data directory, the free-space check fails and replies
        // with an error.
        assertEquals(List.of(ERROR + "{\"action\":\"FreeSpaceCheck\"}"), messages());
    }

    @Test
    public void repliesOf1000CharactersOrMoreGoInPieces() throws Exception {
        // AppConnector is looked up in the run's package by reflection, since each package has its
        // own class.
        Object connector = Class.forName(version + ".AppConnector").getMethod("getInstance").invoke(null);
        Method send = connector.getClass().getMethod("sendMessage", String.class, String.class, String.class);
        String full = "a".repeat(1000);
        send.invoke(connector, "ServiceManager", "m", "x".repeat(999));
        send.invoke(connector, "ServiceManager", "m", full);
        send.invoke(connector, "ServiceManager", "m", full + full + "b".repeat(500));
        String to = "ServiceManager.m";
        // A message under 1000 characters goes out as one message on m. Exactly 1000 gives the
        // full piece on m2 and then an empty message on m3. 2500 gives two 1000-character pieces
        // and the 500-character rest, all on m2.
        assertEquals(List.of(to + " " + "x".repeat(999), to + "2 " + full, to + "3 ", to + "2 " + full, to + "2 " + full,
                to + "2 " + "b".repeat(500)), messages());
        // Length is counted in characters, not bytes: 1500 Hangul characters split into pieces of
        // 1000 and 500.
        send.invoke(connector, "ServiceManager", "m", "가".repeat(1500));
        // The six earlier messages are still logged, so only the last two are compared.
        assertEquals(List.of(to + "2 " + "가".repeat(1000), to + "2 " + "가".repeat(500)), messages().subList(6, 8));
    }

    @Test
    public void badRequestsGetNoReply() throws Exception {
        play(activity, "not json");
        play(activity, "{\"param1\":\"no action\"}");
        play(activity, "{\"action\":\"SharePicture\"}");
        play(activity, "{\"action\":\"Unknown\"}");
        play(activity, "{\"action\":\"Toast\",\"param1\":\"hi\",\"param2\":\"long\"}");
        // Bad JSON, no action, a share without a uri, an unknown action and a toast whose duration
        // is not a number all send nothing, start nothing and leave the activity open.
        assertEquals(List.of(), messages());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareSendsPictureAndMovie() throws Exception {
        // The main version is given the file's uri, the other version its path.
        String given = version.startsWith("com.elmevik") ? "file:///sdcard/" : "/sdcard/";
        for (String[] share : new String[][] {{"SharePicture", "a.jpg", "image/jpeg"}, {"ShareMovie", "a.mp4", "video/*"}}) {
            play(activity, "{\"action\":\"" + share[0] + "\",\"uri\":\"" + given + share[1] + "\"}");
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(share[2], sent.getType());
            // Whichever form was given, the shared stream is the file URI.
            assertEquals(Uri.parse("file:///sdcard/" + share[1]), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void freeSpaceMustExceed400MiB() throws Exception {
        File data = Environment.getDataDirectory();
        // The number of blocks holding exactly 400 MiB, in units of ShadowStatFs.BLOCK_SIZE.
        int blocks = 400 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(data, blocks * 2, blocks, blocks);
        // Exactly 400 MiB free and available replies with an error.
        play(activity, "{\"action\":\"FreeSpaceCheck\"}");
        ShadowStatFs.registerStats(data, blocks * 2, blocks + 1, blocks + 1);
        // One block more passes and gives a done reply.
        play(activity, "{\"action\":\"FreeSpaceCheck\"}");
        assertEquals(List.of(ERROR + "{\"action\":\"FreeSpaceCheck\"}", DONE + "{\"action\":\"FreeSpaceCheck\"}"),
                messages());
    }

    @Test
    public void toastShowsTextForDuration() throws Exception {
        play(activity, "{\"action\":\"Toast\",\"param1\":\"hi\",\"param2\":\"1\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // A param2 of 1 selects LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void screenShotWritesPng() throws Exception {
        play(activity, "{\"action\":\"ScreenShot\",\"uri\":\"shot.png\"}");
        // The shot is written under the external storage root with the name given in uri.
        byte[] png = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "shot.png").toPath());
        // Only the first four bytes, the PNG signature, are checked, not the image itself.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void permissionHeldOrAnswered() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // A held permission replies done without a permission screen, so answerPermissions answers
        // only the next two requests.
        play(activity, "{\"action\":\"PermissionRequest\",\"param1\":\"android.permission.CAMERA\"}");
        play(activity, "{\"action\":\"PermissionRequest\",\"param1\":\"android.permission.READ_CONTACTS\"}");
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        play(activity, "{\"action\":\"PermissionRequest\",\"param1\":\"android.permission.READ_CALENDAR\"}");
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        String reply = "{\"action\":\"PermissionRequest\"}";
        // Granted gives done and denied gives error, one reply per request.
        assertEquals(List.of(DONE + reply, DONE + reply, ERROR + reply), messages());
    }

    @Test
    public void permissionSettingsOpenAndReturn() throws Exception {
        play(activity, "{\"action\":\"PermissionSettingOpen\"}");
        ShadowActivity shadow = shadowOf(activity);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Nothing is sent while the settings screen is open.
        assertEquals(List.of(), messages());
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Coming back gives done even with RESULT_CANCELED, the result the settings screen returns
        // here.
        assertEquals(List.of(DONE + "{\"action\":\"PermissionSettingOpen\"}"), messages());
    }
}
