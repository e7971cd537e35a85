/*
 * Builds and checks the signed strings a device works with, using an unpadded URL-safe base64 and
 * lowercase hex SHA-256 digests. A device is identified by the hash of its decoded public key.
 * Device and request messages are newline-joined fields, and sign returns an RSA SHA-256 signature
 * over them. License tokens are three-part JWTs: token verifies the signature with a key chosen by
 * the header's key ID, then checks the claims against the caller's audience, device key and
 * expected purpose. The claim helpers accept flags stored either as booleans or as nonzero
 * integers.
 */
package cn.solrinex.display;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class LicenseWire {
    /**
     * Each character's index is its 6-bit value, so encode uses charAt and decode uses indexOf.
     */
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    // Unpadded URL-safe base64.
    static String encode(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte value : bytes) {
            // Older bits shift off the top of the int. This is harmless because at most 13
            // unwritten bits are held, and each read masks to 6 bits.
            buffer = (buffer << 8) | (value & 0xff);
            bits += 8;
            while (bits >= 6) {
                bits -= 6;
                output.append(ALPHABET.charAt((buffer >> bits) & 63));
            }
        }
        // The 2 or 4 leftover bits are padded with zeros on the right, and no '=' is added. For
        // example, the single byte 0xFF becomes the two characters "_w".
        if (bits > 0) {
            output.append(ALPHABET.charAt((buffer << (6 - bits)) & 63));
        }
        return output.toString();
    }

    // Rejects any input that does not re-encode to the same string.
    static byte[] decode(String value) throws Exception {
        // Caps the input at 16384 characters before any work is done.
        if (value == null || value.length() > 16384) {
            throw new Exception("Invalid encoding");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int index = 0; index < value.length(); index += 1) {
            int decoded = ALPHABET.indexOf(value.charAt(index));
            if (decoded < 0) {
                throw new Exception("Invalid encoding");
            }
            buffer = (buffer << 6) | decoded;
            bits += 6;
            // Fewer than 8 bits left over at the end are dropped. A length of 4n+1 characters, or
            // nonzero trailing bits, therefore re-encodes differently and fails the check below.
            if (bits >= 8) {
                bits -= 8;
                output.write((buffer >> bits) & 255);
            }
        }
        byte[] bytes = output.toByteArray();
        // Each byte string has exactly one accepted text. For example, "AB" decodes to one zero
        // byte, which re-encodes to "AA", so "AB" is rejected.
        if (!encode(bytes).equals(value)) {
            throw new Exception("Invalid encoding");
        }
        return bytes;
    }

    /**
     * Returns the 64-character lowercase hex of the digest, high nibble first.
     */
    static String hash(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder output = new StringBuilder();
        for (byte value : digest) {
            output.append("0123456789abcdef".charAt((value >> 4) & 15));
            output.append("0123456789abcdef".charAt(value & 15));
        }
        return output.toString();
    }

    /**
     * The ID hashes the decoded key bytes, not the text. A non-canonical key throws in decode.
     */
    static String id(String deviceKey) throws Exception {
        return hash(decode(deviceKey));
    }

    static byte[] deviceMessage(
        String deviceKey,
        String challenge,
        String attestationReceipt
    ) throws Exception {
        // The fields follow a fixed version tag, one per line. Only the receipt's hex hash goes
        // into the message, not the receipt itself.
        return (
            "caiying-device-v1\n"
                + deviceKey
                + "\n"
                + challenge
                + "\n"
                + hash(attestationReceipt.getBytes("UTF-8"))
        ).getBytes("US-ASCII");
    }

    static byte[] requestMessage(
        String method,
        String path,
        String timestamp,
        String nonce,
        String body
    ) throws Exception {
        // Uses the same layout as deviceMessage, under a request tag, with the body replaced by
        // its hash.
        return (
            "caiying-request-v1\n"
                + method
                + "\n"
                + path
                + "\n"
                + timestamp
                + "\n"
                + nonce
                + "\n"
                + hash(body.getBytes("US-ASCII"))
        ).getBytes("UTF-8");
    }

    /**
     * The signature is returned in the same unpadded URL-safe form that keys and tokens use.
     */
    static String sign(PrivateKey key, byte[] message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(message);
        return encode(signature.sign());
    }

    /**
     * Reads the payload's typ without verifying the signature. token is what checks it.
     */
    static String purpose(String jwt) throws Exception {
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) {
            throw new Exception("Invalid token");
        }
        return new JSONObject(new String(decode(parts[1]), "UTF-8"))
            .getString("typ");
    }

    /**
     * True only for a version 2 entitlement of kind buyout. Null claims give false.
     */
    static boolean lifetime(JSONObject claims) {
        return claims != null
            && claims.optString("typ").equals("entitlement")
            && claims.optInt("certificate_version") == 2
            && claims.optString("kind").equals("buyout");
    }

    /**
     * The flag counts as set when it is true or a nonzero integer.
     */
    static boolean disabled(JSONObject claims) {
        return claims.optBoolean("disabled", false)
            || claims.optInt("disabled", 0) != 0;
    }

    /**
     * Reactivation also requires the token to be disabled.
     */
    static boolean reactivationAllowed(JSONObject claims) {
        return disabled(claims)
            && (claims.optBoolean("reactivation_allowed", false)
                || claims.optInt("reactivation_allowed", 0) != 0);
    }

    static JSONObject token(
        String jwt,
        String keyblob,
        String deviceKey,
        String audience,
        String expected
    ) throws Exception {
        if (jwt == null || jwt.length() > 16384) {
            throw new Exception("Invalid license");
        }
        // Limit -1 keeps trailing empty parts, so a token with an extra dot yields four parts and
        // is rejected.
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) {
            throw new Exception("Invalid license");
        }
        JSONObject header =
            new JSONObject(new String(decode(parts[0]), "UTF-8"));
        String keyId = header.getString("kid");
        if (!keyId.matches("[A-Za-z0-9_-]{1,48}")) {
            throw new Exception("Invalid key ID");
        }
        // A JSON key blob maps key IDs to keys; a plain blob is the single default key.
        String publicKey = keyblob.startsWith("{")
            ? new JSONObject(keyblob).getString(keyId) : keyblob;
        // A plain blob accepts only the default key ID. With a JSON blob, getString throws if the
        // ID is missing.
        if (!keyblob.startsWith("{") && !keyId.equals("caiying-1")) {
            throw new Exception("Unknown key ID");
        }
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(decode(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signature covers the header and payload text exactly as received, not re-serialized
        // JSON.
        verifier.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
        if (!verifier.verify(decode(parts[2]))) {
            throw new Exception("Invalid signature");
        }
        JSONObject claims =
            new JSONObject(new String(decode(parts[1]), "UTF-8"));
        // An unknown expected purpose, or a negative iat, is rejected before the other claims are
        // compared.
        if (
            claims.getLong("iat") < 0
            || (!expected.equals("license")
                && !expected.equals("update")
                && !expected.equals("entitlement"))
        ) {
            throw new Exception("Invalid token purpose");
        }
        // sub must equal the hash of the decoded device key, which ties the token to the
        // device_key claim.
        if (
            !header.getString("alg").equals("RS256")
                || !header.getString("typ").equals("JWT")
                || !claims.getString("iss").equals("caiying-license-v1")
                || !claims.getString("aud").equals(audience)
                || !claims.getString("typ").equals(expected)
                || !claims.getString("sub").equals(id(deviceKey))
                || !claims.getString("device_key").equals(deviceKey)
                || claims.getInt("generation") < 1
        ) {
            throw new Exception("Invalid license claims");
        }
        // An entitlement must be a lifetime buyout with no exp and a null trial_end. Every other
        // purpose needs exp after iat.
        if (expected.equals("entitlement")) {
            if (
                !lifetime(claims)
                    || claims.has("exp")
                    || !claims.isNull("trial_end")
            ) {
                throw new Exception("Invalid entitlement");
            }
        } else if (claims.getLong("exp") <= claims.getLong("iat")) {
            throw new Exception("Invalid license time");
        }
        // A license must be a trial or a buyout, must last at most 604800 seconds, and as a trial
        // must not outlast trial_end. For example, iat 1000 with exp 605801 spans 604801 seconds
        // and fails.
        if (
            expected.equals("license")
                && (!claims.getString("kind").equals("trial")
                    && !claims.getString("kind").equals("buyout")
                    || claims.getLong("exp") - claims.getLong("iat") > 604800
                    || (
                        claims.getString("kind").equals("trial")
                            && claims.getLong("exp") > claims.getLong("trial_end")
                    ))
        ) {
            throw new Exception("Invalid license duration");
        }
        return claims;
    }
}
