/*
 * Derives the device identity hash from the platform ID when it looks like a real 16-hex-digit
 * value, otherwise from the saved installation ID. A versioned label plus a source tag are hashed,
 * so the two sources cannot produce the same input and the same inputs always give the same
 * identity.
 */
package cn.solrinex.display;

import java.util.Locale;

/** 设备授权身份计算。 */
final class LicenseIdentity {
    static String fingerprint(String androidId, String installationId) throws Exception {
        String platform = androidId == null ? "" : androidId.trim().toLowerCase(Locale.US);
        // 补齐前导零到 16 位。
        if (platform.matches("[a-f0-9]{1,16}")) {
            // Short hex values are left-padded, e.g. "abc" becomes thirteen zeros then "abc".
            while (platform.length() < 16) {
                platform = "0" + platform;
            }
        }
        // All-zero, all-f and the listed constant are treated as unusable.
        boolean usablePlatform = platform.matches("[a-f0-9]{16}")
            && !platform.equals("0000000000000000")
            && !platform.equals("9774d56d682e549c")
            && !platform.equals("ffffffffffffffff");
        // Fails only when neither source is usable; an installation ID must have at least 16
        // characters.
        if (!usablePlatform && (installationId == null || installationId.length() < 16)) {
            throw new Exception("Missing installation identity");
        }
        String material = "caiying-device-identity-v2\n"
            + (usablePlatform ? "android\n" + platform : "installation\n" + installationId);
        return LicenseWire.hash(material.getBytes("UTF-8"));
    }
}
