/*
 * Holds one pairing token at a time: start issues a random 24-byte token, accept checks a
 * candidate and extends the idle window, and revoke clears it.
 */
package cn.solrinex.display;

import java.security.MessageDigest;
import java.security.SecureRandom;

final class PairingSession {
    static final long IDLE_MS = 5 * 60 * 1000L;
    static final long MAX_MS = 15 * 60 * 1000L;

    private String token = "";
    private long lastTouched;
    private long created;

    synchronized String start(long now) {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        token = LicenseWire.encode(bytes);
        lastTouched = now;
        created = now;
        return token;
    }

    synchronized void revoke() {
        token = "";
    }

    /**
     * The token expires after 5 idle minutes, after 15 minutes in total, or if the clock goes
     * backwards. A wrong candidate returns false but keeps the token; isEqual compares the bytes
     * in constant time.
     */
    synchronized boolean accept(String candidate, long now) throws Exception {
        if (token.length() == 0 ||
                now < created ||
                now - created >= MAX_MS ||
                now - lastTouched >= IDLE_MS) {
            revoke();
            return false;
        }
        if (candidate == null || !MessageDigest.isEqual(
                token.getBytes("US-ASCII"),
                candidate.getBytes("US-ASCII")
        )) {
            return false;
        }
        lastTouched = now;
        return true;
    }
}
