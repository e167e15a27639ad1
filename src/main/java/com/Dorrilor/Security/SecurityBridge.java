/*
 * Connects a native security module to Android networking and UI. Native methods build signed
 * report packets, and the two send methods post them asynchronously through one shared OkHttp
 * client, whose pool can be emptied on a background thread. When a check fails,
 * showHackAlertAndExit covers the activity with a black layer, mutes the music stream and shows a
 * localized dialog that cannot be cancelled. The dialog counts down nine seconds, then
 * handleExitAction restores the volume and finishes the activity stack. The static fields
 * previousVolume and isAlertShown carry state between the alert, its callbacks and the exit path.
 */
package com.Dorrilor.Security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every member is static, so callers use the class directly and no instance state exists.
 */
public class SecurityBridge {

    /**
     * Music-stream volume saved just before muting. The value -1 means nothing is saved:
     * handleExitAction restores the volume only when a real value is stored, then sets it back to
     * -1, so a second exit call does not restore again.
     */
    private static volatile int previousVolume = -1;
    /**
     * Set by the first call to showHackAlertAndExit that has a non-null activity. Nothing in this
     * class sets it back to false, so later calls return at once. It is volatile so that a write
     * on one thread is seen by calls from other threads.
     */
    private static volatile boolean isAlertShown = false;

    public static native int ProcessBinaryConfig(Object context, byte[] configData);

    public static native void InitGlobalVar(Object context);
    public static native void EnableFallbackSecurityMode();
    public static native void InitAudioCore();
    public static native void UpdateAudioBufferState(Object audioBuffer);

    public static native void InitializePlayIntegrity(Object context);
    public static native void RequestPlayIntegrityToken();

    public static native String[] GetSecureNetworkParams(Object appContext, String jsonPayload);
    /**
     * Used by sendSecurityResult, which needs at least six entries. It reads them by position as
     * endpoint URL, signature, timestamp, salt, app UUID and request body.
     */
    public static native String[] GetSecurityLogResultPacket(Object appContext, int error1, int error2, String error3);
    /**
     * Used by sendSecurityIntegrity with the same six-entry positional layout. The integrity
     * string is not passed here; it travels only as a header.
     */
    public static native String[] GetSecurityLogIntegrityPacket(Object appContext, int error1, int error2);
    
    /**
     * The alert dialog calls this inside a Throwable catch, so any failure leaves the shown
     * security version as "Unknown".
     */
    public static native String GetSecurityModuleVersion();
    
    public static native void ExecuteSecurityCheck();

    /**
     * Initialization-on-demand holder: the JVM builds INSTANCE the first time the class is
     * touched, and class initialization is thread-safe, so every caller shares one client without
     * explicit locking.
     */
    private static class HttpClientHolder {
        /**
         * A connect or read can wait at most 3 seconds, and a whole call, including redirects and
         * body, is capped at 5 seconds, so a report never hangs for long.
         */
        private static final OkHttpClient INSTANCE = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the same client on every call. The first call triggers its creation.
     */
    public static OkHttpClient getSharedHttpClient() {
        return HttpClientHolder.INSTANCE;
    }

