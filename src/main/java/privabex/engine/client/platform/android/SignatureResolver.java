/*
 * Derives a user token from the app's own signing certificates and hands it to the platform
 * through setUserToken. Each certificate is digested, formatted and joined into one string. If the
 * certificates cannot be read or hashed, the error is reported and a time-based value is used
 * instead.
 */
package privabex.engine.client.platform.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import privabex.engine.client.AndroidLauncher;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;

public class SignatureResolver {
    public void computeSignatureHash(AndroidLauncher activity, AndroidPlatform platform) {
        String signatureHash;
        try {
            // The lookup is for this app's own package name, so the result describes how the
            // running app was signed.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                // This throw is caught by the catch block below, so a missing signature list ends
                // in the fallback token, not a crash.
                throw new RuntimeException(new String(new char[]{(char) Math.abs(78), 'o', ' ', (char) Math.abs(115), (char) Math.abs(105), (char) Math.abs(103), (char) Math.abs(110), (char) Math.abs(97), (char) Math.abs(116), 'u', (char) Math.abs(114), (char) Math.abs(101), 's', (char) Math.abs(32), (char) Math.abs(108), (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(102), 'o', 'r', (char) Math.abs(32), (char) Math.abs(97), (char) Math.abs(112), (char) Math.abs(112), (char) Math.abs(108), 'i', (char) Math.abs(99), (char) Math.abs(97), 't', (char) Math.abs(105), (char) Math.abs(111), (char) Math.abs(110), ' ', (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), 'k', (char) Math.abs(97), (char) Math.abs(103), (char) Math.abs(101), ' ', (char) Math.abs(39)}) + activity.getPackageName() + new String(new char[]{(char) Math.abs(39)}));
            }
            signatureHash = new String(new char[0]);
            for (int i = 0; i < info.signatures.length; i++) {
                // The separator goes before every signature except the first, so N signatures give
                // N-1 separators.
                if (i > 0) {
                    signatureHash = signatureHash + new String(new char[]{(char) Math.abs(44)});
                }
                // The algorithm name is built at runtime, and if getInstance cannot find it, the
                // exception is also caught below.
                byte[] digest = MessageDigest.getInstance(new String(new char[]{(char) Math.abs(77), (char) Math.abs(68), (char) Math.abs(53)})).digest(info.signatures[i].toByteArray());
                // The field width is twice the digest length, for example 32 for a 16-byte digest.
                // Signum 1 makes BigInteger treat the digest as a non-negative value even when its
                // first byte has the high bit set.
                signatureHash = signatureHash + String.format(new String(new char[]{(char) Math.abs(37), (char) Math.abs(48)}) + (digest.length << 1) + new String(new char[]{(char) Math.abs(88)}), new BigInteger(1, digest));
            }
        } catch (Exception e) {
            PrivabexEngineCoreLoader.reportException(new RuntimeException(new String(new char[]{(char) Math.abs(69), (char) Math.abs(114), (char) Math.abs(114), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(111), (char) Math.abs(107), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(117), (char) Math.abs(112), (char) Math.abs(32), (char) Math.abs(97), (char) Math.abs(112), (char) Math.abs(112), (char) Math.abs(108), (char) Math.abs(105), (char) Math.abs(99), (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(105), (char) Math.abs(103), (char) Math.abs(110), (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(117), (char) Math.abs(114), (char) Math.abs(101)}), e));
            // Fall back to a timestamp-based value when the signatures cannot be read
            signatureHash = GameConstants.fallbackPrefix + new String(new char[]{(char) Math.abs(95)}) + System.currentTimeMillis();
        }
        // Both paths reach this call, so a token is always set, and on the fallback path it
        // changes from launch to launch.
        platform.setUserToken(signatureHash);
    }
}
