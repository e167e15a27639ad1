/*
 * Schedules local notifications for a Unity game through AlarmManager, which fires
 * ScheduledNotificationReceiver at a time given as text. Each request is one '~#'-separated string
 * whose fields give the title, the text, a raw sound name, a local datetime and, at index 5, an
 * in-game popup flag. On Android O and above, scheduleLocalNotification first makes sure two
 * channels exist: a default one, and one named after the sound. Creating a new sound channel
 * deletes the older ones. Notifications with a custom sound are recorded in three per-instance
 * collections, so they can be rebuilt when that channel is replaced. The cancel methods remove
 * alarms and these records, and currentActivity is a static shared with the receiver.
 */
package dorrilor.notification.mmandroidnotificationplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Main {
    /**
     * Set by each constructor call and read by ScheduledNotificationReceiver for its foreground
     * check; stays null until a Main is built in the process.
     */
    static Activity currentActivity;

    public static final String LOG_TAG = "MMLocalNotification";

    /**
     * String.split treats this as a regex, in which both characters are literal.
     */
    private static final String DELIMITER = "~#";
    public static final String CHANNEL_ID_PREFIX = "mmchannel";
    /**
     * Set only on Android O and above by createNotificationChannelIfNeeded; static, so it is
     * shared by all Main instances.
     */
    private static String customChannelID;
    /**
     * Resolves to mmchannel_basic_default; this class never deletes this channel.
     */
    private static final String DEFAULT_CHANNEL_ID = CHANNEL_ID_PREFIX + "_basic_default";
    private static final String DEFAULT_SOUND = "basic_default";

    // list of local pushes
    private ArrayList<Integer> reservedNotifications = new ArrayList<Integer>();
    // notification parameters of the reserved local pushes, needed to recreate them
    private HashMap<Integer, String> reservedNotificationInfos = new HashMap<Integer, String>();
    // alarm times (elapsedRealtime base) of the reserved local pushes; a passed one has fired
    private HashMap<Integer, Long> reservedNotificationTimes = new HashMap<Integer, Long>();

    /**
     * Each new instance replaces the shared activity and starts with empty reservation records.
     */
    public Main(Activity activity) {
        currentActivity = activity;
    }

    // notification channel required for Android Oreo [API 26].
    private void createNotificationChannelIfNeeded(String soundRawName, Uri sound) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // An empty name makes the custom ID mmchannel_basic_default, identical to the default
        // channel, so no custom channel is added.
        if(TextUtils.isEmpty(soundRawName)){
            soundRawName = DEFAULT_SOUND;
        }

        NotificationManager notificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> previousChannels = notificationManager.getNotificationChannels();
        List<String> channelIDs = new ArrayList<>();

        Log.d(LOG_TAG, "Current Channels List : ");
        for(NotificationChannel previousChannel : previousChannels){
            channelIDs.add(previousChannel.getId());
            Log.d(LOG_TAG, "CHANNEL : " + previousChannel.getId());
        }

        // Default channel, always with the default sound
        if (channelIDs.contains(DEFAULT_CHANNEL_ID) == false) {
            createNotificationChannel(notificationManager, DEFAULT_CHANNEL_ID, Uri.parse("android.resource://" + currentActivity.getPackageName() + "/raw/" + DEFAULT_SOUND));
            Log.d(LOG_TAG, DEFAULT_CHANNEL_ID + "was not found on channelIDs!");
        } else{
            Log.d(LOG_TAG, DEFAULT_CHANNEL_ID + "was found on channelIDs!");
        }


        // One channel per sound: sound 'ding' gives mmchannel_ding. The platform fixes a channel's
        // sound once it is created, so a different sound needs a new ID rather than an update.
        customChannelID = CHANNEL_ID_PREFIX + "_" + soundRawName;
        // custom channel
        if (channelIDs.contains(customChannelID) == false) {

            // delete previous custom channels and create new channel for new alarm
            for (String channelID : channelIDs) {
                // Every other channel of the app is removed, leaving at most the default channel
                // and the one about to be created.
                if (channelID.equals(DEFAULT_CHANNEL_ID) == false) {
                    notificationManager.deleteNotificationChannel(channelID);
                }
            }
            createNotificationChannel(notificationManager,customChannelID, sound);

            // invalidates previously scheduled notifications, needs recreation.
            recreateNotifications();
        }
    }

    /**
     * Each recorded alarm is cancelled and rescheduled, so its prebuilt Notification is made again
     * with the current customChannelID. Entries whose time has passed are only cancelled and stay
     * in the records. The loop runs over a copy because createNotification writes to the same
     * list.
     */
    private void recreateNotifications(){

        // invalidates previously scheduled notifications, needs recreation.
        for (Integer notifID : new ArrayList<Integer>(reservedNotifications)) {
            Intent notificationIntent = new Intent(currentActivity, ScheduledNotificationReceiver.class);
            // For cancel to find the scheduled PendingIntent, only the receiver class and the
            // request code need to match; Intent extras are not part of that match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notifID.intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Get notification parameter like title, text and datetime string. elements are divided by '~#'
            String notificationInfo = reservedNotificationInfos.get(notifID);

            AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Without stored info, or once its time has passed (it has fired), the alarm is only
            // cancelled, not scheduled again.
            if (notificationInfo != null && reservedNotificationTimes.get(notifID) > SystemClock.elapsedRealtime()) {
                createNotification(notifID.intValue(), notificationInfo);
            }
            Log.d(LOG_TAG, "Recreate Notification : " + notifID.intValue());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(NotificationManager notificationManager, String channelID, Uri sound){

        // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up.
        NotificationChannel channel = new NotificationChannel(channelID, CHANNEL_NAME,NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes attr = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        channel.setSound(sound, attr);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.enableVibration(true);
        // Pattern {0, 707, 77, 77}: no delay, vibrate 707 ms, pause 77 ms, vibrate 77 ms;
        // createNotification sets the same pattern on the builder.
        channel.setVibrationPattern(new long[]{0, 707, 77, 77});
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);

        Log.d(LOG_TAG, "Create Channel : "+ channelID );
    }

    /**
     * notificationInfo needs at least six '~#'-separated fields, since index 2 is read here and
     * index 5 in createNotification; fewer fields throw ArrayIndexOutOfBoundsException.
     */
    public void scheduleLocalNotification(int notifId, String notificationInfo)
    {
        // arguments separated by '~#'

        // parse sound resource name and build uri path
        String[] parameters = notificationInfo.split(DELIMITER);
        // Points at res/raw/<sound name> in this package; a newly created sound channel takes this
        // URI as its sound.
        Uri sound = Uri.parse("android.resource://" + currentActivity.getPackageName() + "/raw/" + parameters[2]);

        //[Android Oreo] A notification channel is required.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // parameter 0 = title, 1 = contents, 2 = sound, 3 = local time
            // deleting and creating other channels if needed
            createNotificationChannelIfNeeded(parameters[2],sound);
        }

        createNotification(notifId,notificationInfo);
    }
    
    /**
     * Builds the notification, stores it in a broadcast PendingIntent keyed by notifId and sets an
     * alarm for it. Reusing a notifId replaces the earlier alarm, as FLAG_UPDATE_CURRENT rewrites
     * the extras of the matching PendingIntent. A datetime that fails to parse is only logged, and
     * nothing is scheduled or recorded.
     */
    private void createNotification(int notifId, String notificationInfo){

        // parse parameters
        String[] parameters = notificationInfo.split(DELIMITER);

        // parameter 0 = title 1 = contents 2 = sound 3 = local time 5 = in-game popup
        try {

            Locale locale;
            // The date text is parsed with the first configured locale.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = currentActivity.getResources().getConfiguration().getLocales().get(0);
            } else{
                locale = currentActivity.getResources().getConfiguration().locale;
            }

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", locale);
            // This offset between wall-clock time and time since boot moves the parsed moment onto
            // the ELAPSED_REALTIME clock that the alarm uses.
            long systemToRealtimeElapsedTimeDelta = System.currentTimeMillis() - SystemClock.elapsedRealtime();

            // times are in milliseconds
            calendar.setTime(sdf.parse(parameters[3]));
            // Example: currentTimeMillis 1,000,000,000 and elapsedRealtime 200,000 give a delta of
            // 999,800,000, so a parsed time of 1,000,060,000 becomes 260,000, sixty seconds from
            // now. A past time gives a past value, and AlarmManager fires it at once.
            long milliseconds = calendar.getTimeInMillis() - systemToRealtimeElapsedTimeDelta;

            Resources res = currentActivity.getResources();
            // The icon is looked up by name at run time; getIdentifier returns 0 if the drawable
            // does not exist.
            int drawableIconID = res.getIdentifier("app_icon_custom_white", "drawable", currentActivity.getPackageName() );
            Uri sound = Uri.parse("android.resource://" + currentActivity.getPackageName() + "/raw/" + parameters[2]);

            // if the default sound was selected, use default channel.
            String channelID = DEFAULT_CHANNEL_ID;
            // Only a non-default sound selects customChannelID; below Android O the builder
            // ignores the channel ID.
            if(parameters[2].equals(DEFAULT_SOUND) == false){
                // customID was validated on createNotificationChannelIfNeeded()
                channelID = customChannelID;
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentActivity,channelID);

            // setWhen shows the scheduled wall-clock time rather than the time of posting.
            mBuilder.setSmallIcon(drawableIconID).setContentTitle(parameters[0]).setContentText(parameters[1]).setSound(sound).setWhen(calendar.getTimeInMillis()).setAutoCancel(true);

            mBuilder.setVibrate(new long[]{0, 707, 77, 77});

            Intent resultIntent = new Intent(currentActivity, currentActivity.getClass());
            // Tapping the notification reopens this activity class; FLAG_CANCEL_CURRENT replaces
            // any earlier content PendingIntent with the same request code.
            PendingIntent contentIntent = PendingIntent.getActivity(currentActivity, notifId,resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);

            Notification notification = mBuilder.build();
            Intent notificationIntent = new Intent(currentActivity, ScheduledNotificationReceiver.class);
            // Only 'true', in any letter case, turns the in-game popup on; any other text gives
            // false.
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_LOCAL, Boolean.parseBoolean(parameters[5]));
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_ID, notifId);
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION, notification);
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_UNITY, notificationInfo);

            // The whole built Notification travels in the extras, so the receiver can post it
            // without a Main instance.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
            // Before KitKat, set is exact. From KitKat, setExact keeps exact timing. From M,
            // setAndAllowWhileIdle lets the alarm run while the device is idle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, milliseconds, pendingIntent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, milliseconds, pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, milliseconds, pendingIntent);
            }

            // if user selected custom sound, then keep it on the registered channel(s).
            // it will be recreated via recreateNotifications();
            if(parameters[2].equals(DEFAULT_SOUND) == false){
                // The contains check keeps IDs unique, so rescheduling an ID only updates its info
                // and time.
                if (!reservedNotifications.contains(notifId)) {
                    reservedNotifications.add(notifId);
                }
                reservedNotificationInfos.put(notifId, notificationInfo);
                reservedNotificationTimes.put(notifId, milliseconds);
            }

            Log.d(LOG_TAG, "Registered : " + channelID + " with (" + notifId + ")" + notificationInfo);
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Notification failed to be scheduled because datetime parsing failed.");
        }
    }

    /**
     * Takes comma-separated IDs such as '3,abc,7': 3 and 7 are cancelled, and abc is logged and
     * skipped; an empty string logs one failure. The records are cleared first, so an ID left out
     * of the string keeps its alarm but is no longer rebuilt when the channel changes.
     */
    public void cancelAllNotifications(String localNotificationIDs) {
        reservedNotifications.clear();
        reservedNotificationInfos.clear();
        reservedNotificationTimes.clear();

        String[] idStringArray = localNotificationIDs.split(",");

        for (String idString : idStringArray) {
            try {
                int id = Integer.parseInt(idString);
                cancelNotification(id);
            } catch (NumberFormatException e) {
                Log.d(LOG_TAG,"Unable to cancel notification with non-int ID: " + idString);
            }
        }
    }

    public void cancelNotification(int id) {
        // Rebuilds an Intent that matches the scheduled one (same receiver class, request code
        // id), so the alarm can be found and cancelled.
        Intent notificationIntent = new Intent(currentActivity, ScheduledNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // for invalidating recreateNotifications.
        reservedNotifications.remove(new Integer(id));
        // The list removal above boxes id so it removes by value rather than by index; the map
        // removals autobox id as the key.
        reservedNotificationInfos.remove(id);
        reservedNotificationTimes.remove(id);
    }

    /**
     * The name users see for every channel this class creates.
     */
    public static final String CHANNEL_NAME = "MysticMessenger Channel";
}
