/*
 * Tests SecurityBridge under Robolectric: reports posted to a local MockWebServer whose URL is set
 * in NativeSecurityStandIn.URL_SETTING, the alert dialog's texts, button, muting and countdown,
 * the localized strings, and the shared HTTP client. setUp resets the private static isAlertShown
 * through reflection so that every test can show the alert again, and it sets the US locale.
 * tearDown clears the URL property and stops the server.
 */
package com.Dorrilor.Security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Dorrilor.MysticMessenger.BuildConfig;
import dorrilor.photopicker.MainActivity;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SecurityBridgeTest {
    private MockWebServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Each test gets a new server port, so the property is set again every time.
        System.setProperty(NativeSecurityStandIn.URL_SETTING, "http://127.0.0.1:" + server.getPort() + "/report");
        // The alert shows only once while this flag is set (the last check in the alert test
        // proves it), so it has to be cleared between tests.
        Field shown = SecurityBridge.class.getDeclaredField("isAlertShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        // Restores the default locale that localizedTexts changes to TAIWAN, since some texts
        // follow the default locale.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(NativeSecurityStandIn.URL_SETTING);
        server.shutdown();
    }

    @Test
    public void resultReportIsPostedWithPacketHeadersAndBody() throws Exception {
        // The body has to be exactly this JSON, with error1, error2 and error3 in that order; the
        // four signing headers must be present and non-empty, and a result report carries no
        // x-integrity header.
        SecurityBridge.sendSecurityResult(ctx, 3, 7, "frida");
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", r.getMethod());
        assertEquals("/report", r.getPath());
        for (String h : new String[]{"x-signature", "x-timestamp", "x-salt", "X-App-UUID"}) {
            assertFalse(h, r.getHeader(h).isEmpty());
        }
        assertEquals("{\"error1\":3,\"error2\":7,\"error3\":\"frida\"}", r.getBody().readUtf8());
        assertNull(r.getHeader("x-integrity"));
    }

    @Test
    public void integrityReportCarriesTokenOrEmptyHeader() throws Exception {
        SecurityBridge.sendSecurityIntegrity(ctx, 1, 2, "tok");
        // The two requests may arrive in either order, so the tokens are compared as a set; a null
        // token is sent as an empty header.
        SecurityBridge.sendSecurityIntegrity(ctx, 1, 2, null);
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("{\"error1\":1,\"error2\":2}", r.getBody().readUtf8());
            tokens.add(r.getHeader("x-integrity"));
        }
        assertTrue(tokens.contains("tok") && tokens.contains(""));
    }

    @Test
    public void noPacketSendsNothing() throws Exception {
        // With the URL cleared nothing is sent, and the 300 ms wait ends with a null request.
        System.clearProperty(NativeSecurityStandIn.URL_SETTING);
        SecurityBridge.sendSecurityResult(ctx, 1, 1, "x");
        SecurityBridge.sendSecurityIntegrity(ctx, 1, 1, "x");
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Collects every TextView text depth first; Button labels are included because Button extends
     * TextView.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Returns the first Button found depth first, or null if the tree has none.
     */
    private static Button button(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    @Test
    public void alertMutesShowsTextsAndExitsAfterCountdown() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Setting the volume to 5 makes both the mute and the later restore visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        SecurityBridge.showHackAlertAndExit(activity, 3);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View root = dialog.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        texts(root, shown);
        assertTrue(shown.toString(), shown.contains(BuildConfig.APPLICATION_ID));
        assertTrue(shown.contains("Security Alert"));
        assertTrue(shown.contains("[Code: 9003]"));
        assertTrue(shown.contains(SecurityBridge.getLocalizedMessage("en", 3)));
        assertTrue(shown.contains("The app will safely close in 9 seconds."));
        assertTrue(shown.contains("App Version: 1.24.17\nSecurity Version: stand-in 1.0"));
        Button ok = button(root);
        // The button starts disabled and is enabled once about 2.1 s of main-looper time has
        // passed.
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(ok.isEnabled());
        // About 10.1 s in all: by then the volume is back at 5 and the activity is finishing, and
        // for this code no activity was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second call on a new activity leaves the same dialog as the latest, because
        // isAlertShown is still set.
        SecurityBridge.showHackAlertAndExit(Robolectric.setupActivity(MainActivity.class), 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void developerModeCodeOpensDeveloperSettingsOnButton() {
        // A null activity shows no dialog.
        SecurityBridge.showHackAlertAndExit(null, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SecurityBridge.showHackAlertAndExit(activity, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // For code 2, clicking the enabled button opens developer settings and also finishes the
        // activity.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localizedTexts() {
        // Codes out of range, such as 9 and -1, give an empty string, and the unknown language
        // "xx" falls back to the English text.
        assertEquals("", SecurityBridge.getLocalizedMessage("ko", 9));
        assertEquals("", SecurityBridge.getLocalizedMessage("ko", -1));
        assertEquals(SecurityBridge.getLocalizedMessage("en", 4), SecurityBridge.getLocalizedMessage("xx", 4));
        assertEquals("%d초 후 앱이 안전하게 종료됩니다.", SecurityBridge.getLocalizedTimerCountMessage("ko"));
        assertEquals("设备已Root。", SecurityBridge.getLocalizedMessage("zh", 4));
        // For "zh" the script follows the default locale, and TAIWAN selects a different text from
        // the US default.
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("裝置已 Root。", SecurityBridge.getLocalizedMessage("zh", 4));
        assertTrue(SecurityBridge.getLocalizedMessage("zh", 6).contains("授權的 作弊"));
        assertTrue(SecurityBridge.getLocalizedMessage("hi", 2).contains("अक्षम करें"));
        assertTrue(SecurityBridge.getLocalizedTimerCountMessage("hi").endsWith("।"));
        assertTrue(SecurityBridge.getLocalizedMessage("ur", 2).contains("سیٹنگز میں"));
        assertTrue(SecurityBridge.getLocalizedMessage("ur", 5).contains("سسٹمز میں"));
    }

    @Test
    public void sharedClientIsOneAndCleanerEvictsItsPool() throws Exception {
        // The same client instance is returned on each call.
        assertSame(SecurityBridge.getSharedHttpClient(), SecurityBridge.getSharedHttpClient());
        SecurityBridge.sendSecurityResult(ctx, 1, 1, "x");
        server.takeRequest(5, TimeUnit.SECONDS);
        // Waits up to 2 s (100 × 20 ms) for the report's connection to go idle in the pool, then
        // up to another 2 s after the cleaner runs for the pool to empty.
        for (int i = 0; i < 100 && SecurityBridge.getSharedHttpClient().connectionPool().idleConnectionCount() == 0; i++) Thread.sleep(20);
        SecurityBridge.cleanAndSleepHttpClient();
        for (int i = 0; i < 100 && SecurityBridge.getSharedHttpClient().connectionPool().connectionCount() > 0; i++) Thread.sleep(20);
        assertEquals(0, SecurityBridge.getSharedHttpClient().connectionPool().connectionCount());
    }
}
