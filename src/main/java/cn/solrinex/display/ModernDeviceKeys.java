/*
 * Loads or creates the device's RSA signing identity using the Android keystore, and keeps the
 * encoded public key and a storage marker in shared preferences. load tries each path in a fixed
 * order: first a pair held wholly in the keystore, then a private key encrypted by a keystore
 * AES-GCM key, then a plaintext private key that it migrates into the encrypted form. It generates
 * a new keystore pair only when no public key is stored at all. The private helpers rebuild pairs
 * from encoded bytes, prove that two halves match by signing a random challenge, and seal or open
 * the private key in an iv.ciphertext envelope bound to the stored public key.
 */
package cn.solrinex.display;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ModernDeviceKeys {
    /**
     * Keystore alias of the signing pair; the keystore-rsa path throws if no entry exists under
     * this name.
     */
    private static final String RSA_ALIAS = "caiying.device.rsa.v1";
    /**
     * Alias of the AES key that wraps an imported private key; decryption depends on the key
     * stored under this exact name.
     */
    private static final String WRAP_ALIAS = "caiying.device.wrap.v1";

    /**
     * Every path either returns a pair or throws GeneralSecurityException, so once a public key is
     * stored, a failure never quietly falls through to a new identity.
     */
    public static KeyPair load(SharedPreferences preferences) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String storage = preferences.getString("deviceKeyStorage", "");
        String publicKey = preferences.getString("devicePublicKey", "");
        String wrapped = preferences.getString("devicePrivateKeyEncrypted", "");
        String legacy = preferences.getString("devicePrivateKey", "");
        if (storage.equals("keystore-rsa")) {
            if (!store.containsAlias(RSA_ALIAS)) throw new GeneralSecurityException("Signing key missing");
            KeyPair pair = new KeyPair(
                    store.getCertificate(RSA_ALIAS).getPublicKey(),
                    (PrivateKey) store.getKey(RSA_ALIAS, null)
            );
            // Comparing the stored public key with the certificate's key catches preferences that
            // do not belong to this keystore entry.
            if (!publicKey.equals(LicenseWire.encode(pair.getPublic().getEncoded()))) {
                throw new GeneralSecurityException("Signing identity mismatch");
            }
            return pair;
        }
        // A wrapped value is tried before the marker is checked, so it is used even if the marker
        // is absent; decrypt fails unless the public key string equals the AAD used at encryption.
        if (wrapped.length() > 0) {
            if (!store.containsAlias(WRAP_ALIAS)) throw new GeneralSecurityException("Wrapping key missing");
            byte[] privateBytes = decrypt((SecretKey) store.getKey(WRAP_ALIAS, null), wrapped, publicKey);
            try {
                return restored(publicKey, privateBytes);
            } finally {
                // The finally block clears the decoded PKCS#8 bytes whether restoration succeeds
                // or throws.
                Arrays.fill(privateBytes, (byte) 0);
            }
        }
        // The marker says wrapped but the ciphertext is gone; throwing stops the legacy and
        // generation paths from replacing the identity.
        if (storage.equals("keystore-wrapped")) throw new GeneralSecurityException("Encrypted identity missing");
        if (legacy.length() > 0) {
            // Migrate a plain stored private key to one wrapped by a keystore AES key.
            byte[] privateBytes = LicenseWire.decode(legacy);
            try {
                KeyPair pair = restored(publicKey, privateBytes);
                // The signing check proves that the stored private and public keys belong together
                // before anything is written.
                verify(pair);
                // The AES key is created on the first migration only; if it already exists, it is
                // reused.
                if (!store.containsAlias(WRAP_ALIAS)) {
                    KeyGenerator generator = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore"
                    );
                    generator.init(new KeyGenParameterSpec.Builder(
                            WRAP_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
                    generator.generateKey();
                }
                SecretKey key = (SecretKey) store.getKey(WRAP_ALIAS, null);
                String encrypted = encrypt(key, privateBytes, publicKey);
                // This round trip ensures preferences are rewritten only after decryption is shown
                // to reproduce the original bytes.
                byte[] restoredBytes = decrypt(key, encrypted, publicKey);
                try {
                    if (!MessageDigest.isEqual(privateBytes, restoredBytes)) {
                        throw new GeneralSecurityException("Migration verification failed");
                    }
                } finally {
                    Arrays.fill(restoredBytes, (byte) 0);
                }
                // commit is synchronous and reports success; the ciphertext, the marker and the
                // removal of the plaintext key go in one edit.
                boolean saved = preferences.edit()
                        .putString("devicePrivateKeyEncrypted", encrypted)
                        .putString("deviceKeyStorage", "keystore-wrapped")
                        .remove("devicePrivateKey")
                        .commit();
                if (!saved) throw new GeneralSecurityException("Migration save failed");
                return pair;
            } finally {
                Arrays.fill(privateBytes, (byte) 0);
            }
        }
        // A public key with no recoverable private key means an identity existed, so generating a
        // new one here would replace it.
        if (publicKey.length() > 0) {
            throw new GeneralSecurityException("Private key missing; preserve identity for recovery");
        }
        // The pair is 2048-bit RSA for SHA-256 with PKCS#1 signatures, matching the SHA256withRSA
        // check in verify; an existing alias is reused.
        if (!store.containsAlias(RSA_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
            );
            generator.initialize(new KeyGenParameterSpec.Builder(
                    RSA_ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            ).setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        KeyPair pair = new KeyPair(
                store.getCertificate(RSA_ALIAS).getPublicKey(),
                (PrivateKey) store.getKey(RSA_ALIAS, null)
        );
        verify(pair);
        // The public key and marker are saved only after verify passes, which sends later calls
        // down the first branch.
        boolean saved = preferences.edit()
                .putString("devicePublicKey", LicenseWire.encode(pair.getPublic().getEncoded()))
                .putString("deviceKeyStorage", "keystore-rsa")
                .commit();
        if (!saved) throw new GeneralSecurityException("Signing identity save failed");
        return pair;
    }

    /**
     * Rebuilds a software pair from the Base64 X.509 public key and raw PKCS#8 bytes; the caller
     * owns privateBytes and zeroes them.
     */
    private static KeyPair restored(String publicKey, byte[] privateBytes) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return new KeyPair(
                factory.generatePublic(new X509EncodedKeySpec(LicenseWire.decode(publicKey))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(privateBytes))
        );
    }

    /**
     * Signs 32 random bytes and verifies them with the public half, throwing if the halves differ.
     */
    private static void verify(KeyPair pair) throws Exception {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(challenge);
        byte[] value = signature.sign();
        signature.initVerify(pair.getPublic());
        signature.update(challenge);
        if (!signature.verify(value)) throw new GeneralSecurityException("Identity mismatch");
    }

    // Envelope format: base64(iv) "." base64(ciphertext); the public key is bound as AAD.
    private static String encrypt(SecretKey key, byte[] bytes, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks one, which getIV then reads for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad.getBytes("US-ASCII"));
        byte[] encrypted = cipher.doFinal(bytes);
        return LicenseWire.encode(cipher.getIV()) + "." + LicenseWire.encode(encrypted);
    }

    private static byte[] decrypt(SecretKey key, String envelope, String aad) throws Exception {
        // A limit of -1 keeps empty fields: "a.b" and "a." both give two parts, and any second dot
        // gives three, which is rejected.
        String[] parts = envelope.split("\\.", -1);
        if (parts.length != 2) throw new GeneralSecurityException("Invalid key envelope");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(128, LicenseWire.decode(parts[0]))
        );
        cipher.updateAAD(aad.getBytes("US-ASCII"));
        return cipher.doFinal(LicenseWire.decode(parts[1]));
    }
}
