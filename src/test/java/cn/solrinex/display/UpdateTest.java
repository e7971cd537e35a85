/*
 * End-to-end tests of the update flow: a local update server from stubs is started on a fixed port
 * with a release file and an access token, then the app is started and driven through its menu and
 * dialogs. Outcomes are awaited by polling for a toast or dialog text for up to 15 seconds. The
 * server is stopped after each test. The closing tests call UpdateRelease directly to check
 * release fields, token extraction and the verified copy.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.solrinex.stubs.StubServer;
import cn.solrinex.stubs.UpdateServer;

/** Updates from the update-server stand-in (stubs/update), through MainActivity and AppUpdater. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPackages.class)
public class UpdateTest {
  /**
   * The access token the server is started with; passing a different one tests the mismatch path.
   */
  private static final String TOKEN = "67c529f4af5afcb0821f17f8143b2ef57f6fc740bfd4c8da";
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private StubServer server;
  private MainActivity activity;

  @After
  public void stop() {
    // Stopping the server after every test frees the fixed port for the next one.
    if (server != null) server.stop();
  }

  /** A release file beside a copy of the package it announces. */
  private Path release(String apk) throws Exception {
    // The package is copied into a temporary folder beside a release.json naming it, so tests can
    // alter the bytes without touching the build output.
    Path copy = temp.getRoot().toPath().resolve("update.apk");
    Files.copy(Paths.get(apk), copy);
    Path release = copy.resolveSibling("release.json");
    Files.writeString(release, new JSONObject().put("notes", "说明").put("apk", "update.apk").toString());
    return release;
  }

  private void start(Path release, String token) throws Exception {
    server = UpdateServer.start(27002, release, token);
    activity = Host.start();
  }

  private void checkByHand() throws Exception {
    Host.key(activity, KeyEvent.KEYCODE_MENU);
    Host.pump(300);
    // Fails at once if the menu has no item with this exact label, which includes the current
    // version 1.0.
    assertTrue(Host.click(activity, "检查更新（当前版本 1.0）"));
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Any wait longer than 15000 ms fails the test instead of hanging.
    assertTrue(Host.until(done, 15000));
  }

  private static void awaitToast(String text) throws InterruptedException {
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private static void awaitDialog(String text) throws InterruptedException {
    await(() -> Host.dialog() != null && Host.texts(Host.dialog().getWindow().getDecorView()).contains(text));
  }

  @Test
  public void manualCheckWithNothingNewReportsTheLatestVersion() throws Exception {
    // The release announces this build's own resource package, so nothing newer is offered.
    start(release("target/resources.ap_"), TOKEN);
    checkByHand();
    awaitToast("当前已是最新版本（1.0）");
  }

  @Test
  public void updateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
    start(Paths.get("stubs/update/release.json"), TOKEN);
    checkByHand();
    awaitDialog("彩映有新版本 1.1");
    assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("本地更新服务的测试版本。"));
    Host.click(activity, "下载更新");
    // Installs are not yet allowed, so after the download the app asks for permission instead of
    // opening the installer.
    awaitDialog("允许安装彩映更新");
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
        .filter(d -> d instanceof ProgressDialog).findFirst().get();
    // The progress dialog already reads 100, so the whole download is counted before the
    // permission prompt.
    assertEquals(100, progress.getProgress());
    Host.click(activity, "打开设置");
    Host.pump(100);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Grants installs and returns RESULT_OK as the settings page would; this is what lets the
    // installer step continue.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    Host.pump(500);
    Intent installer = shadowOf(activity).getNextStartedActivity();
    Uri uri = Uri.parse("content://cn.solrinex.display.updates/update.apk");
    // The installer gets a content URI from the app's own provider with the APK MIME type, and the
    // bytes served there must equal the released package.
    assertEquals(uri, installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    try (InputStream served = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(Files.readAllBytes(Paths.get("target/update/update.apk")), served.readAllBytes());
    }
  }

  @Test
  public void corruptedOrForeignDownloadsAreRefused() throws Exception {
    Path release = release("target/update/update.apk");
    Path apk = release.resolveSibling("update.apk");
    start(release, TOKEN);
    checkByHand();
    awaitDialog("彩映有新版本 1.1");
    byte[] data = Files.readAllBytes(apk);
    // Flipping one bit in the middle keeps the size but breaks verification.
    data[data.length / 2] ^= 1;
    Files.write(apk, data);
    Host.click(activity, "下载更新");
    awaitToast("更新失败：连接失败或安装包校验失败，请重试");
    // The right version, but not signed with the installed app's key.
    unsigned(Paths.get("target/update/update.apk"), apk);
    // The same failure toast text appears again, so the old toast is cleared first; otherwise the
    // next await would pass at once.
    ShadowToast.reset();
    checkByHand();
    awaitDialog("彩映有新版本 1.1");
    Host.click(activity, "下载更新");
    awaitToast("更新失败：连接失败或安装包校验失败，请重试");
    // The log shows the package check refused this one, not the download.
    assertTrue(AppLog.snapshot().contains("AppUpdater.verifyPackage"));
    // A refused package is not left in the updates folder.
    assertFalse(new File(activity.getFilesDir(), "updates/update.apk").exists());
  }

  private static void unsigned(Path from, Path to) throws Exception {
    // Rebuilds the zip with every entry except those under META-INF/, so the copy carries none of
    // the signing files stored there.
    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(from.toFile());
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(to))) {
      for (java.util.zip.ZipEntry entry : java.util.Collections.list(zip.entries())) {
        if (entry.getName().startsWith("META-INF/")) continue;
        out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
        out.write(zip.getInputStream(entry).readAllBytes());
      }
    }
  }

  @Test
  public void wrongTokenIsRefusedByTheServer() throws Exception {
    // The server expects a different token from the one the app sends, so the check is refused.
    start(Paths.get("stubs/update/release.json"), "another-token");
    checkByHand();
    awaitToast("检查失败：更新服务独立凭据不匹配");
  }

  @Test
  public void automaticCheckShowsTheUpdateWithoutAKey() throws Exception {
    start(Paths.get("stubs/update/release.json"), TOKEN);
    // Ten seconds of main-looper time let the scheduled automatic check run, so the dialog appears
    // without any key press.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    awaitDialog("彩映有新版本 1.1");
  }

  @Test
  public void packageReplacedPostsTheNoticeAndStartsTheApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The broadcast is limited to this package; idling the looper delivers it before the notice
    // and started activity are checked.
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("彩映已更新", shadowOf(notices).getNotification(37).extras.getString("android.title"));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  private static String body(String sha, long size, String extra) {
    // Builds a release reply for package version 2 ("1.1"). extra is inserted before the closing
    // brace, so it must begin with a comma.
    return "{\"available\":true,\"package\":\"cn.solrinex.display\",\"version_code\":2,\"version_name\":\"1.1\","
        + "\"min_sdk\":21,\"sha256\":\"" + sha + "\",\"size\":" + size + extra + "}";
  }

  private static void refused(String body, String message) {
    try {
      new UpdateRelease(body);
      fail(body);
    } catch (Exception error) {
      assertEquals(message, error.getMessage());
    }
  }

  @Test
  public void releaseFieldsAreChecked() throws Exception {
    String sha = "ab".repeat(32);
    // Without a download_url field the release keeps an empty string.
    UpdateRelease release = new UpdateRelease(body(sha, 5, ",\"notes\":\"n\""));
    assertEquals(2, release.code);
    assertEquals("1.1", release.name);
    assertEquals("n", release.notes);
    assertEquals("", release.downloadUrl);
    // The extra adds "available":false and the replace removes the true value, so a release that
    // is not available is refused.
    refused(body(sha, 5, ",\"available\":false").replace("\"available\":true,", ""), "更新信息无效");
    refused(body(sha, 5, "").replace("cn.solrinex.display", "other.app"), "更新信息无效");
    // The digest must be lowercase hex; the same value in uppercase is refused.
    refused(body(sha.toUpperCase(), 5, ""), "更新信息无效");
    // Sizes above MAX_SIZE and a size of zero are both refused.
    refused(body(sha, UpdateRelease.MAX_SIZE + 1, ""), "更新信息无效");
    refused(body(sha, 0, ""), "更新信息无效");
    // A plain-http download URL fails with its own message, separate from the general
    // invalid-release one.
    refused(body(sha, 5, ",\"download_url\":\"http://upgrade.example/a.apk\""), "Invalid CDN URL");
  }

  @Test
  public void tokenComesOnlyFromTheUpdateOrigin() throws Exception {
    // A bare name and an empty token value are passed over, and the token with a value is taken.
    assertEquals(TOKEN, UpdateRelease.token(UpdateRelease.ORIGIN + "/?a&token=&token=" + TOKEN));
    // Query names are percent-decoded before matching and + in a value becomes a space.
    assertEquals("a b", UpdateRelease.token(UpdateRelease.ORIGIN + "/?to%6Ben=a+b"));
    // A token on any other origin is refused before the query is read.
    refusedToken("https://other.example:27002/?token=x", "未配置官方更新服务");
    refusedToken(UpdateRelease.ORIGIN + "/?key=x", "更新服务缺少独立访问凭据");
  }

  private static void refusedToken(String url, String message) {
    try {
      UpdateRelease.token(url);
      fail(url);
    } catch (Exception error) {
      assertEquals(message, error.getMessage());
    }
  }

  @Test
  public void copyVerifiedKeepsOnlyTheAnnouncedBytes() throws Exception {
    byte[] data = "package".getBytes("UTF-8");
    String sha = UpdateRelease.hex(MessageDigest.getInstance("SHA-256").digest(data));
    File file = temp.newFile();
    long[] seen = {0};
    UpdateRelease.Progress progress = new UpdateRelease.Progress() {
      @Override public void bytes(long count) { seen[0] = count; }
      @Override public boolean cancelled() { return false; }
    };
    // "package" is 7 bytes; announced with its own digest and size, it is copied whole and
    // progress reports all 7.
    UpdateRelease.copyVerified(new ByteArrayInputStream(data), file, new UpdateRelease(body(sha, data.length, "")), progress);
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    assertEquals(data.length, seen[0]);
    // Announcing 8 bytes leaves the stream short and fails the digest check. Announcing 6 means
    // more data arrives than allowed and fails the size check. A wrong digest with the right size
    // fails the digest check.
    String[][] cases = {{sha, "8", "安装包校验失败，请重新下载"}, {sha, "6", "安装包大小不符"}, {"0".repeat(64), "7", "安装包校验失败，请重新下载"}};
    for (String[] c : cases) {
      try {
        UpdateRelease.copyVerified(new ByteArrayInputStream(data), file, new UpdateRelease(body(c[0], Long.parseLong(c[1]), "")), progress);
        fail(c[1]);
      } catch (Exception error) {
        assertEquals(c[2], error.getMessage());
        // After any refusal the partly written file is deleted.
        assertFalse(file.exists());
      }
    }
  }
}
