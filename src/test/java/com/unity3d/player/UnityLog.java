package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Test helper: what the plug-ins sent to Unity, read from the stand-in's log. */
public class UnityLog {
    public static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) out.add(item.msg);
        return out;
    }

    /** Runs the main looper until Unity has had n messages (5 s at most), and returns them. */
    public static List<String> await(int n) throws InterruptedException {
        for (int i = 0; i < 500 && messages().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return messages();
    }
}
