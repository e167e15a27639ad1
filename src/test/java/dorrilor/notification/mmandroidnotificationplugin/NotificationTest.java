/*
 * Schedules local notifications through the notification plug-in's Main and uses Robolectric's
 * AlarmManager and NotificationManager shadows to check the channels created, the alarms set and
 * what a fired alarm does. The info string is six fields joined by ~#: title, text, sound name, a
 * date in MM/dd/yyyy HH:mm:ss, and two further fields. A scheduled alarm's PendingIntent carries
 * the built Notification and its id as extras for ScheduledNotificationReceiver. The setProcess
 * helper sets the app's process importance, which decides whether a fired alarm posts a
 * notification or messages Unity.
 */
package dorrilor.notification.mmandroidnotificationplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityLog;

import dorrilor.photopicker.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Far enough ahead that no alarm fires during a test, so each one stays in the scheduled list.
     */
    static final String DATE = "12/31/2099 10:00:00";
    private MainActivity game;
    private Main main;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(MainActivity.class);
        main = new Main(game);
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> channels() {
        List<String> ids = new ArrayList<>();
        // The shadow's list is untyped, hence the cast. Sorting makes the comparison independent
        // of the order in which channels were created.
        for (Object c : shadowOf(notifications).getNotificationChannels()) ids.add(((android.app.NotificationChannel) c).getId());
        Collections.sort(ids);
        return ids;
    }

    private Intent alarmIntent(int i) {
        // The broadcast intent saved in the i-th alarm's PendingIntent, which holds the
        // notification and its id.
        return shadowOf(shadowOf(alarms).getScheduledAlarms().get(i).operation).getSavedIntent();
    }

    @Test
    public void scheduleMakesChannelsAndAlarmCarryingTheNotification() {
        main.scheduleLocalNotification(7, "Hi~#Come back~#bell~#" + DATE + "~#x~#false");
        // A channel for basic_default is made alongside the one for the requested sound.
        assertEquals("[mmchannel_basic_default, mmchannel_bell]", channels().toString());
        assertTrue(notifications.getNotificationChannel("mmchannel_basic_default").getSound().toString().endsWith("/raw/basic_default"));
        Intent fired = alarmIntent(0);
        Notification n = fired.getParcelableExtra(ScheduledNotificationReceiver.NOTIFICATION);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("mmchannel_bell", n.getChannelId());
        // A nonzero small-icon resource must be set.
        assertNotEquals(0, n.getSmallIcon().getResId());
        assertEquals(7, fired.getIntExtra(ScheduledNotificationReceiver.NOTIFICATION_ID, 0));
    }

    @Test
    public void newCustomSoundReplacesChannelAndRecreatesRememberedAlarms() {
        main.scheduleLocalNotification(1, "A~#a~#bell~#" + DATE + "~#x~#false");
        main.scheduleLocalNotification(2, "B~#b~#chime~#" + DATE + "~#x~#false");
        // After the second call mmchannel_bell is gone; the newer custom sound's channel replaces
        // it.
        assertEquals("[mmchannel_basic_default, mmchannel_chime]", channels().toString());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Both alarms, including id 1 first scheduled under bell, now carry a notification on the
        // chime channel.
        for (int i = 0; i < 2; i++) {
            Notification n = alarmIntent(i).getParcelableExtra(ScheduledNotificationReceiver.NOTIFICATION);
            assertEquals("mmchannel_chime", n.getChannelId());
        }
    }

    @Test
    public void firedAlarmIsNotRecreatedForANewSound() {
        // One minute ahead, in the format the date field is parsed with.
        String soon = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 60000));
        main.scheduleLocalNotification(1, "A~#a~#bell~#" + soon + "~#x~#false");
        // Advancing the clock two minutes lets the first alarm fire and leave the scheduled list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        main.scheduleLocalNotification(2, "B~#b~#chime~#" + DATE + "~#x~#false");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Only id 2 is rebuilt for the new sound; the fired id 1 does not come back.
        assertEquals(2, alarmIntent(0).getIntExtra(ScheduledNotificationReceiver.NOTIFICATION_ID, 0));
    }

    @Test
    public void badDateSchedulesNothing() {
        // "tomorrow" is not in the date format, so no alarm is set.
        main.scheduleLocalNotification(3, "A~#a~#basic_default~#tomorrow~#x~#false");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void cancelSkipsNonNumbers() {
        main.scheduleLocalNotification(1, "A~#a~#basic_default~#" + DATE + "~#x~#false");
        main.scheduleLocalNotification(2, "B~#b~#basic_default~#" + DATE + "~#x~#false");
        // Comma-separated ids: 1 is cancelled, and both "x" and the empty entry after the last
        // comma are skipped.
        main.cancelAllNotifications("1,x,");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(2, alarmIntent(0).getIntExtra(ScheduledNotificationReceiver.NOTIFICATION_ID, 0));
        main.cancelNotification(2);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    private void setProcess(int importance) {
        // Lists this app as the only running process, with the given importance.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
        me.importance = importance;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));
    }

    @Test
    public void firedAlarmPostsNotificationUnderItsId() throws Exception {
        main.scheduleLocalNotification(5, "Hi~#Come back~#basic_default~#" + DATE + "~#x~#true");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        setProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        // Delivers the alarm's broadcast; the idle below lets the receiver run.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Hi", shadowOf(notifications).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        // In the background the notification is posted and Unity gets no message.
        assertTrue(UnityLog.messages().isEmpty());
    }

    @Test
    public void popupInForegroundGoesToUnityInstead() throws Exception {
        String info = "Hi~#Come back~#basic_default~#" + DATE + "~#x~#true";
        main.scheduleLocalNotification(6, info);
        setProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // In the foreground the full info string goes to Unity unchanged and no notification is
        // posted under id 6.
        assertEquals("[DorrilorIAP.OnReceivingLocalNotification: " + info + "]", UnityLog.messages().toString());
        assertNull(shadowOf(notifications).getNotification(6));
    }
}
