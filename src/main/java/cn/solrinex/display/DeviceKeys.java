/*
 * Supplies the device's RSA key pair. From API 23 on, the pair comes from ModernDeviceKeys, found
 * by name and called as a static method. Below that, the pair lives as encoded strings in the
 * given preferences and is created on first use. The context argument is not read.
 */
package cn.solrinex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

final class DeviceKeys {
    static KeyPair load(Context context, SharedPreferences preferences) throws Exception {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Class<?> owner = Class.forName("cn.solrinex.display.ModernDeviceKeys");
                Method method = owner.getMethod("load", SharedPreferences.class);
                return (KeyPair) method.invoke(null, preferences);
            } catch (InvocationTargetException error) {
                throw new Exception("设备安全密钥不可用，请联系供应商", error.getCause());
            }
        }
        String privateKey = preferences.getString("devicePrivateKey", "");
        if (privateKey.length() > 0) {
            PrivateKey storedPrivate = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(LicenseWire.decode(privateKey)));
            PublicKey storedPublic = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(LicenseWire.decode(preferences.getString("devicePublicKey", ""))));
            return new KeyPair(storedPublic, storedPrivate);
        }
        // A public key or storage marker with no private key means a pair existed before. The
        // method fails here instead of creating a new pair that would not match the old one.
        if (preferences.getString("devicePublicKey", "").length() > 0 ||
                preferences.getString("deviceKeyStorage", "").length() > 0)
            throw new Exception("设备密钥缺失，请联系供应商恢复授权");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // commit() writes synchronously and returns false on failure. The pair is returned only
        // after all three entries are stored, so later calls rebuild it from them.
        if (!preferences.edit().putString("devicePrivateKey", LicenseWire.encode(pair.getPrivate().getEncoded()))
                .putString("devicePublicKey", LicenseWire.encode(pair.getPublic().getEncoded()))
                .putString("deviceKeyStorage", "legacy-private").commit())
            throw new Exception("设备密钥保存失败");
        return pair;
    }
}
