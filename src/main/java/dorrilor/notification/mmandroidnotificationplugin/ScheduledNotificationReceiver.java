/*
 * Handles the alarm broadcasts set by Main. If the notification asked for an in-game popup and the
 * app's process is in the foreground, the raw info string is sent to Unity through
 * UnitySendMessage. Otherwise the prebuilt Notification carried in the intent is posted under its
 * ID.
 */
package dorrilor.notification.mmandroidnotificationplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class ScheduledNotificationReceiver extends BroadcastReceiver {
    /**
     * UnitySendMessage delivers to the method OnReceivingLocalNotification on the game object
     * named DorrilorIAP.
     */
    static final String remoteNotificationCallback = "OnReceivingLocalNotification";
    static final String remoteObjectName = "DorrilorIAP";

    public static String NOTIFICATION_LOCAL = "notification_local";
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_UNITY= "notificationInfo";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Defaults to false when the extra is absent, so the system notification is posted.
        boolean hasInGamePopup = intent.getBooleanExtra(NOTIFICATION_LOCAL, false);

        // this should be only valid for unity
        if(hasInGamePopup == true && isForeground(Main.currentActivity))
        {
            String notificationInfo = intent.getStringExtra(NOTIFICATION_UNITY);
            UnityPlayer.UnitySendMessage(remoteObjectName, remoteNotificationCallback, notificationInfo);
        } else {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // A missing ID falls back to 0; posting with an ID already shown replaces that
            // notification.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            notificationManager.notify(id, notification);
            Log.d(Main.LOG_TAG, "Notify : "+ id);
        }
    }

    /**
     * Returns true only when a running process named after the package has foreground importance.
     * A null context, as when no Main has been built in this process, gives false.
     */
    private static boolean isForeground(Context context) {

        if(context != null){
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List< ActivityManager.RunningAppProcessInfo > tasks = am.getRunningAppProcesses();
            String packageName = context.getPackageName();

            // main activity here is the activity of the game. instead of broadcastReceiver's context.

            for( ActivityManager.RunningAppProcessInfo appProcess : tasks ) {
                if( ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == appProcess.importance &&
                        packageName.equals(appProcess.processName))
                    return true;
            }
        }
        return false;
    }
}
