package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves. It has only the member
 * that this plug-in calls, and passes each message on to Android's log under the tag "UnityPlayer"
 * as "object.method message", where a run or a test reads it.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + " " + message);
    }
}
