package cn.solrinex.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part of a device's package manager, which Robolectric's cannot do on the JVM: the
 * certificates of an APK's JAR signature, read from the file, for the installed app
 * (target/resources.ap_, signed by the build) and for any archive the app asks about. Enabled with
 * {@code @Config(shadows = HostPackages.class)}.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
  /** Registers the installed app's signing certificate, as a device reports it. */
  static void install(Context context) {
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .signatures = signers("target/resources.ap_");
  }

  /** The manifest's fields as Robolectric reads them, with the signers of the file itself. */
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
    return info;
  }

  static Signature[] signers(String path) {
    Set<Signature> found = new LinkedHashSet<>();
    try (JarFile jar = new JarFile(path, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        try (InputStream input = jar.getInputStream(entry)) {
          input.readAllBytes();
        }
        CodeSigner[] signers = entry.getCodeSigners();
        for (CodeSigner signer : signers == null ? new CodeSigner[0] : signers) {
          found.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
      }
    } catch (Exception error) {
      return null;
    }
    return found.toArray(new Signature[0]);
  }
}
