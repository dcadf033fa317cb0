package com.elmevik.androidconnector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's and the user's part in the tests. */
public final class Unity {
    public static final String DONE = "ServiceManager.onResonseComplete ";
    public static final String ERROR = "ServiceManager.onResonseError ";

    private Unity() {
    }

    /** The host launches the MainActivity of the version in package pkg. */
    public static Activity start(String pkg) throws Exception {
        return Robolectric.buildActivity(Class.forName(pkg + ".MainActivity").asSubclass(Activity.class))
                .setup().get();
    }

    /** Sends a request as Unity does. */
    public static void play(Activity activity, String json) throws Exception {
        activity.getClass().getMethod("PlayAppConnector", String.class).invoke(activity, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message that reached the Unity stand-in, as "object.method message". */
    public static List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The user has already granted what a recording needs. */
    public static void grantRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The broadcast that the app sent last. */
    public static Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** What the recognizer heard, as it hands it to its listener. */
    public static Bundle results(String... voices) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(voices)));
        return results;
    }

    /** The user answers the permission request that the activity made last. */
    public static void answerPermissions(Activity activity, int... results) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] asked = request.getStringArrayExtra(names);
        for (int i = 0; i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            }
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(names, Arrays.copyOf(asked, results.length))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user's consent to the screen capture that the activity asked for last: its result
     * carries a working MediaProjection. stop() then ends that projection from outside.
     */
    public static final class Consent {
        private Object callback;

        public void give(Activity activity) throws Exception {
            Class<?> type = Class.forName("android.media.projection.IMediaProjection");
            Binder binder = new Binder();
            Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) {
                            callback = args[0];
                        }
                        Class<?> returns = method.getReturnType();
                        return method.getName().equals("asBinder") ? binder
                                : returns == boolean.class ? Boolean.TRUE
                                : returns == int.class ? Integer.valueOf(0) : null;
                    });
            binder.attachInterface((IInterface) projection, type.getName());
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
            ShadowActivity shadow = shadowOf(activity);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtras(extras));
            shadowOf(Looper.getMainLooper()).idle();
        }

        public void stop() throws Exception {
            callback.getClass().getMethod("onStop").invoke(callback);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
