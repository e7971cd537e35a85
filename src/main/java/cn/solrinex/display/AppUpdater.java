/*
 * Checks a remote update service for a newer build of the app, downloads the package into
 * app-private storage, verifies it against the installed app and opens the system installer.
 * check() runs the request on a single-thread worker and posts the result to the UI Handler, where
 * a dialog can start download(). download() streams into a part file, verifies version and
 * signatures, renames it and calls install(). The busy flag, set and cleared on the UI thread,
 * stops a check and a download from overlapping, and the volatile cancelled and closed flags let
 * the worker stop. Activity results for the two request codes are handled by permissionResult()
 * and installResult().
 */
package cn.solrinex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Request codes passed to startActivityForResult: this one for the unknown-sources settings
     * screen, the next one for the package installer.
     */
    static final int INSTALL_PERMISSION = 730;
    static final int INSTALL_REQUEST = 731;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final String source;
    private final LicenseClient licensing;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so posted results
     * run on the thread that built this object.
     */
    private final Handler ui = new Handler();
    /**
     * One worker thread runs checks and downloads one after another; close() shuts it down with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set on the UI thread when a check or download starts and cleared in the runnables the worker
     * posts back, on success and on failure alike.
     */
    private boolean busy;
    private boolean foreground;
    /**
     * Volatile because stopDownload and close write them on the UI thread while the worker and the
     * progress callback read them.
     */
    private volatile boolean cancelled, closed;
    /**
     * Incremented when a download starts and again when it ends. A stale timeout runnable then
     * sees a different value and does nothing: start gives 1, finish makes it 2, and the 15-minute
     * timer compares 1 with 2 and skips.
     */
    private int downloadGeneration;
    /**
     * Holds the connection in use so stopDownload can disconnect it from another thread and
     * unblock the worker's read.
     */
    private volatile HttpURLConnection downloadConnection;
    /**
     * Release whose package is downloaded and verified and is waiting for the installer; cleared
     * when the user declines or the installer returns.
     */
    private UpdateRelease pending;

    AppUpdater(Activity activity, SharedPreferences prefs, String source, LicenseClient licensing) {
        this.activity = activity;
        this.prefs = prefs;
        this.source = source;
        this.licensing = licensing;
    }

    /**
     * Gates visible(), so toasts and dialogs appear only while the host has marked itself as in
     * the foreground.
     */
    void foreground(boolean value) { foreground = value; }

    private void stopDownload() {
        // Set before disconnecting, so the copy loop's cancelled() callback and the later checks
        // in download() treat the resulting I/O error as a stop rather than a failure.
        cancelled = true;
        final HttpURLConnection connection = downloadConnection;
        downloadConnection = null;
        if (connection != null) {
            // disconnect() runs on its own thread so the caller, usually the UI thread, does not
            // wait while the socket shuts down.
            new Thread(new Runnable() {
                @Override public void run() {
                    try { connection.disconnect(); } catch (Exception ignored) { }
                }
            }, "caiying-update-stop").start();
        }
    }

    private void resumeDisplay() {
        if (activity instanceof MainActivity) ((MainActivity) activity).resumeAfterUpdate();
    }

    void close() {
        // closed is set first so the worker and any posted runnable that still runs see it;
        // removeCallbacksAndMessages then drops queued results and the pending download timeout.
        closed = true;
        stopDownload();
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the installed versionName for display, or a fixed placeholder text if the package
     * lookup throws.
     */
    String version() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "未知";
        }
    }

    private boolean visible() {
        return !closed && !activity.isFinishing() && foreground;
    }

    private void message(String text) {
        if (visible()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Gates run in order: the service notice must be accepted when licensing is enabled, no check
     * or download may be running, and automatic checks are limited to one per 86_400_000 ms (24
     * hours). Only manual checks show toasts for these refusals and for the result.
     */
    void check(final boolean manual) {
        if (licensing.enabled() && !prefs.getBoolean("serviceNoticeAcceptedV1", false)) {
            if (manual) message("请先阅读并同意使用说明");
            return;
        }
        if (closed || busy) {
            if (manual) message("正在检查或下载更新，请稍候");
            return;
        }
        // A missing timestamp reads as 0, so the first automatic check always proceeds. With a
        // check three hours ago the difference is 10_800_000, below the limit, so it returns.
        if (!manual && System.currentTimeMillis() - prefs.getLong("updateChecked", 0) < 86_400_000L) return;
        busy = true;
        if (manual) message("正在检查更新…");
        AppLog.info("update.check.start", "manual=" + manual);
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The token is used only on the unlicensed path; in licensed mode it stays
                    // empty.
                    String token = licensing.enabled() ? "" : UpdateRelease.token(source);
                    String updateOrigin = ServiceEndpoints.updateOrigin();
                    // In licensed mode the origin must pass ServiceEndpoints.allowed before any
                    // request. Otherwise an IOException reaches safe() and shows the generic
                    // connection message.
                    if (licensing.enabled() && !ServiceEndpoints.allowed(new java.net.URL(updateOrigin), true)) {
                        throw new IOException("等待有效服务配置");
                    }
                    // Licensed mode asks the v2 endpoint through publicConnect without
                    // credentials; otherwise the v1 endpoint is called with the bearer token
                    // through connect().
                    HttpURLConnection connection = licensing.enabled()
                            ? publicConnect(updateOrigin + "/api/v2/app-update")
                            : connect("/api/v1/app-update", token);
                    final UpdateRelease release;
                    try {
                        int status = connection.getResponseCode();
                        AppLog.info("update.check.http", "status=" + status);
                        // Non-200 statuses become UpdateError, whose message safe() shows as is;
                        // 404 and 401 get their own texts, and any other status is included in the
                        // message.
                        if (status != 200) throw new UpdateError(status == 404 ? "服务器尚未开通更新服务"
                                : status == 401 ? "更新服务独立凭据不匹配" : "更新服务暂不可用（" + status + "）");
                        InputStream input = connection.getInputStream();
                        String body;
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[2048];
                            for (int length; (length = input.read(buffer)) != -1; ) {
                                // The body is capped at 16384 bytes. After 16000 bytes, a further
                                // 2048-byte chunk gives 18048 and throws before anything is
                                // written.
                                if (output.size() + length > 16384) throw new IOException("更新信息过大");
                                output.write(buffer, 0, length);
                            }
                            body = output.toString("UTF-8");
                        } finally { input.close(); }
                        JSONObject meta = new JSONObject(body);
                        // When available is false, release stays null and the UI reports up to
                        // date. Otherwise UpdateRelease parses the whole body.
                        release = meta.getBoolean("available") ? new UpdateRelease(body) : null;
                    } finally { connection.disconnect(); }
                    final int current = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(), 0).versionCode;
                    AppLog.info("update.check.ok", "installed=" + current
                            + " available=" + (release == null ? "none" : release.code));
                    // The timestamp is saved only after a successful check, so a failed automatic
                    // check is retried the next time check runs.
                    prefs.edit().putLong("updateChecked", System.currentTimeMillis()).apply();
                    ui.post(new Runnable() {
                        @Override public void run() {
                            // busy is cleared before the visibility test so a hidden activity does
                            // not leave the updater stuck.
                            busy = false;
                            if (!visible()) return;
                            // A dialog is offered only for a higher versionCode; a release needing
                            // a newer SDK is skipped, with a toast only for manual checks.
                            if (release != null && release.code > current) {
                                if (release.minSdk > Build.VERSION.SDK_INT) {
                                    if (manual) message("新版需要更高的 Android 版本，当前版本仍可使用");
                                    return;
                                }
                                // The size is shown in MiB with one decimal: 15_728_640 bytes /
                                // 1024 / 1024 gives 15.0.
                                new AlertDialog.Builder(activity)
                                        .setTitle("彩映有新版本 " + release.name)
                                        .setMessage("当前版本：" + version() + "\n下载大小："
                                                + String.format(Locale.CHINA, "%.1f", release.size / 1024.0 / 1024.0)
                                                + " MB\n\n" + release.notes
                                                + "\n\n下载后需在系统界面确认安装，原有设置会保留。")
                                        .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) { download(release); }
                                        })
                                        .setNegativeButton("稍后", new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) { resumeDisplay(); }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override public void onCancel(DialogInterface dialog) { resumeDisplay(); }
                                        })
                                        .show();
                            } else if (manual) {
                                message("当前已是最新版本（" + version() + "）");
                            }
                        }
                    });
                } catch (final Exception error) {
                    AppLog.error("update.check.failed", error);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            busy = false;
                            // Failures are logged every time, but only manual checks show a toast.
                            if (manual) message("检查失败：" + safe(error));
                        }
                    });
                }
            }
        });
    }

    /**
     * Redirects are not followed, so a 3xx response ends up as a non-200 status to the caller.
     * Authorization comes from licensing when it is enabled, otherwise from a Bearer header with
     * the token.
     */
    private HttpURLConnection connect(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new java.net.URL(ServiceEndpoints.updateOrigin() + path).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (licensing.enabled()) licensing.authorize(connection, true);
        else connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Maps errors to user text: UpdateError messages pass through, other IOExceptions get a retry
     * hint, and any other exception is reported as invalid data.
     */
    private static String safe(Exception error) {
        return error instanceof UpdateError ? error.getMessage()
                : error instanceof IOException ? "连接失败或安装包校验失败，请重试" : "更新信息或安装包无效";
    }

    /**
     * Extends IOException so the existing catch blocks handle it, while safe() tests for it first
     * to keep its message.
     */
    private static final class UpdateError extends IOException {
        UpdateError(String message) { super(message); }
    }

    /**
     * Same timeouts and no-redirect setting as connect(), but no authorization header is added.
     */
    private HttpURLConnection publicConnect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        return connection;
    }

    /**
     * Tries the release's own downloadUrl first. Any exception or non-200 response falls back to
     * the authenticated v1 endpoint for the release code.
     */
    private HttpURLConnection downloadConnect(UpdateRelease release, String token) throws Exception {
        if (release.downloadUrl.length() > 0) {
            HttpURLConnection connection = null;
            try {
                connection = publicConnect(release.downloadUrl);
                // Stored before getResponseCode so stopDownload can abort a request that hangs
                // while connecting.
                downloadConnection = connection;
                if (connection.getResponseCode() == 200) return connection;
            } catch (Exception ignored) {
            }
            if (connection != null) connection.disconnect();
        }
        // Checked before the fallback so a stop during the first attempt does not open a second
        // connection.
        if (cancelled || closed) throw new IOException("下载已停止");
        downloadConnection = connect("/api/v1/app-update/apk/" + release.code, token);
        return downloadConnection;
    }

    private void download(final UpdateRelease release) {
        if (busy || closed) return;
        busy = true;
        cancelled = false;
        // The timeout is 15 * 60_000 = 900_000 ms. It fires only if this same download is still
        // running and was not already stopped.
        final int generation = ++downloadGeneration;
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                if (generation == downloadGeneration && busy && !closed && !cancelled) {
                    stopDownload();
                    message("下载超时，已停止；请重新检查更新");
                }
            }
        }, 15 * 60_000L);
        AppLog.info("update.download.start", "code=" + release.code + " bytes=" + release.size);
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("下载彩映 " + release.name);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        // Back or cancel goes through the cancel listener, which stops the transfer and resumes
        // the display just like the stop button.
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "停止下载",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        stopDownload();
                        resumeDisplay();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                stopDownload();
                resumeDisplay();
                AppLog.info("update.download.cancelled", "");
            }
        });
        dialog.show();
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    // ensureUpdate runs first on the worker; anything it throws takes the failure
                    // path below.
                    licensing.ensureUpdate();
                    String token = licensing.enabled() ? "" : UpdateRelease.token(source);
                    if (cancelled || closed)
                        throw new IOException("下载已停止");
                    File directory = new File(activity.getFilesDir(), "updates");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建下载目录");
                    // Data goes into a part file that is renamed only after verification, so
                    // update.apk only ever holds a complete package that has passed the checks.
                    File part = new File(directory, "update.part.apk");
                    File target = new File(directory, "update.apk");
                    HttpURLConnection connection = downloadConnect(release, token);
                    try {
                        if (connection.getResponseCode() != 200) throw new IOException("下载服务暂不可用");
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        try {
                            UpdateRelease.copyVerified(input, part, release, new UpdateRelease.Progress() {
                                // Starts at -1 so the first bytes() call always posts a value. The
                                // integer percent is computed from the release's size: 5_242_880
                                // of 10_485_760 bytes gives 50, and a UI post is made only when
                                // that value changes.
                                int percent = -1;
                                @Override public boolean cancelled() { return cancelled || closed; }
                                @Override public void bytes(long done) {
                                    final int next = (int) (done * 100 / release.size);
                                    if (next != percent) {
                                        percent = next;
                                        ui.post(new Runnable() {
                                            @Override public void run() { if (!closed) dialog.setProgress(next); }
                                        });
                                    }
                                }
                            });
                        } finally { input.close(); }
                    } finally {
                        // The connection is released and the field cleared whether the copy
                        // finished or threw.
                        connection.disconnect();
                        downloadConnection = null;
                    }
                    // Throws on any mismatch; the catch block then deletes the part file.
                    verifyPackage(part, release);
                    // A stop that arrives after verification still discards the file instead of
                    // installing it.
                    if (cancelled || closed) {
                        part.delete();
                        throw new IOException("下载取消");
                    }
                    // The old package is removed before the rename. Failure to delete or rename is
                    // reported as an error.
                    if (target.exists() && !target.delete()) throw new IOException("无法替换缓存");
                    if (!part.renameTo(target)) throw new IOException("无法保存安装包");
                    AppLog.info("update.download.verified", "code=" + release.code);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            busy = false;
                            // Bumping the generation disarms the pending timeout for this
                            // download.
                            downloadGeneration++;
                            if (!closed) dialog.dismiss();
                            pending = release;
                            // pending is kept even when the install is not opened here, so a later
                            // install() call can still use it.
                            if (visible() && !cancelled) install();
                        }
                    });
                } catch (final Exception error) {
                    // Any partial file is removed on every failure or stop, and a stop is not
                    // logged as an error.
                    new File(activity.getFilesDir(), "updates/update.part.apk").delete();
                    downloadConnection = null;
                    if (!cancelled) AppLog.error("update.download.failed", error);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            busy = false;
                            downloadGeneration++;
                            if (!closed) dialog.dismiss();
                            // The cancelled flag picks between the stopped message and the failure
                            // message built by safe().
                            message(cancelled ? "下载已停止，可以重新检查更新" : "更新失败：" + safe(error));
                        }
                    });
                }
            }
        });
    }

    /**
     * Accepts only a parseable archive with the installed package name, a versionCode equal to the
     * release code and above the installed one, a versionName equal to the release name, and a
     * non-empty signature set equal to the installed one. Any other case throws IOException.
     */
    private void verifyPackage(File apk, UpdateRelease release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo download = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (download == null || !installed.packageName.equals(download.packageName)
                || download.versionCode != release.code || download.versionCode <= installed.versionCode
                || !release.name.equals(download.versionName) || download.signatures == null || installed.signatures == null
                || download.signatures.length == 0
                || !signatureSet(download.signatures).equals(signatureSet(installed.signatures))) {
            throw new IOException("安装包版本或签名不符");
        }
    }

    /**
     * Comparing sets ignores signature order and duplicates.
     */
    private Set<String> signatureSet(Signature[] signatures) {
        Set<String> values = new HashSet<String>();
        for (Signature signature : signatures) values.add(signature.toCharsString());
        return values;
    }

    /**
     * canRequestPackageInstalls is called by reflection on API 26 and above. When installs are not
     * allowed, a dialog leads to the settings screen, whose result comes back under
     * INSTALL_PERMISSION.
     */
    void install() {
        if (pending == null || !visible()) return;
        try {
            if (Build.VERSION.SDK_INT >= 26 && !(Boolean) PackageManager.class
                    .getMethod("canRequestPackageInstalls").invoke(activity.getPackageManager())) {
                new AlertDialog.Builder(activity)
                        .setTitle("允许安装彩映更新")
                        .setMessage("请在系统设置中允许彩映安装应用，然后返回继续安装。")
                        .setPositiveButton("打开设置", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                try {
                                    activity.startActivityForResult(new Intent(
                                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                                } catch (Exception error) {
                                    AppLog.error("update.permission.open.failed", error);
                                    message("电视未提供此设置入口，请在系统设置中允许安装应用后重试");
                                }
                            }
                        })
                        .setNegativeButton("稍后", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Declining or cancelling clears pending so a later install() call
                                // does nothing.
                                pending = null;
                                resumeDisplay();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface d) {
                                pending = null;
                                resumeDisplay();
                            }
                        })
                        .show();
                return;
            }
            // The stored file is verified again from disk just before it is handed to the
            // installer.
            verifyPackage(new File(activity.getFilesDir(), "updates/update.apk"), pending);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // The package is passed as a content URI with a read grant rather than as a file path.
            intent.setDataAndType(Uri.parse("content://cn.solrinex.display.updates/update.apk"),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Falls back to ACTION_VIEW when no activity resolves ACTION_INSTALL_PACKAGE.
            if (intent.resolveActivity(activity.getPackageManager()) == null) intent.setAction(Intent.ACTION_VIEW);
            activity.startActivityForResult(intent, INSTALL_REQUEST);
            AppLog.info("update.installer.open", "code=" + pending.code);
        } catch (Exception error) {
            AppLog.error("update.installer.failed", error);
            message("无法打开安装界面，请检查电视是否允许安装应用");
        }
    }

    /**
     * Checks the permission again after the settings screen returns: if it is still denied,
     * pending is dropped and the display resumes; otherwise installation starts.
     */
    void permissionResult() {
        try {
            if (Build.VERSION.SDK_INT >= 26 && !(Boolean) PackageManager.class
                    .getMethod("canRequestPackageInstalls").invoke(activity.getPackageManager())) {
                pending = null;
                resumeDisplay();
                message("尚未允许安装应用，可稍后重新检查更新");
                return;
            }
            install();
        } catch (Exception error) {
            AppLog.error("update.permission.check.failed", error);
            message("无法确认安装权限，请在系统设置中检查");
        }
    }

    /**
     * pending is cleared for every result, so a later install needs a new check and download; only
     * a non-OK result shows a toast.
     */
    void installResult(int resultCode) {
        pending = null;
        if (resultCode != Activity.RESULT_OK) message("安装未完成，继续使用当前版本");
        resumeDisplay();
    }
}