    /**
     * Empties the shared client's connection pool on a new thread and returns at once, without
     * waiting for the eviction to finish.
     */
    public static void cleanAndSleepHttpClient() {
        Thread cleanerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	OkHttpClient client = HttpClientHolder.INSTANCE;
                    // Calling this also creates the client if nothing has used it yet.
                    if (client != null && client.connectionPool() != null) {
                        // evictAll closes the pooled connections that are idle. Later requests
                        // open new connections as needed.
                        client.connectionPool().evictAll();
                    }
                } catch (Exception e) {
                }
            }
        });
        // As a daemon, the thread does not keep the process alive if it is still running when
        // other threads end.
        cleanerThread.setDaemon(true);
        cleanerThread.start();
    }

    /**
     * Fire-and-forget report: the native call builds the signed packet, and the request is queued
     * without waiting. Nothing reaches the caller, whether the network call succeeds or fails.
     */
    public static void sendSecurityResult(Object context, int error1, int error2, String error3) {

        String[] params = GetSecurityLogResultPacket(context, error1, error2, error3);
        
        // A null or short array sends nothing. With fewer than six entries, the positional reads
        // below would go out of bounds.
        if (params == null || params.length < 6) {
            return;
        }

        String endpointUrl = params[0];
        String signature = params[1];
        String timestamp = params[2];
        String salt = params[3];
        String appUuid = params[4];
        String encryptedBody = params[5];

        OkHttpClient client = getSharedHttpClient();

        // The sixth entry becomes the body unchanged, labelled as UTF-8 JSON. OkHttp encodes the
        // string with the charset named in the media type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encryptedBody);

        // Signature, timestamp, salt and app UUID travel as headers beside the body.
        Request request = new Request.Builder()
                .url(endpointUrl)
                .post(body)
                .addHeader("x-signature", signature)
                .addHeader("x-timestamp", timestamp)
                .addHeader("x-salt", salt)
                .addHeader("X-App-UUID", appUuid)
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads, so this method may be called from
        // the main thread without network-on-main errors.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection back to the pool. An unclosed
                // response would hold the connection open.
                if (response != null) {
                    response.close();
                }
            }
        });
    }

    /**
     * Same flow as sendSecurityResult, plus an x-integrity header built from the integrity
     * argument.
     */
    public static void sendSecurityIntegrity(Object context, int error1, int error2, String integrity) {

        String[] params = GetSecurityLogIntegrityPacket(context, error1, error2);
        
        if (params == null || params.length < 6) {
            return;
        }

        String endpointUrl = params[0];
        String signature = params[1];
        String timestamp = params[2];
        String salt = params[3];
        String appUuid = params[4];
        String encryptedBody = params[5];

        OkHttpClient client = getSharedHttpClient();

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encryptedBody);

        Request.Builder requestBuilder = new Request.Builder()
                .url(endpointUrl)
                .post(body)
                .addHeader("x-signature", signature)
                .addHeader("x-timestamp", timestamp)
                .addHeader("x-salt", salt)
                .addHeader("X-App-UUID", appUuid);

        // OkHttp's addHeader does not accept a null value, so a null integrity string is sent as
        // an empty header instead of throwing.
        if (integrity != null) {
            requestBuilder.addHeader("x-integrity", integrity);
        } else {
            requestBuilder.addHeader("x-integrity", "");
        }

        Request request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    response.close();
                }
            }
        });
    }

    /**
     * Can be called from any thread. All UI work is posted to the main looper. The user either
     * waits out the countdown or presses the button once it is enabled, and both paths end in
     * handleExitAction.
     */
    public static void showHackAlertAndExit(final Activity activity, int errorCode) {
        // Without an activity there is nothing to draw on or finish, so the call is dropped and
        // the flag stays unset.
        if (activity == null) return;

        // ★★★ 중복 실행 방지 ★★★
        if (isAlertShown) return;
        // The flag is set before posting, so a repeat call made while the first is still queued
        // also returns early.
        isAlertShown = true;

        // Views and dialogs must be created on the UI thread, so everything below runs on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A finishing or destroyed activity cannot show a dialog, so the exit runs at
                // once, with no alert shown.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    handleExitAction(activity, errorCode);
                    return;
                }

                // ======================================================
                // ★★★ 검은색 불투명 레이어 생성 및 음소거 ★★★
                // ======================================================
                try {
                    FrameLayout blockLayer = new FrameLayout(activity);
                    blockLayer.setBackgroundColor(Color.BLACK); // 검은색 불투명
                    // 화면 꽉 채우기
                    ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    // addContentView adds the layer on top of the existing content, hiding the app
                    // behind it while the dialog shows.
                    activity.addContentView(blockLayer, matchParent);

                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // The current level is stored first so that handleExitAction can restore
                        // it. Setting 0 with flag 0 mutes without showing the system volume UI.
                        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // These defaults remain if the package lookup below throws. For example, an
                // exception from getPackageInfo leaves the name and version at their defaults and
                // the icon null, which skips the icon view.
                String appName = "Sample App";
                String appVersion = "Unknown";
                Drawable appIcon = null;

                try {
                    PackageManager packageManager = activity.getPackageManager();
                    ApplicationInfo applicationInfo = activity.getApplicationInfo();
                    PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                    appName = packageManager.getApplicationLabel(applicationInfo).toString();
                    appIcon = packageManager.getApplicationIcon(applicationInfo);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String securityVersion = "Unknown";
                // Throwable, not Exception, is caught, because a native method that cannot be
                // linked throws UnsatisfiedLinkError, which is an Error.
                try {
                    securityVersion = GetSecurityModuleVersion();
                } catch (Throwable ignored) {
                }

                // Only the language part of the locale picks the strings. Indonesian can appear as
                // "id" or "in" depending on the platform's Locale mapping, so both cases exist in
                // each lookup.
                String currentLang = Locale.getDefault().getLanguage().toLowerCase();
                String titleMessage = getLocalizedTitle(currentLang);
                String errorMessage = getLocalizedMessage(currentLang, errorCode);
                String timerFormatText = getLocalizedTimerCountMessage(currentLang);

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                // setPadding takes raw pixels, so this spacing varies with screen density, unlike
                // the icon and button sizes, which are converted from dp.
                layout.setPadding(50, 60, 50, 20);

                LinearLayout appInfoLayout = new LinearLayout(activity);
                appInfoLayout.setOrientation(LinearLayout.VERTICAL);
                appInfoLayout.setGravity(Gravity.CENTER);

                if (appIcon != null) {
                    ImageView iconView = new ImageView(activity);
                    iconView.setImageDrawable(appIcon);
                    // Converts 55 dp to pixels for the current density. For example, at density
                    // 3.0 the icon is 165 by 165 pixels.
                    int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                            activity.getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                    iconParams.setMargins(0, 0, 0, 15);
                    iconView.setLayoutParams(iconParams);
                    appInfoLayout.addView(iconView);
                }

                TextView nameView = new TextView(activity);
                nameView.setText(appName);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                nameView.setTypeface(null, Typeface.BOLD);
                nameView.setTextColor(Color.DKGRAY);
                nameView.setGravity(Gravity.CENTER);
                appInfoLayout.addView(nameView);
                layout.addView(appInfoLayout);

                TextView titleView = new TextView(activity);
                titleView.setText(titleMessage);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTextColor(Color.RED);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(0, 40, 0, 10);
                layout.addView(titleView);

                TextView codeView = new TextView(activity);
                // The shown code is offset from the detection code, so for example errorCode 2
                // appears as "[Code: 9002]".
                int internalCode = errorCode + 9000;
                String codeText = "[Code: " + internalCode + "]";
                codeView.setText(codeText);
                codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                codeView.setTextColor(Color.GRAY);
                codeView.setGravity(Gravity.CENTER);
                codeView.setPadding(0, 0, 0, 30);
                layout.addView(codeView);

                TextView messageView = new TextView(activity);
                messageView.setText(errorMessage);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                messageView.setTextColor(Color.DKGRAY);
                messageView.setGravity(Gravity.CENTER);
                messageView.setLineSpacing(0, 1.3f);
                messageView.setPadding(0, 0, 0, 40);
                layout.addView(messageView);

                final TextView timerView = new TextView(activity);
                // The first text shows 9, matching the nine-second countdown started after the
                // dialog appears.
                timerView.setText(String.format(Locale.getDefault(), timerFormatText, 9));
                timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                timerView.setTextColor(Color.RED);
                timerView.setTypeface(null, Typeface.BOLD);
                timerView.setGravity(Gravity.CENTER);
                timerView.setPadding(0, 0, 0, 30);
                layout.addView(timerView);

                String versionText = "App Version: " + appVersion + "\nSecurity Version: " + securityVersion;
                SpannableStringBuilder spannable = new SpannableStringBuilder(versionText);
                int appLabelIndex = versionText.indexOf("App Version: ");
                // The span covers the label only: 13 is the length of "App Version: " and starts
                // at index 0, so only those characters take the colour.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#a8afee")), appLabelIndex, appLabelIndex + 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int secLabelIndex = versionText.indexOf("Security Version: ");
                // 18 is the length of "Security Version: ", so only that label is coloured, not
                // the version value after it.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#f0cbcb")), secLabelIndex, secLabelIndex + 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView versionView = new TextView(activity);
                versionView.setText(spannable);
                versionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                versionView.setTextColor(Color.LTGRAY);
                versionView.setGravity(Gravity.CENTER);
                versionView.setPadding(0, 0, 0, 30);
                layout.addView(versionView);

                final Button confirmButton = new Button(activity);
                confirmButton.setText(getLocalizedConfirmButtonText(currentLang));
                confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // The button starts disabled and greyed, so it cannot be pressed during the first
                // two seconds.
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(Color.parseColor("#E0E0E0"));

                final GradientDrawable btnShape = new GradientDrawable();
                btnShape.setColor(Color.parseColor("#B0B0B0"));
                btnShape.setCornerRadius(15);
                confirmButton.setBackground(btnShape);

                // Holds the countdown started below, so that the button can end it early.
                final CountDownTimer[] countdown = new CountDownTimer[1];
                // countdown[0] is assigned only after the dialog is shown. The button becomes
                // usable only two seconds later, by which time that assignment has already run.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops the countdown and finishes it now: the dialog is dismissed and
                        // handleExitAction runs once, not again when the nine seconds end.
                        countdown[0].cancel();
                        countdown[0].onFinish();
                    }
                });

                // 200 dp fixes the button's width. For example, at density 3.0 it is 600 pixels
                // wide, with a 30-pixel bottom margin from the 10 dp below.
                int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
                int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());

                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(minWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnParams.gravity = Gravity.CENTER;
                btnParams.setMargins(0, 0, 0, bottomMargin);
                confirmButton.setLayoutParams(btnParams);
                layout.addView(confirmButton);

                // After 2000 ms the button is enabled and recoloured, unless the activity is
                // finishing by then. Changing btnShape recolours the button, since it is the
                // button's background.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && !activity.isFinishing()) {
                            confirmButton.setEnabled(true);
                            confirmButton.setTextColor(Color.parseColor("#FFFFFF"));
                            btnShape.setColor(Color.parseColor("#E74C3C"));
                        }
                    }
                }, 2000);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setView(layout);
                // Back presses and touches outside cannot close the dialog, so only the countdown
                // or the button can end it.
                builder.setCancelable(false);

                try {
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setGravity(Gravity.CENTER);
                        GradientDrawable dialogBg = new GradientDrawable();
                        dialogBg.setColor(Color.parseColor("#FFFFFF"));
                        dialogBg.setCornerRadius(40);
                        window.setBackgroundDrawable(dialogBg);

                        DisplayMetrics metrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // The dialog takes 85 percent of the screen width. For example, a
                        // 1080-pixel-wide display gives 918 pixels.
                        int dialogWidth = (int) (metrics.widthPixels * 0.85f);
                        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    }

                    // Nine seconds in one-second steps. It is started after show(), so the
                    // countdown matches what the user sees.
                    countdown[0] = new CountDownTimer(9000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Rounding up keeps the number shown at whole seconds. For example,
                            // 8400 ms left gives 8.4, which is shown as 9, and 7995 ms gives 8.
                            int secondsLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
                            timerView.setText(String.format(Locale.getDefault(), timerFormatText, secondsLeft));
                        }

                        @Override
                        public void onFinish() {
                            try {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception ignored) {
                            } finally {
                                // The finally block guarantees the exit even if dismiss throws.
                                // The button runs this early and cancels the countdown, so the
                                // exit happens once.
                                handleExitAction(activity, errorCode);
                            }
                        }
                    }.start();

                } catch (Exception e) {
                    // If creating or showing the dialog throws, no countdown exists, so the exit
                    // runs immediately.
                    handleExitAction(activity, errorCode);
                }
            }
        });
    }

    /**
     * Shared exit path for the countdown, the button, the dialog failure and the
     * finishing-activity case. It restores the music volume, then finishes every activity in the
     * task's affinity.
     */
    private static void handleExitAction(Activity activity, int errorCode) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Both conditions are needed: a missing service or an unsaved level (-1) skips restoring,
        // for example when the mute step threw before the volume was saved.
        if (audioManager != null && previousVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
            previousVolume = -1;
        }

        // Error code 2 is the developer-mode case in getLocalizedMessage, which asks the user to
        // turn the mode off, so that case opens the settings screen before closing.
        if (errorCode != 2) {
            activity.finishAffinity();
        } else {
            try {
                // NEW_TASK puts the settings screen in its own task, so it stays open after
                // finishAffinity closes this app's activities.
                Intent openDevOptions = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                openDevOptions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(openDevOptions);
            } catch (Exception e) {
                e.printStackTrace();
                // Some devices have no activity for the developer options screen. The general
                // settings screen is tried next, and if both fail, the app just closes.
                try {
                    Intent openSettings = new Intent(Settings.ACTION_SETTINGS);
                    openSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(openSettings);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Runs whether or not a settings screen opened, so error code 2 also always closes the
            // app.
            activity.finishAffinity();
        }
    }


    /**
     * Any region other than Taiwan, Hong Kong or Macau counts as mainland, including an empty
     * country code. For example, "zh" with country "SG" returns true.
     */
    private static Boolean IsChinaMainLandLanguage()
    {
        String country = Locale.getDefault().getCountry().toUpperCase();
        return !country.equals("TW") &&
                !country.equals("HK") &&
                !country.equals("MO");
    }
    /**
     * Unlisted languages fall through to the English title.
     */
    private static String getLocalizedTitle(String lang) {
        switch (lang) {
            case "ko": return "보안 알림";
            case "ja": return "セキュリティ警告";
            case "zh":
                if (IsChinaMainLandLanguage())
                {
                    return "安全警告";
                }
                return "安全警告";
            case "en": return "Security Alert";
            case "es": return "Alerta de seguridad";
            case "fr": return "Alerte de sécurité";
            case "pt": return "Alerta de Segurança";
            case "ru": return "Предупреждение безопасности";
            case "id": return "Peringatan Keamanan";
            case "in": return "Peringatan Keamanan";
            case "ur": return "سیکیورٹی الرٹ";
            case "ar": return "تنبيه أمني";
            case "bn": return "নিরাপত্তা সতর্কতা";
            case "hi": return "सुरक्षा अलर्ट";
            default: return "Security Alert";
        }
    }

    /**
     * For "zh", the region check picks between two spellings of the button label. Unlisted
     * languages get "OK".
     */
    private static String getLocalizedConfirmButtonText(String lang) {
        switch (lang) {
            case "ko": return "확인";
            case "ja": return "確認";
            case "zh":
                if (IsChinaMainLandLanguage())
                {
                    return "确定";
                }
                return "確定";
            case "en": return "OK";
            case "es": return "Aceptar";
            case "fr": return "OK";
            case "pt": return "OK";
            case "ru": return "\u041e\u041a";
            case "id": return "Oke";
            case "in": return "Oke";
            case "ur": return "ٹھیک ہے";
            case "ar": return "موافق";
            case "bn": return "ঠিক আছে";
            case "hi": return "ठीक है";
            default: return "OK";
        }
    }

    /**
     * Each language array is indexed by error code, 1 to 8. For example, code 4 selects the fifth
     * entry, the rooted-device message.
     */
    public static String getLocalizedMessage(String lang, int errorCode) {
        String[] messages;
        switch (lang) {
            case "ko":
                messages = new String[]{"", "디버거가 감지되었습니다.", "개발자 모드(USB 디버깅)가 활성화되어 있습니다. 게임 플레이를 위해 설정에서 해제해 주세요.", "메모리 변조(Frida 등)가 감지되었습니다.", "루팅된 기기입니다.", "시스템 변조(Magisk/KernelSU)가 감지되었습니다.", "비인가 치팅/매크로 앱이 감지되었습니다.", "메모리 변조(Game Guardian 등) 앱이 감지되었습니다.", "잘못된 앱 버전이 감지되었습니다. 데이터 안전을 위해 공식 스토어에서 앱을 다시 다운로드해 주세요."};
                break;
            case "ja":
                messages = new String[]{"", "デバッガーが検出されました。", "開発者モード（USBデバッグ）が有効になっています。ゲームをプレイするには、設定から無効にしてください。", "メモリの改ざん（Fridaなど）が検出されました。", "ルーティングされた端末です。", "システムの改ざん（Magisk/KernelSU）が検出されました。", "非認可のチート/マクロアプリが検出されました。", "メモリ改ざんアプリ（Game Guardianなど）が検出されました。", "無効なアプリバージョンが検出されました。データを安全に保つために、公式バージョンをダウンロードしてください。"};
                break;
            case "zh":
                // Mainland and unknown regions get simplified Chinese; Taiwan, Hong Kong and Macau
                // get the traditional set below.
                if (IsChinaMainLandLanguage())
                {
                    messages = new String[]{"", "检测到调试器。", "开发者模式（USB调试）已启用。请在设置中将其关闭以进行游戏。", "检测到内存篡改（Frida等）。", "设备已Root。", "检测到系统篡改（Magisk/KernelSU）。", "检测到未经授权的作弊/宏应用。", "检测到内存篡改应用（Game Guardian等）。", "检测到无效的应用版本。为了保护您的数据安全，请下载官方版本的应用。"};
                    break;
                }
                messages = new String[]{"", "偵測到除錯程式。", "開發人員選項（USB 偵錯）已啟用。請在設定中將其關閉以進行遊戲。", "偵測到記憶體篡改（Frida 等）。", "裝置已 Root。", "偵測到系統篡改（Magisk/KernelSU）。", "偵測到未經授權的 作弊/巨集應用程式。", "偵測到記憶體篡改應用程式（Game Guardian 等）。", "偵測到無效的應用程式版本。為了保護您的資料安全，請下載官方版本的應用程式。"};
                break;
            case "en":
                messages = new String[]{"", "Debugger detected.", "Developer mode (USB debugging) is enabled. Please disable it in settings to play the game.", "Memory tampering (Frida, etc.) detected.", "Rooted device.", "System tampering (Magisk/KernelSU) detected.", "Unauthorized cheating/macro app detected.", "Memory tampering app (Game Guardian, etc.) detected.", "Invalid app version detected. Please download the official version of the app to keep your data safe."};
                break;
            case "es":
                messages = new String[]{"", "Depurador detectado.", "El modo desarrollador (depuración USB) está activado. Por favor, desactívelo en los ajustes para jugar.", "Se ha detectado manipulación de memoria (Frida, etc.).", "Dispositivo rooteado.", "Se ha detectado manipulación del sistema (Magisk/KernelSU).", "Se ha detectado una aplicación de trampas/macros no autorizada.", "Se ha detectado una aplicación de manipulación de memoria (Game Guardian, etc.).", "Versión de la aplicación no válida detectada. Descargue la versión oficial de la aplicación para mantener sus datos seguros."};
                break;
            case "fr":
                messages = new String[]{"", "Débogueur détecté.", "Le mode développeur (débogage USB) est activé. Veuillez le désactiver dans les paramètres pour jouer.", "Falsification de la mémoire (Frida, etc.) détectée.", "Appareil rooté.", "Falsification du système (Magisk/KernelSU) détectée.", "Application de triche/macro non autorisée détectée.", "Application de falsification de la mémoire (Game Guardian, etc.) détectée.", "Version de l'application non valide détectée. Veuillez télécharger la version officielle de l'application pour protéger vos données."};
                break;
            case "pt":
                messages = new String[]{"", "Depurador detectado.", "O modo desenvolvedor (depuração USB) está ativado. Por favor, desative-o nas configurações para jogar.", "Adulteração de memória (Frida, etc.) detectada.", "Dispositivo com root.", "Adulteração de sistema (Magisk/KernelSU) detectada.", "Aplicativo de trapaça/macro não autorizado detectado.", "Aplicativo de adulteração de memória (Game Guardian, etc.) detectado.", "Versão inválida do aplicativo detectada. Baixe a versão oficial do aplicativo para manter seus dados seguros."};
                break;
            case "ru":
                messages = new String[]{"", "Обнаружен отладчик.", "Включен режим разработчика (отладка по USB). Пожалуйста, отключите его в настройках, чтобы начать игру.", "Обнаружено вмешательство в память (Frida и т. д.).", "Устройство с Root-правами.", "Обнаружено вмешательство в систему (Magisk/KernelSU).", "Обнаружено несанкционированное приложение для читов/макросов.", "Обнаружено приложение для изменения памяти (Game Guardian и т. д.).", "Обнаружена недопустимая версия приложения. Пожалуйста, загрузите официальную версию приложения, чтобы обеспечить безопасность ваших данных."};
                break;
            case "id":
                messages = new String[]{"", "Debugger terdeteksi.", "Mode pengembang (USB debugging) aktif. Harap nonaktifkan di pengaturan untuk bermain game.", "Modifikasi memori (Frida, dll.) terdeteksi.", "Perangkat telah di-root.", "Modifikasi sistem (Magisk/KernelSU) terdeteksi.", "Aplikasi cheat/makro tidak sah terdeteksi.", "Aplikasi modifikasi memori (Game Guardian, dll.) terdeteksi.", "Versi aplikasi tidak valid terdeteksi. Harap unduh versi resmi aplikasi untuk menjaga keamanan data Anda."};
                break;
            case "in":
                messages = new String[]{"", "Debugger terdeteksi.", "Mode pengembang (USB debugging) aktif. Harap nonaktifkan di pengaturan untuk bermain game.", "Modifikasi memori (Frida, dll.) terdeteksi.", "Perangkat telah di-root.", "Modifikasi sistem (Magisk/KernelSU) terdeteksi.", "Aplikasi cheat/makro tidak sah terdeteksi.", "Aplikasi modifikasi memori (Game Guardian, dll.) terdeteksi.", "Versi aplikasi tidak valid terdeteksi. Harap unduh versi resmi aplikasi untuk menjaga keamanan data Anda."};
                break;
            case "ur":
                messages = new String[]{"", "ڈیبگر کی شناخت ہو گئی ہے۔", "ڈیولپر موڈ (USB ڈیبگنگ) فعال ہے۔ گیم کھیلنے کے لیے براہ کرم اسے سیٹنگز میں غیر فعال کریں۔", "میموری میں ردوبدل (Frida، وغیرہ) کا پتہ چلا ہے۔", "روٹڈ ڈیوائس۔", "سسٹمز میں ردوبدل (Magisk/KernelSU) کا پتہ چلا ہے۔", "غیر مجاز چیٹنگ/میکرو ایپ کا پتہ چلا ہے۔", "میموری میں ردوبدل کرنے والی ایپ (Game Guardian، وغیرہ) کا پتہ چلا ہے۔", "ایپ کے غیر درست ورژن کا پتہ چلا ہے۔ اپنے ڈیٹا کو محفوظ رکھنے کے لیے براہ کرم ایپ کا آفیشل ورژن ڈاؤن لوڈ کریں۔"};
                break;
            case "ar":
                messages = new String[]{"", "تم اكتشاف مصحح أخطاء (Debugger).", "وضع المطور (تصحيح أخطاء USB) مفعل. يرجى تعطيله في الإعدادات للعب اللعبة.", "تم اكتشاف تلاعب بالذاكرة (Frida، إلخ).", "جهاز مروت (Rooted).", "تم اكتشاف تلاعب بالنظام (Magisk/KernelSU).", "تم اكتشاف تطبيق غش/ماكرو غير مصرح به.", "تم اكتشاف تطبيق تلاعب بالذاكرة (Game Guardian، إلخ).", "تم اكتشاف إصدار غير صالح من التطبيق. يرجى تنزيل الإصدار الرسمي للتطبيق للحفاظ على أمان بياناتك."};
                break;
            case "bn":
                messages = new String[]{"", "ডিবাগার সনাক্ত করা হয়েছে।", "ডেভেলপার মোড (USB ডিবাগিং) চালু আছে। গেম খেলতে অনুগ্রহ করে সেটিংসে এটি বন্ধ করুন।", "মেমরি টেম্পারিং (Frida, ইত্যাদি) সনাক্ত করা হয়েছে।", "রুটেড ডিভাইস।", "সিস্টেম টেম্পারিং (Magisk/KernelSU) সনাক্ত করা হয়েছে।", "অননুমোদিত চিটিং/ম্যাক্রো অ্যাপ সনাক্ত করা হয়েছে।", "মেমরি টেম্পারিং অ্যাপ (Game Guardian, ইত্যাদি) সনাক্ত করা হয়েছে।", "অ্যাপের অবৈধ সংস্করণ সনাক্ত করা হয়েছে। আপনার ডেটা সুরক্ষিত রাখতে অনুগ্রহ করে অ্যাপটির অফিসিয়াল সংস্করণ ডাউনলোড করুন।"};
                break;
            case "hi":
                messages = new String[]{"", "डिबगर का पता चला है।", "डेवलपर मोड (USB डिबगिंग) सक्षम है। गेम खेलने के लिए कृपया इसे सेटिंग में अक्षम करें।", "मेमोरी में छेड़छाड़ (Frida आदि) का पता चला है।", "रूटेड डिवाइस।", "सिस्टम में छेड़छाड़ (Magisk/KernelSU) का पता चला है।", "अनधिकृत चीटिंग/मैक्रो ऐप का पता चला है।", "मेमोरी में छेड़छाड़ करने वाले ऐप (Game Guardian आदि) का पता चला है।", "अमान्य ऐप संस्करण का पता चला है। अपने डेटा को सुरक्षित रखने के लिए कृपया ऐप का आधिकारिक संस्करण डाउनलोड करें।"};
                break;
            // Unlisted languages reuse the English messages.
            default:
                messages = new String[]{"", "Debugger detected.", "Developer mode (USB debugging) is enabled. Please disable it in settings to play the game.", "Memory tampering (Frida, etc.) detected.", "Rooted device.", "System tampering (Magisk/KernelSU) detected.", "Unauthorized cheating/macro app detected.", "Memory tampering app (Game Guardian, etc.) detected.", "Invalid app version detected. Please download the official version of the app to keep your data safe."};
                break;
        }
        // Codes outside the array fall back to entry 0. For example, errorCode 9 or -1 gives index
        // 0, while 3 gives the memory-tampering message.
        return messages[(errorCode < 0 || errorCode >= messages.length) ? 0 : errorCode];
    }

    /**
     * Returns a format string with one %d slot, which the alert fills with the seconds left.
     * Unlisted languages get the English text.
     */
    public static String getLocalizedTimerCountMessage(String lang) {
        String message;
        switch (lang) {
            case "ko": message = "%d초 후 앱이 안전하게 종료됩니다."; break;
            case "ja": message = "%d秒後にアプリが安全に終了します。"; break;
            case "zh":
                if (IsChinaMainLandLanguage())
                {
                    message = "应用将在 %d 秒后安全关闭。";
                    break;
                }
                message = "應用程式將在 %d 秒後安全關閉。";
                break;
            case "en":
                message = "The app will safely close in %d seconds.";
                break;
            case "es":
                message = "La aplicación se cerrará de forma segura en %d segundos.";
                break;
            case "fr":
                message = "L'application se fermera en toute sécurité dans %d secondes.";
                break;
            case "pt":
                message = "O aplicativo será encerrado com segurança em %d segundos.";
                break;
            case "ru":
                message = "Приложение безопасно закроется через %d сек.";
                break;
            case "id":
                message = "Aplikasi akan ditutup dengan aman dalam %d detik.";
                break;
            case "in":
                message = "Aplikasi akan ditutup dengan aman dalam %d detik.";
                break;
            case "ur":
                message = "ایپ %d سیکنڈ میں محفوظ طریقے سے بند ہو جائے گی۔";
                break;
            case "ar":
                message = "سيتم إغلاق التطبيق بأمان خلال %d ثوانٍ.";
                break;
            case "bn":
                message = "অ্যাপটি %d সেকেন্ডের মধ্যে নিরাপদে বন্ধ হয়ে যাবে।";
                break;
            case "hi":
                message = "ऐप %d सेकंड में सुरक्षित रूप से बंद हो जाएगा।";
                break;
            default:
                message = "The app will safely close in %d seconds.";
                break;
        }
        return message;
    }
}
