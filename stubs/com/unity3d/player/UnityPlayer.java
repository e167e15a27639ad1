/*
 * Stand-in for the Unity host's UnityPlayer: only the members the plug-ins use. Each message that
 * a plug-in sends to Unity is logged under the tag "Unity", so the example prints it and tests
 * read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
