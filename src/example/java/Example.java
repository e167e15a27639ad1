/*
 * Runs the billing, security, notification and photo plugins end to end under Robolectric in one
 * test. It prints each message Unity receives, along with what the local server, dialogs,
 * notification and alarm managers and file system show. The game activity is created first, and
 * every later step starts from it. unity takes the running total of messages expected so far and
 * prints only the ones added since its last call. next builds whichever activity game most
 * recently started, so it must come right after the call that starts that activity.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.Dorrilor.Security.NativeSecurityStandIn;
import com.Dorrilor.Security.SecurityBridge;
import com.android.providers.media.MediaProviderStandIn;
import com.android.vending.billing.StoreBillingStandIn;
import com.unity3d.player.UnityLog;
import com.unity3d.player.UnityPlayer;

import dorrilor.billing.mmandroidbillingplugin.IntentResultHandlingActivity;
import dorrilor.photopicker.MainActivity;
import dorrilor.photopicker.PhotoControlActivity;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The start: plays Unity's part (and the host's) and prints what Unity gets back. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Count of UnityLog messages already printed; unity moves it forward so that each message
     * prints exactly once.
     */
    private int printed = 0;
    private Activity game;

    /**
     * Calls UnityLog.await with the cumulative count and prints the awaited list from index
     * printed up to the current total. For example, unity(1) after RefreshProducts prints message
     * 0, and unity(2) after the purchase then prints only message 1.
     */
    private void unity(int expected) throws Exception {
        for (String m : UnityLog.await(expected).subList(printed, UnityLog.messages().size())) System.out.println("Unity <- " + m);
        printed = UnityLog.messages().size();
    }

    /**
     * Takes the next intent that game started, removing it from the shadow's queue, and runs the
     * activity of the given type through setup with that intent, bringing it to the resumed state.
     */
    private Activity next(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * Walks the view tree depth first, printing each ImageView's drawable and each TextView's
     * text; Button labels are included because Button is a TextView.
     */
    private static void print(android.view.View v) {
        if (v instanceof android.widget.ImageView) System.out.println("  icon: " + ((android.widget.ImageView) v).getDrawable());
        if (v instanceof android.widget.TextView) System.out.println("  text: " + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) print(((android.view.ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void run() throws Exception {
        game = Robolectric.setupActivity(MainActivity.class);
        // Published before any plugin is created, so any code that reads
        // UnityPlayer.currentActivity sees this activity.
        UnityPlayer.currentActivity = game;

        System.out.println("== Billing");
        // Makes a bind to the component com.android.vending/Store return a StoreBillingStandIn
        // binder, so the billing plugin's bindService succeeds inside Robolectric.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Store"), new StoreBillingStandIn());
        dorrilor.billing.mmandroidbillingplugin.Main billing = new dorrilor.billing.mmandroidbillingplugin.Main(game);
        // The product ids go in as one slash-separated string of three ids.
        billing.RefreshProducts("gem_small/gem_large/not_in_store");
        unity(1);
        billing.BuyStartProduct("gem_small", "payload");
        // The purchase flow starts an activity, and it must be built here before the second Unity
        // message is awaited.
        next(IntentResultHandlingActivity.class);
        unity(2);
        billing.ConsumePurchase("gem_small");
        unity(3);
        // Uses the same action string as IabBroadcastReceiver.ACTION, which drives the
        // purchases-updated path that produces the fourth message.
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        unity(4);

        System.out.println("== Security");
        MockWebServer server = new MockWebServer();
        server.start();
        // Points the report URL setting at this server's port, so both security reports arrive at
        // /security/report.
        System.setProperty(NativeSecurityStandIn.URL_SETTING, "http://127.0.0.1:" + server.getPort() + "/security/report");
        SecurityBridge.sendSecurityResult(game, 3, 1, "frida-server");
        SecurityBridge.sendSecurityIntegrity(game, 0, 2, null);
        // Takes exactly the two reports sent above, waiting up to 5 s each; takeRequest returns
        // null on timeout, so a report that never arrives ends the test at r.getMethod.
        for (int i = 0; i < 2; i++) {
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            System.out.println("server <- " + r.getMethod() + " " + r.getPath() + " x-signature=" + r.getHeader("x-signature")
                    + " x-timestamp=" + r.getHeader("x-timestamp") + " x-salt=" + r.getHeader("x-salt")
                    + " X-App-UUID=" + r.getHeader("X-App-UUID") + " x-integrity=" + r.getHeader("x-integrity")
                    + " body=" + r.getBody().readUtf8());
        }
        server.shutdown();
        // The alert gets its own fresh activity, so the activity it finishes is not game, which
        // the later sections still use.
        Activity alerted = Robolectric.setupActivity(MainActivity.class);
        SecurityBridge.showHackAlertAndExit(alerted, 5);
        // Runs the queued main-looper work so the dialog is actually shown before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("alert shown: " + ShadowDialog.getLatestDialog().isShowing());
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println("  app icon id: " + Integer.toHexString(alerted.getApplicationInfo().icon) + " = " + alerted.getResources().getResourceName(alerted.getApplicationInfo().icon));
        // Advances the main looper clock by 10 seconds, past the countdown, before printing
        // whether the dialog is still up and whether the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("after 9 s: dialog showing=" + ShadowDialog.getLatestDialog().isShowing() + ", activity finishing=" + alerted.isFinishing());

        System.out.println("== Notifications");
        dorrilor.notification.mmandroidnotificationplugin.Main notes = new dorrilor.notification.mmandroidnotificationplugin.Main(game);
        // Each notification is one string of fields joined by ~#, one of which is a month/day/year
        // time far ahead, so the alarm stays pending until it is fired by hand below.
        notes.scheduleLocalNotification(1, "Daily gift~#Come and get it~#basic_default~#12/31/2099 10:00:00~#x~#false");
        notes.scheduleLocalNotification(2, "New chat~#Someone wrote~#bell~#12/31/2099 11:00:00~#x~#true");
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // Prints the id of every channel the two schedules created.
        for (Object c : shadowOf(nm).getNotificationChannels()) System.out.println("channel " + ((android.app.NotificationChannel) c).getId());
        System.out.println("alarms: " + shadowOf(am).getScheduledAlarms().size());
        // The id is passed as a string. Notification 1's 10:00 alarm is the earlier one either
        // way, so it is the one fired next; idling the looper then posts it, and it is read back
        // under id 1.
        notes.cancelAllNotifications("2");
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("posted: " + shadowOf(nm).getNotification(1).extras.getString("android.title"));
        // Schedules id 2 again and fires the next alarm, then awaits the fifth Unity message.
        notes.scheduleLocalNotification(2, "New chat~#Someone wrote~#bell~#12/31/2099 11:00:00~#x~#true");
        shadowOf(am).getNextScheduledAlarm().operation.send();
        unity(5);

        System.out.println("== Photos");
        // Registers the provider under MediaStore's authority, so the insert below and any later
        // lookups of the returned uri go to it.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
        File picture = new File(game.getCacheDir(), "beach.png");
        picture.createNewFile();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, picture.getPath());
        // The row's DATA column holds the empty file's path; the returned uri is handed back as
        // the picked image.
        Uri uri = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Picks twice, first as accepted and then as cancelled; printed + 1 turns "one more
        // message" into the cumulative count that unity expects.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            MainActivity.browseImage("PhotoReceiver", "OnImagePicked");
            PhotoControlActivity control = (PhotoControlActivity) next(PhotoControlActivity.class);
            // Answers the activity that PhotoControlActivity started for a result, sending the
            // same uri with each result code.
            shadowOf(control).receiveResult(shadowOf(control).getNextStartedActivityForResult().intent, result, new Intent().setData(uri));
            unity(printed + 1);
        }
        MainActivity.saveImage(picture.getPath());
        // Prints the paths the media scanner recorded and whether the file is still at its
        // original path.
        System.out.println("saved: " + ShadowMediaScannerConnection.getSavedPaths() + ", old path exists: " + picture.exists());
        // Registers block counts (total, free, available) for the data directory and the external
        // files directory, which the free-space query below reads for its disk and external
        // values.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 600000, 512000);
        ShadowStatFs.registerStats(MainActivity.getExternalFiles(), 1000000, 300000, 256000);
        // Marks external storage as mounted for the writability check below.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("internal files: " + MainActivity.getInternalFilesDir());
        System.out.println("external files: " + MainActivity.getExternalFiles());
        System.out.println("external writable: " + MainActivity.isExternalStorageWritable());
        System.out.println("free MB disk: " + MainActivity.getFreeDiskSpaceSize(true) + ", external: " + MainActivity.getFreeDiskSpaceSize(false));
    }
}
