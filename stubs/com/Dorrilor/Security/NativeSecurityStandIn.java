/*
 * Stand-in for the game's native security library, as a Robolectric shadow of SecurityBridge's
 * natives: only the three that the Java code calls. The packet is [url, signature, timestamp,
 * salt, uuid, body]; the url comes from the system property "dorrilor.security.url" (no address is
 * fixed here, and without it no packet is made), the body carries the codes given, and the
 * signature is a SHA-256 over the other fields.
 */
package com.Dorrilor.Security;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

@Implements(SecurityBridge.class)
public class NativeSecurityStandIn {
    public static final String URL_SETTING = "dorrilor.security.url";

    @Implementation
    public static String[] GetSecurityLogResultPacket(Object appContext, int error1, int error2, String error3) {
        return packet(appContext, error1, error2, error3);
    }

    @Implementation
    public static String[] GetSecurityLogIntegrityPacket(Object appContext, int error1, int error2) {
        return packet(appContext, error1, error2, null);
    }

    @Implementation
    public static String GetSecurityModuleVersion() {
        return "stand-in 1.0";
    }

    private static String[] packet(Object appContext, int error1, int error2, String error3) {
        String url = System.getProperty(URL_SETTING);
        if (url == null) return null;
        try {
            JSONObject body = new JSONObject().put("error1", error1).put("error2", error2);
            if (error3 != null) body.put("error3", error3);
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            String salt = UUID.randomUUID().toString().replace("-", "");
            String uuid = UUID.nameUUIDFromBytes(((Context) appContext).getPackageName().getBytes(StandardCharsets.UTF_8)).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (url + "|" + timestamp + "|" + salt + "|" + uuid + "|" + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder signature = new StringBuilder();
            for (byte b : digest) signature.append(String.format("%02x", b));
            return new String[]{url, signature.toString(), timestamp, salt, uuid, body.toString()};
        } catch (JSONException | java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }
}
