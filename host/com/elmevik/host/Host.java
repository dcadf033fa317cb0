package com.elmevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: Robolectric, as the Android host, launches a MainActivity, and this class plays
 * Unity's part. It hands each line of a request file, in order, to PlayAppConnector and prints
 * every message that the activity sends to Unity.
 *
 * Usage: Host elmevik|branevik REQUEST_FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    public static void main(String[] args) {
        System.setProperty("host.activity", args[0]);
        System.setProperty("host.requests", args[1]);
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Class<? extends Activity> type = "branevik".equals(System.getProperty("host.activity"))
                ? com.branevik.androidconnector.MainActivity.class
                : com.elmevik.androidconnector.MainActivity.class;
        // The data directory reports the free space of this machine's disk.
        File data = Environment.getDataDirectory();
        int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(data, blocks, blocks, blocks);

        Activity activity = Robolectric.buildActivity(type).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.requests")))) {
            int sent = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
            type.getMethod("PlayAppConnector", String.class).invoke(activity, line);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (ShadowLog.LogItem message : messages.subList(sent, messages.size())) {
                System.out.println(message.msg);
            }
        }
    }
}
