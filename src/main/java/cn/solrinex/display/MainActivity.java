/*
 * Runs the full-screen TV display. It shows a splash, loads the bundled archive and history assets
 * with any cached or saved feed for the current endpoint, then keeps the board current by polling
 * snapshot or feed-sync endpoints on one network thread and, where the snapshot allows it, by a
 * push stream. UI state is changed only on the main thread through the ui Handler. Background work
 * compares the volatile generation counter and the destroyed flag before posting results, so
 * responses for a replaced endpoint or game selection are dropped. When licensing is enabled, a
 * license gate or dialog covers the board until LicenseClient reports active. A LAN settings
 * server reaches this activity through callUi for trial previews, presets and saved settings.
 */
package cn.solrinex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all display, licensing and network state. Fields without volatile are read and written only
 * on the main thread; the network executor gets copies captured before it starts.
 */
public class MainActivity extends Activity {
    /**
     * Built on the thread that creates the activity, so every Runnable posted here runs on the
     * main thread. Background code uses it to hand results back before touching fields or views.
     */
    final Handler ui = new Handler();
    /**
     * Single thread, so snapshot fetches, authorization probes and log reads run one at a time in
     * the order submitted. onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private TvBoard board;
    private SharedPreferences prefs;
    private LocalServer server;
    private AppUpdater updater;
    private RoutingClient routing;
    LicenseClient licenses;
    private DisplayConfig config;
    private Feed feed;
    private Feed historyFeed;
    private Feed archiveFeed;
    private View licenseGate;
    /**
     * Non-null once the license dialog has been built; callers check isShowing, because the
     * reference is kept after dismissal.
     */
    AlertDialog licenseDialog;
    /**
     * Set whenever one of this activity's dialogs opens and cleared by each dialog's dismiss
     * listener. The settings, local settings, boot and log dialogs refuse to open while it is
     * true, and onKeyDown hands keys to the framework.
     */
    boolean dialogOpen;
    /**
     * Volatile because the network thread reads it before it posts results or touches the license
     * client.
     */
    volatile boolean destroyed;
    PushClient push;
    /**
     * Last connection state reported by the current push client, used to spot a
     * connected-to-disconnected transition.
     */
    private boolean pushWasConnected;
    /**
     * Incremented by stopPush and by each startPush. A push listener keeps the serial it was
     * created with, so callbacks from a client that has since been closed or replaced fail
     * valid().
     */
    private int pushSerial;
    SplashView splash;
    /**
     * True between onResume and onPause. The periodic runnables stop rescheduling themselves once
     * it is false, and onResume starts them again.
     */
    boolean active;
    private boolean splashVisible = true;
    /**
     * Set by the first-frame callback after loadLocal and startServer have run. finishSplash and
     * poll wait for it in 100 ms steps.
     */
    boolean startupReady;
    private static final long SPLASH_MIN_MS = 2000L;
    /**
     * Leaves the splash only when the activity is resumed, startup is ready and the splash has
     * been up for SPLASH_MIN_MS. Example: startup ready at 600 ms elapsed gives remaining = 2000 -
     * 600 = 1400, so the runnable posts itself again after 1400 ms and then switches views.
     */
    private final Runnable finishSplash = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !active || !splashVisible) {
                return;
            }
            if (!startupReady) {
                ui.postDelayed(this, 100L);
                return;
            }
            long remaining = SPLASH_MIN_MS - splash.elapsed();
            if (remaining > 0L) {
                ui.postDelayed(this, remaining);
                return;
            }
            // splashVisible must be cleared before showLicensedDisplay, because redrawBoard,
            // reconcileLicenseDisplay and showTrialLicenseNotice all do nothing while the splash
            // is marked visible.
            splashVisible = false;
            showLicensedDisplay();
            AppLog.info("splash.finished", "elapsed_ms=" + splash.elapsed());
            splash = null;
            // With licensing enabled and the notice not yet accepted, the notice opens in its
            // required form. Refresh, startPush and checkLicense stay idle until it is accepted.
            if (!serviceAccepted()) {
                showServiceInfo(true);
            }
        }
    };
    /**
     * Keeps the configuration that was in force before a phone-started preview, so revertTrial can
     * restore it. trialTimeout reverts the preview 20 seconds after it starts unless it is
     * confirmed.
     */
    private final DisplayTrial trial = new DisplayTrial();
    private final Runnable trialTimeout = new Runnable() {
        @Override
        public void run() {
            revertTrial();
        }
    };
    /**
     * License origin seen at the last routing check. applyRouting compares it with the current one
     * to decide whether the license must be checked again.
     */
    private String activeUpdateOrigin = "";
    private final LicenseUiState licenseUi = new LicenseUiState();
    private TextView licenseDialogTitle;
    TextView licenseQrState;
    TextView licenseQrHelp;
    private TextView licenseGateTitle;
    private TextView licenseGateStatus;
    private Button licenseGateActivate;
    private AlertDialog pairingDialog;
    private String pairingError = "";
    /**
     * Raw JSON of the bundled history, bundled archive, last fetched or pushed payload, and
     * persisted history. They are kept as strings so a fetch can build its history-sync base from
     * copies on the network thread.
     */
    private String bundledHistoryRaw = "";
    private String bundledArchiveRaw = "";
    private String cachedRaw = "";
    private String savedHistoryRaw = "";
    /**
     * Game selection the cachedRaw payload was fetched for. startPush requires it to equal the
     * current selection.
     */
    String cachedSelection = "";
    private String endpoint = "";
    /**
     * page is clamped to board.maxPage by the up and down keys. expandedHistory is raised in steps
     * of 100 up to 500 by the down key and reset to 0 by subscriptionChanged.
     */
    private int selected, page, expandedHistory;
    private long lastSuccess;
    private boolean loading;
    /**
     * Bumped whenever the endpoint or subscription changes. In-flight fetches, probes and push
     * listeners compare the value they captured and discard their results once it differs.
     */
    private volatile int generation;
    /**
     * elapsedRealtime deadline before which refresh and startPush do nothing. It is set after a
     * 429 or 503 on the current route and after a routing change.
     */
    private volatile long nodeRetryUntil;
    private String status = "演示模式";
    private final DataFreshness freshness = new DataFreshness();
    /**
     * Consecutive snapshot failures, capped at 4 and reset to 0 by any success or push connect.
     * poll passes it to RealtimeRecovery.delay to stretch the polling interval.
     */
    int snapshotFailures;
    /**
     * Volatile so cancelSnapshot on the main thread can reach the connection that the network
     * thread is currently using.
     */
    private volatile HttpURLConnection snapshotConnection;

    /**
     * Hourly background update check, first posted 10 s after resume. It skips the check while a
     * dialog is open or the notice is not accepted, but it still reschedules itself.
     */
    private final Runnable checkUpdates = new Runnable() {
        @Override
        public void run() {
            if (!active || destroyed) {
                return;
            }
            if (serviceAccepted() && !dialogOpen && updater != null) {
                updater.check(false);
            }
            ui.postDelayed(this, 3600000L);
        }
    };
    /**
     * Once per second it re-evaluates the license display and invalidates the board. It stops
     * rescheduling when the activity pauses, and onResume posts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (active) {
                reconcileLicenseDisplay();
                redrawBoard();
                ui.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Snapshot polling loop. While a push stream is connected it only reschedules, because the
     * stream delivers data. Each delay gets up to 2.5 s of random jitter.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            if (!startupReady) {
                ui.postDelayed(this, 100L);
                return;
            }
            if (push == null || !push.connected()) {
                refresh();
            }
            // A licensed device that may fetch data but is not yet active polls on the
            // ConnectionRecovery schedule, so activation is confirmed by a data request rather
            // than waiting on the realtime backoff.
            boolean pendingActivation = licenses.enabled()
                    && licenses.canFetchData()
                    && !licenses.active();
            long delay = pendingActivation
                    ? ConnectionRecovery.snapshotDelay(true)
                    : RealtimeRecovery.delay(
                            nativeEndpoint(),
                            push != null && push.connected(),
                            snapshotFailures);
            ui.postDelayed(this, delay + (long) (Math.random() * 2500));
        }
    };

    /**
     * Key that ties persisted history to a source. Licensed builds use one fixed scope, so saved
     * history survives routing moves between data origins; other builds scope it to the configured
     * endpoint.
     */
    private String historyScope() {
        return licenses.enabled() ? "official-caiying" : endpoint;
    }
    /**
     * Stores the payload's history merged with earlier saved history through HistorySync.retain.
     * Demo payloads and an empty result write nothing. commit is synchronous, so a failed write is
     * detected, and savedHistoryRaw is updated only after the write succeeds, keeping memory and
     * preferences in step. Any error is logged and not rethrown, so the caller's success path
     * continues.
     */
    private void saveHistory(String raw) {
        try {
            JSONObject object = new JSONObject(raw);
            if (object.optBoolean("demo")) {
                return;
            }
            String retained = HistorySync.retain(savedHistoryRaw, raw);
            if (retained.length() == 0) {
                return;
            }
            if (!prefs.edit()
                    .putString("savedHistory", retained)
                    .putString("savedHistoryScope", historyScope())
                    .putLong("savedHistoryTime", lastSuccess)
                    .commit()) {
                throw new IOException("History write failed");
            }
            savedHistoryRaw = retained;
        } catch (Exception error) {
            AppLog.error("history.persist.failed", error);
        }
    }
    /**
     * Unlicensed builds never need the service notice; licensed ones need the stored acceptance
     * flag.
     */
    private boolean serviceAccepted() {
        return !licenses.enabled()
                || prefs.getBoolean("serviceNoticeAcceptedV1", false);
    }
    /**
     * Chooses the status line in order: archive-only mode, then fallback to bundled history, then
     * staleness or the current status. A sync time, formatted as MM-dd HH:mm in the Asia/Shanghai
     * zone whatever the device zone is, is appended once lastSuccess is non-zero.
     */
    private String dataStatus() {
        if (ArchiveDisplay.historyOnly(archiveFeed, config)) {
            return "已停销 · 官方历史档案（可离线浏览）";
        }
        if (HistoryDisplay.fallback(feed, historyFeed, config)) {
            return "内置真实历史 · 等待联网更新，请核对开奖日期";
        }
        // Staleness is measured on the elapsedRealtime clock, so changing the wall clock does not
        // hide or fake an outdated feed.
        String text = freshness.stale(SystemClock.elapsedRealtime()) ? "未更新 · 请核对开奖日期" : status;
        if (lastSuccess > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm",
                    Locale.CHINA);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            text += " · 数据同步 " + fmt.format(new Date(lastSuccess));
        }
        return text;
    }
    private String bundledEndpoint() {
        return bundledSource("default-source.json");
    }

    /**
     * Reads a bundled asset as JSON and returns its endpoint field. A missing asset, unreadable
     * JSON or missing field yields an empty string, which callers treat as no source.
     */
    private String bundledSource(String file) {
        try (InputStream in = getAssets().open(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1;) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8")).optString("endpoint", "");
        } catch (Exception error) {
            return "";
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Full screen with the screen kept on, as the activity is a long-running board.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("display", MODE_PRIVATE);
        // A missing or unreadable asset leaves licensing off.
        boolean defaultLicense = false;
        try (InputStream in = getAssets().open("default-license.json")) {
            defaultLicense = new JSONObject(read(in))
                    .optBoolean("enabled");
        } catch (Exception error) {
            defaultLicense = false;
        }
        // Routing changes call applyRouting, which returns at once unless licensing is enabled.
        routing = new RoutingClient(this, prefs, new RoutingClient.Listener() {
            @Override public void changed() {
                applyRouting();
            }
        });
        licenses = new LicenseClient(this, prefs, defaultLicense);
        // Endpoint precedence: licensed builds always use the routed data origin and ignore any
        // saved value; otherwise the saved endpoint is used, and the bundled default only when
        // nothing is saved.
        endpoint = prefs.getString("endpoint", "");
        if (defaultLicense) {
            endpoint = ServiceEndpoints.dataOrigin() + "/lottery.json";
        }
        if (endpoint.length() == 0) {
            endpoint = bundledEndpoint();
        }
        AppLog.protectEndpoint(endpoint);
        AppLog.protectEndpoint(bundledEndpoint());
        // Stays "unknown" if the package lookup fails; it is only written into the log header.
        String appVersion = "unknown";
        try {
            appVersion = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        AppLog.init(new File(getFilesDir(), "logs"),
                "version=" + appVersion
                        + " android=" + Build.VERSION.RELEASE
                        + " sdk=" + Build.VERSION.SDK_INT
                        + " model=" + Build.MANUFACTURER
                        + " " + Build.MODEL);
        AppLog.info("config.boot.restored", prefs.getBoolean("boot", false) ? "enabled" : "disabled");
        AppLog.info("device.uptime", "elapsed_ms=" + SystemClock.elapsedRealtime());
        if (getIntent() != null && getIntent().getBooleanExtra("cn.solrinex.display.BOOT_LAUNCH", false)) {
            AppLog.info("boot.activity.created", "");
        }
        AppLog.installCrashHandler();
        String updateSource = bundledSource("default-update.json");
        AppLog.protectEndpoint(updateSource);
        updater = new AppUpdater(this, prefs, updateSource, licenses);
        activeUpdateOrigin = ServiceEndpoints.licenseOrigin();
        routing.start();
        // Unreadable saved configuration falls back to defaults instead of stopping startup.
        try {
            config = new DisplayConfig(prefs.getString("displayConfig", "{}"));
        } catch (Exception error) {
            AppLog.error("config.restore.failed", error);
            config = new DisplayConfig();
        }
        // One-time configuration migrations, each guarded by its own revision number. The marker
        // is written in the same edit as the migrated configuration, so a migration runs again on
        // a later launch only if that write was never made.
        if (prefs.getInt("trendDisplayRevision", 0) < 1) {
            config.preferTrends();
            try {
                prefs.edit()
                        .putString("displayConfig", config.json().toString())
                        .putInt("trendDisplayRevision", 1)
                        .apply();
            } catch (Exception error) {
                AppLog.error("trend.config.failed", error);
            }
        }
        if (prefs.getInt("historyFillRevision", 0) < 2) {
            // Setting rows to 0 here clears any stored row count for every installation that has
            // not yet reached revision 2.
            config.rows = 0;
            try {
                prefs.edit()
                        .putString("displayConfig", config.json().toString())
                        .putInt("historyFillRevision", 2)
                        .apply();
            } catch (Exception error) {
                AppLog.error("history.config.failed", error);
            }
        }
        // Endpoint and boot come from their own preference keys and override whatever the stored
        // configuration held.
        config.endpoint = endpoint;
        config.boot = prefs.getBoolean("boot", false);
        if (prefs.getInt("posterFillRevision", 0) < 1) {
            config.posterFit = "fill";
            try {
                prefs.edit()
                        .putString("displayConfig", config.json().toString())
                        .putInt("posterFillRevision", 1)
                        .apply();
            } catch (Exception error) {
                AppLog.error("poster.config.failed", error);
            }
        }
        // The board pulls all data through this model on each draw. While licensing is enabled and
        // not active it gets no feed, and in archive-only mode it reports no sync time and never
        // stale.
        board = new TvBoard(this, new TvBoard.Model() {
            @Override public Feed feed() {
                return licenses.enabled() && !licenses.active()
                        ? null : HistoryDisplay.compose(
                        feed, archiveFeed, historyFeed, config);
            }
            @Override public DisplayConfig config() { return config; }
            @Override public String status() {
                return licenses.notice() + dataStatus();
            }
            @Override public long synced() {
                return ArchiveDisplay.historyOnly(archiveFeed, config)
                        ? 0L : lastSuccess;
            }
            @Override public boolean stale() {
                return !ArchiveDisplay.historyOnly(archiveFeed, config)
                        && freshness.stale(SystemClock.elapsedRealtime());
            }
            @Override public int page() { return page; }
            @Override public void settings() { MainActivity.this.settings(); }
            @Override public void refresh() { MainActivity.this.refresh(); }
        });
        // Runs once the splash has drawn its first frame. loadLocal and startServer are deferred a
        // further 100 ms so asset parsing happens after the splash is visible; finishSplash is
        // then scheduled for whatever remains of the minimum splash time.
        splash = new SplashView(this, config,
                new Runnable() {
                    @Override public void run() {
                        if (destroyed) {
                            return;
                        }
                        AppLog.info("splash.first_frame", "");
                        ui.postDelayed(new Runnable() {
                            @Override public void run() {
                                if (destroyed) {
                                    return;
                                }
                                loadLocal();
                                startServer();
                                startupReady = true;
                                if (active) {
                                    ui.postDelayed(finishSplash, Math.max(
                                            0L, SPLASH_MIN_MS
                                                    - splash.elapsed()));
                                }
                            }
                        }, 100L);
                    }
                });
        // The splash is the first content view; the board or license gate replaces it in
        // finishSplash.
        setContentView(splash);
        splash.requestFocus();
    }

    /**
     * Restarts everything onPause stopped. poll is removed before it is posted so only one polling
     * chain runs, and its first run gets up to 3 s of random delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        reconcileLicenseDisplay();
        AppLog.info("app.resume", "");
        updater.foreground(true);
        if (licenses.enabled()) {
            ui.post(licensePoll);
        }
        // If startup finished while the activity was paused, the finishSplash that onPause removed
        // is scheduled again here.
        if (splashVisible && splash != null && splash.started() && startupReady) {
            ui.postDelayed(finishSplash, Math.max(0L, SPLASH_MIN_MS - splash.elapsed()));
        }
        ui.postDelayed(checkUpdates, 10000L);
        board.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        startPush();
        ui.post(tick);
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, (long) (Math.random() * 3000));
    }

    /**
     * Revokes phone pairing and reverts any unconfirmed preview, so neither outlasts leaving the
     * screen, then stops push and every periodic runnable.
     */
    @Override
    protected void onPause() {
        active = false;
        if (server != null) {
            server.revokePairing();
        }
        dismissTrialLicenseNotice();
        ui.removeCallbacks(closeActivatedLicenseDialog);
        revertTrial();
        AppLog.info("app.pause", "");
        active = false;
        updater.foreground(false);
        stopPush();
        ui.removeCallbacks(tick);
        ui.removeCallbacks(poll);
        ui.removeCallbacks(checkUpdates);
        ui.removeCallbacks(finishSplash);
        ui.removeCallbacks(licensePoll);
        super.onPause();
    }

    /**
     * A preview is reverted before destroyed is set. The flag is raised before clients are closed
     * so posted callbacks and network results that arrive afterwards are ignored, and all pending
     * Handler messages are then cleared.
     */
    @Override
    protected void onDestroy() {
        revertTrial();
        destroyed = true;

        stopPush();
        cancelSnapshot();
        if (routing != null) {
            routing.close();
        }
        if (server != null) {
            server.close();
        }
        if (updater != null) {
            updater.close();
        }
        if (licenses != null) {
            licenses.close();
        }
        ui.removeCallbacksAndMessages(null);
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * INSTALL_PERMISSION is routed to the updater's permission result and INSTALL_REQUEST to its
     * install result, both after 300 ms and only while the activity is not destroyed.
     */
    @Override
    protected void onActivityResult(int request, final int result,
            final Intent data) {
        super.onActivityResult(request, result, data);
        if (request == AppUpdater.INSTALL_PERMISSION) {
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!destroyed) {
                        updater.permissionResult();
                    }
                }
            }, 300);
        }
        if (request == AppUpdater.INSTALL_REQUEST) {
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!destroyed) {
                        updater.installResult(result);
                    }
                }
            }, 300);
        }
    }

    /**
     * Returns to the board after an update flow, but only when neither the splash nor the license
     * gate currently owns the screen.
     */
    void resumeAfterUpdate() {
        if (destroyed) {
            return;
        }
        reconcileLicenseDisplay();
        if (!splashVisible && licenseGate == null) {
            setContentView(board);
            board.requestFocus();
            redrawBoard();
        }
    }

    /**
     * Defaults to a 1 MiB cap.
     */
    private static String read(InputStream in) throws Exception {
        return read(in, 1024 * 1024);
    }

    /**
     * Reads the stream as UTF-8 text. The size check runs before each write, so the read fails as
     * soon as the total would pass the cap; with the 1 MiB cap and a 4096-byte buffer at most 1
     * MiB is ever held.
     */
    private static String read(InputStream in, int maximum) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            if (out.size() + read > maximum) {
                throw new Exception("数据超过大小限制");
            }
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Rebuilds in-memory data for the current endpoint. Freshness is reset to "never synced", the
     * bundled archive and history load once per activity and are rejected if marked demo,
     * per-endpoint state is cleared, and then the cache, saved history and demo asset are tried in
     * that order. Status text records which source won.
     */
    final void loadLocal() {
        freshness.restore(0L, System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
        if (archiveFeed == null) {
            try (InputStream in = getAssets().open("archive.json")) {
                bundledArchiveRaw = read(in);
                archiveFeed = new Feed(bundledArchiveRaw);
                if (archiveFeed.demo) {
                    throw new Exception("Historical archive must be real data");
                }
            } catch (Exception error) {
                archiveFeed = null;
                bundledArchiveRaw = "";
                AppLog.error("archive.load.failed", error);
            }
        }
        if (historyFeed == null) {
            try (InputStream in = getAssets().open("history.json")) {
                bundledHistoryRaw = read(in);
                historyFeed = new Feed(bundledHistoryRaw);
                if (historyFeed.demo) {
                    throw new Exception("History must be real");
                }
            } catch (Exception error) {
                historyFeed = null;
                bundledHistoryRaw = "";
                AppLog.error("history.load.failed", error);
            }
        }
        feed = null;
        cachedRaw = "";
        selected = 0;
        page = 0;
        lastSuccess = 0;
        savedHistoryRaw = "";
        cachedSelection = "";
        // The cache is restored only for a non-empty endpoint that equals the one it was fetched
        // from, so switching sources never shows another source's data.
        if (!endpoint.equals("") && endpoint.equals(prefs.getString("cacheEndpoint", ""))) {
            try {
                feed = new Feed(prefs.getString("cache", ""));
                cachedRaw = prefs.getString("cache", "");
                cachedSelection = prefs.getString("cacheSelection", "");
                lastSuccess = prefs.getLong("lastSuccess", 0);
                // Freshness is restored from the stored success time, so the stale indicator
                // counts from the last real sync rather than from launch.
                freshness.restore(lastSuccess, System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
                status = "已载入缓存，等待联网更新";
            } catch (Exception error) {
                AppLog.error("cache.restore.failed", error);
            }
        }
        try {
            // Saved history is used only under the scope it was written for. If the scope differs
            // and a cache was restored, the cache is saved under the current scope instead.
            if (historyScope().equals(
                    prefs.getString("savedHistoryScope", ""))) {
                String rawHistory = prefs.getString("savedHistory", "");
                Feed saved = new Feed(rawHistory);
                if (saved.demo) {
                    throw new Exception("Saved history must be real");
                }
                savedHistoryRaw = rawHistory;
                // Saved history is the base and the restored cache is merged over it; lastSuccess
                // becomes the later of the two stored times.
                feed = HistoryDisplay.merge(saved, feed);
                lastSuccess = Math.max(lastSuccess,
                        prefs.getLong("savedHistoryTime", 0));
                freshness.restore(lastSuccess, System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
                status = "已载入本地开奖数据，等待联网核对";
            } else if (cachedRaw.length() > 0) {
                saveHistory(cachedRaw);
            }
        } catch (Exception error) {
            AppLog.error("history.restore.failed", error);
        }
        // The demo asset is the last resort, and the status says whether no source is configured
        // or no data has arrived yet.
        if (feed == null) {
            try (InputStream in = getAssets().open("demo.json")) {
                feed = new Feed(read(in));
                status = endpoint.equals("")
                        ? "演示模式 · 尚未配置数据源" : "尚无接口数据 · 暂显示演示";
            } catch (Exception error) {
                AppLog.error("demo.parse.failed", error);
                status = "演示数据加载失败";
            }
        }
        redrawBoard();
    }

    /**
     * Starts one snapshot or history-sync fetch. Guards run in order: retry backoff, notice
     * acceptance, license permission, archive-only mode, then a missing endpoint, a fetch already
     * running or destruction. Everything the network thread needs is copied here, because it must
     * not read the mutable fields.
     */
    final void refresh() {
        if (SystemClock.elapsedRealtime() < nodeRetryUntil) {
            return;
        }
        if (!serviceAccepted()) {
            return;
        }
        // A licensed device that may not fetch data shows the license description and drops any
        // push stream.
        if (licenses.enabled() && !licenses.canFetchData()) {
            status = licenses.description();
            stopPush();
            redrawBoard();
            return;
        }
        if (ArchiveDisplay.historyOnly(archiveFeed, config)
                && licenses.active()) {
            stopPush();
            status = "已载入官方历史档案";
            redrawBoard();
            return;
        }
        if (endpoint.equals("") || loading || destroyed) {
            return;
        }
        // loading blocks a second fetch until this one posts its success or failure, or until a
        // generation change resets it.
        loading = true;
        status = "正在更新…";
        redrawBoard();
        stopPush();
        final String cacheAddress = endpoint;
        final String stateAddress = snapshotAddress();
        final int generation = this.generation;
        final String selection = gameSelection();
        // History sync is used only for native endpoints whose query does not ask for demo data.
        // Example: "?include_demo=1&x=2" or "&include_demo=true" match and disable sync;
        // "include_demo=2" does not.
        final boolean useHistorySync = nativeEndpoint() &&
                !endpoint.matches(".*[?&]include_demo=(true|1)(&.*)?");
        final String syncAddress = selectedAddress("/api/v1/feed-sync");
        // Visible height is the larger of the board and display heights, so before layout, when
        // the board height is 0, the screen height is used.
        final Map<String, Integer> limits = HistoryDemand.limits(config,
                Math.max(board.getHeight(),
                        getResources().getDisplayMetrics().heightPixels),
                expandedHistory);
        final String bundledHistory = bundledHistoryRaw;
        final String archive = bundledArchiveRaw;
        // Saved history is preferred over the raw cache as the local base for sync.
        final String localCache = savedHistoryRaw.length() > 0 ? savedHistoryRaw : cachedRaw;
        AppLog.info("feed.fetch.start", "games=" + selection);
        network.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                boolean synchronize = useHistorySync;
                try {
                    // The settings may have changed while this task waited in the queue, so stale
                    // work stops before any network I/O.
                    if (destroyed || generation != MainActivity.this.generation) return;
                    // The sync base and manifest are built once from the captured strings; the
                    // manifest is the POST body.
                    JSONObject base = synchronize ? HistorySync.base(
                            bundledHistory, archive, localCache, selection)
                            : null;
                    byte[] manifest = synchronize ? HistorySync.manifest(base, limits)
                            .getBytes("UTF-8") : null;
                    // Runs at most twice: a history-sync POST first and, if the server answers 404
                    // or 405, a plain GET of the snapshot address.
                    while (true) {
                    connection = (HttpURLConnection)
                            new URL(synchronize ? syncAddress : stateAddress)
                            .openConnection();
                    snapshotConnection = connection;
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    // Redirects are not followed, so a 3xx answer is handled as an error status by
                    // the non-200 branch below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty(
                            "Accept", "application/json");
                    // Gzip is requested; decodedInput passes the Content-Encoding header to
                    // HistorySync.decode to unwrap the body.
                    connection.setRequestProperty(
                            "Accept-Encoding", "gzip");
                    connection.setRequestProperty(
                            "User-Agent", "LotteryTV/0.7.33");
                    connection.setUseCaches(false);
                    if (synchronize) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/json; charset=utf-8");
                        // Fixed-length streaming sends the manifest with a Content-Length and
                        // without buffering it a second time. manifest must be set here, and it
                        // always is whenever synchronize is true.
                        connection.setFixedLengthStreamingMode(manifest.length);
                    }
                    // The license client adds its authorization before the body is written or the
                    // response read, since request headers cannot change once the connection is
                    // open.
                    licenses.authorize(connection, false);
                    if (synchronize) {
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(manifest);
                        }
                    }
                    final int status = connection.getResponseCode();
                    // These statuses mean the server has no sync route, so the same loop retries
                    // once as a plain snapshot request.
                    if (synchronize && (status == 404 || status == 405)) {
                        AppLog.info("history.sync.legacy",
                                "status=" + status);
                        connection.disconnect();
                        synchronize = false;
                        continue;
                    }
                    // The authorization actually sent is read back so the license client can tie
                    // the response to that credential.
                    final String authorization = connection.getRequestProperty(
                            "Authorization");
                    AppLog.info("feed.http", "status=" + status);
                    if (status != 200) {
                        // 429 or 503 on the current route sets a backoff from
                        // NodeFailover.retryDelay, given Retry-After and a random 0–9999 jitter;
                        // refresh and startPush wait until it passes.
                        if ((status == 429 || status == 503) &&
                                !staleRoute(cacheAddress)) {
                            nodeRetryUntil = SystemClock.elapsedRealtime()
                                    + NodeFailover.retryDelay(retryAfter(connection),
                                    (int) (Math.random() * 10000));
                        }
                        if (routing != null) {
                            routing.failed(RoutingPlan.originOf(
                                    new URL(cacheAddress)), status,
                                    retryAfter(connection));
                        }
                        String detail = "";
                        // The error body goes through the same size-limited read and feeds both
                        // the license client and the failure reason.
                        InputStream errorIn = connection.getErrorStream();
                        if (errorIn != null) {
                            try (InputStream input = errorIn) {
                                detail = read(input);
                            }
                        }
                        final String errorDetail = detail;
                        final int responseStatus = status;
                        // License state changes only for responses from the current generation and
                        // route, so an old origin's rejection cannot change the license.
                        if (!destroyed && generation ==
                                MainActivity.this.generation &&
                                !staleRoute(cacheAddress)) {
                            licenses.dataFailed(
                                    authorization, responseStatus,
                                    errorDetail);
                        }
                        // In licensed mode 401 or 403 may mean the license changed; a license
                        // check runs on the main thread if the client asks for a refresh.
                        if (licenses.enabled() &&
                                (status == 401 || status == 403)) {
                            ui.post(new Runnable() {
                                @Override public void run() {
                                    if (!destroyed && generation ==
                                            MainActivity.this.generation &&
                                            !staleRoute(cacheAddress) &&
                                            licenses.shouldRefresh(false)) {
                                        checkLicense();
                                    }
                                }
                            });
                        }
                        // When ConnectionRecovery asks for a probe, verifyDataAccess runs here on
                        // the network thread before the exception below is thrown.
                        if (!destroyed && generation ==
                                MainActivity.this.generation &&
                                !staleRoute(cacheAddress)
                                && ConnectionRecovery.shouldProbe(
                                responseStatus, licenses.canFetchData(),
                                licenses.active())) {
                            verifyDataAccess(generation);
                        }
                        throw new Exception(ConnectionRecovery.reason(
                                responseStatus, errorDetail));
                    }
                    String payload;
                    try (InputStream input = decodedInput(connection)) {
                        // Sync responses may be up to 2 MiB (2097152 bytes), plain snapshots up to
                        // 1 MiB.
                        payload = read(input, synchronize
                                ? 2097152 : 1024 * 1024);
                    }
                    // A sync response is combined with the local base by HistorySync.apply; a
                    // plain snapshot is used as it came.
                    String applied = synchronize
                            ? HistorySync.apply(base, payload, selection)
                            : payload;
                    if (synchronize) {
                        AppLog.info("history.sync.ok",
                                "requestBytes=" + manifest.length
                                        + " responseBytes=" + payload
                                        .getBytes("UTF-8").length
                                        + " cacheBytes=" + applied
                                        .getBytes("UTF-8").length);
                    }
                    // Parsed off the main thread, so a malformed payload fails into the catch
                    // block before any state changes.
                    final Feed next = new Feed(applied);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // Results are dropped if the activity is gone, the generation moved
                            // on, or the request went to an origin that is no longer the routed
                            // one.
                            if (destroyed || generation != MainActivity.this.generation) return;
                            if (staleRoute(cacheAddress)) return;
                            feed = HistoryDisplay.merge(feed, next);
                            loading = false;
                            if (routing != null) {
                                try {
                                    routing.succeeded(RoutingPlan.originOf(
                                            new URL(cacheAddress)));
                                } catch (Exception ignored) {}
                            }
                            // Demo responses do not count as evidence that the license credential
                            // was accepted.
                            if (!next.demo) {
                                licenses.dataAccepted(authorization);
                            }
                            reconcileLicenseDisplay();
                            cachedRaw = applied;
                            cachedSelection = selection;
                            lastSuccess = System.currentTimeMillis();
                            snapshotFailures = 0;
                            saveHistory(applied);
                            freshness.contact(SystemClock.elapsedRealtime());
                            MainActivity.this.status = next.demo
                                    ? "接口返回演示数据" : "数据已更新";
                            AppLog.info("feed.fetch.ok", "games=" + selection + " demo=" + next.demo);
                            // The cache is stored with its endpoint and selection; loadLocal
                            // restores it only for the same endpoint, and startPush only for the
                            // same selection.
                            prefs.edit()
                                    .putString("cache", applied)
                                    .putString("cacheEndpoint", cacheAddress)
                                    .putString("cacheSelection",
                                            cachedSelection)
                                    .putLong("lastSuccess", lastSuccess)
                                    .apply();
                            redrawBoard();
                            // Push starts after a successful snapshot because it needs cachedRaw
                            // and a matching selection.
                            startPush();
                        }
                    });
                    break;
                    }
                } catch (final Exception error) {
                    // I/O errors such as timeouts or refused connections report the origin to
                    // routing with status 0 and a 30 s retry hint.
                    if (routing != null &&
                            error instanceof IOException) {
                        try {
                            routing.failed(RoutingPlan.originOf(
                                    new URL(cacheAddress)), 0, 30);
                        } catch (Exception ignored) {}
                    }
                    AppLog.error("feed.fetch.failed", error);
                    final String reason = error.getMessage() == null
                            ? "网络异常" : error.getMessage();
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed || generation != MainActivity.this.generation) return;
                            if (staleRoute(cacheAddress)) return;
                            loading = false;
                            // Example: a fifth consecutive failure leaves the count at 4, so the
                            // poll backoff stops growing.
                            snapshotFailures = Math.min(
                                    4, snapshotFailures + 1);
                            status = "更新失败 · " + reason;
                            reconcileLicenseDisplay();
                            redrawBoard();
                            startPush();
                        }
                    });
                } finally {
                    // The connection is cleared only if it is still the tracked one, since
                    // cancelSnapshot may already have taken it.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (snapshotConnection == connection) {
                        snapshotConnection = null;
                    }
                }
            }
        });
    }

    /**
     * Applies only when routing and licensing are both on. A request is stale when its origin
     * differs from the current data origin, and an unparsable address counts as stale.
     */
    private boolean staleRoute(String requested) {
        if (routing == null || !routing.enabled() || !licenses.enabled()) {
            return false;
        }
        try {
            return !RoutingPlan.originOf(new URL(requested))
                    .equals(ServiceEndpoints.dataOrigin());
        } catch (Exception ignored) {
            return true;
        }
    }

    private static int retryAfter(HttpURLConnection connection) {
        return RoutingClient.retryAfter(connection);
    }

    /**
     * The connection being cancelled is the one the single network thread is blocked on, so it is
     * disconnected from a short-lived thread instead of the caller.
     */
    private void cancelSnapshot() {
        final HttpURLConnection pending = snapshotConnection;
        snapshotConnection = null;
        if (pending != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pending.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }, "snapshot-close").start();
        }
    }

    /**
     * Reacts to a routing update in licensed mode. A new data origin stops push, bumps the
     * generation, cancels the fetch in flight and clears the cached payload so push waits for a
     * fresh snapshot. A changed license origin, or lost fetch permission, triggers a license
     * check.
     */
    private void applyRouting() {
        if (destroyed || licenses == null || !licenses.enabled()) {
            return;
        }
        String routed = ServiceEndpoints.dataOrigin() + "/lottery.json";
        boolean dataChanged = !endpoint.equals(routed);
        boolean licenseChanged = !activeUpdateOrigin.equals(
                ServiceEndpoints.licenseOrigin());
        activeUpdateOrigin = ServiceEndpoints.licenseOrigin();
        if (dataChanged) {
            stopPush();
            generation++;
            loading = false;
            cancelSnapshot();
            endpoint = routed;
            config.endpoint = routed;
            snapshotFailures = 0;
            cachedRaw = "";
            cachedSelection = "";
            // The first request to the new origin waits a random 1–30 s (1000 plus up to 29000
            // ms). nodeRetryUntil blocks other refreshes until then, and the posted refresh runs
            // only if no newer routing change bumped the generation.
            final long delay = 1000L
                    + (long) (Math.random() * 29000);
            nodeRetryUntil = SystemClock.elapsedRealtime() + delay;
            final int expected = generation;
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!destroyed && active
                            && expected == generation) {
                        refresh();
                    }
                }
            }, delay);
        }
        if (licenseChanged || !licenses.canFetchData()) {
            checkLicense();
        }
    }

    private static InputStream decodedInput(HttpURLConnection connection)
            throws Exception {
        return HistorySync.decode(connection.getInputStream(),
                connection.getHeaderField("Content-Encoding"));
    }

    /**
     * Runs on the network thread after a failed data request. It asks the current data origin for
     * the game catalog with the same authorization. Acceptance is reported on the main thread if
     * the generation still matches; rejection goes to the license client straight from this
     * thread. Non-200 bodies come from the error stream.
     */
    private void verifyDataAccess(int generation) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    ServiceEndpoints.dataOrigin()
                            + "/api/v1/games").openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            licenses.authorize(connection, false);
            final String authorization = connection.getRequestProperty(
                    "Authorization");
            final int status = connection.getResponseCode();
            String body = "";
            InputStream input = status == 200 ? connection.getInputStream()
                    : connection.getErrorStream();
            if (input != null) {
                try (InputStream in = input) {
                    body = read(in);
                }
            }
            AppLog.info("feed.authorization.probe",
                    "status=" + status + " accepted="
                            + ConnectionRecovery.catalogAccepted(
                            status, body));
            if (destroyed || generation != this.generation) {
                return;
            }
            if (ConnectionRecovery.catalogAccepted(status, body)) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (!destroyed
                                && generation == MainActivity.this
                                .generation) {
                            licenses.dataAccepted(authorization);
                            reconcileLicenseDisplay();
                            redrawBoard();
                        }
                    }
                });
            } else {
                licenses.dataFailed(authorization, status, body);
            }
        } catch (Exception error) {
            AppLog.error("feed.authorization.probe.failed", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Resetting pushWasConnected means a new client's first "disconnected" report does not
     * schedule the fast fallback poll; bumping pushSerial invalidates the old client's callbacks.
     */
    private void stopPush() {
        pushWasConnected = false;
        pushSerial++;
        if (push != null) {
            push.close();
            push = null;
        }
    }

    /**
     * Builds the comma-joined game list for requests. A TreeSet keeps it sorted and free of
     * duplicates, so equal selections compare equal as strings. Example: double mode with "pl35"
     * and "pl3" yields "pl3,pl5".
     */
    private String gameSelection() {
        TreeSet<String> games = new TreeSet<String>();
        String[] source = config.mode.equals("double")
                ? new String[] {config.game1, config.game2}
                : new String[] {config.game1};
        for (String id : source) {
            // Discontinued games that the bundled archive already covers are not requested.
            if (archiveFeed != null
                    && ArchiveDisplay.discontinued(id)
                    && archiveFeed.get(id) != null) {
                continue;
            }
            // The draw poster expands to eight games; the sport and welfare posters add none.
            if (id.equals("drawposter")) {
                for (String drawn : new String[] {
                        "ssq", "dlt", "fc3d", "kl8",
                        "qxc", "qlc", "pl3", "pl5"}) {
                    games.add(drawn);
                }
            } else if (id.equals("sportposter")
                    || id.equals("welfareposter")) {
                continue;
            } else if (id.equals("pl35")) {
                games.add("pl3");
                games.add("pl5");
            } else if (id.equals("sports")) {
                games.add("football");
                games.add("basketball");
            } else {
                games.add(id);
            }
        }
        // An empty selection, for example only poster modes, falls back to "ssq" so requests
        // always name a game.
        if (games.isEmpty()) {
            games.add("ssq");
        }
        StringBuilder out = new StringBuilder();
        for (String id : games) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(id);
        }
        return out.toString();
    }

    /**
     * Native endpoints are the ones whose path is /lottery.json or /api/v1/feed; only they get
     * query rewriting, sync and push.
     */
    private boolean nativeEndpoint() {
        try {
            String path = new URL(endpoint).getPath();
            return path.equals("/lottery.json") || path.equals("/api/v1/feed");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Rebuilds the endpoint URL on a new path. Existing query pairs are kept except games, since,
     * epoch, history and history_limits, then games is appended, history_limits only for
     * feed-sync, and history=500 for paths other than stream and feed-sync. Example:
     * "?key=1&games=x" on the stream path becomes "?key=1&games=ssq". Any failure returns the
     * endpoint unchanged.
     */
    private String selectedAddress(String path) {
        try {
            URL url = new URL(endpoint);
            StringBuilder query = new StringBuilder();
            String original = url.getQuery();
            if (original != null) {
                for (String pair : original.split("&")) {
                    String key = pair.split("=", 2)[0];
                    if (key.equals("games") || key.equals("since")
                            || key.equals("epoch") || key.equals("history")
                            || key.equals("history_limits")) {
                        continue;
                    }
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    query.append(pair);
                }
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append("games=").append(gameSelection());
            if (path.equals("/api/v1/feed-sync")) {
                query.append("&history_limits=")
                        .append(URLEncoder.encode(historyDemand(), "UTF-8"));
            }
            if (!path.equals("/api/v1/stream")
                    && !path.equals("/api/v1/feed-sync")) {
                query.append("&history=500");
            }
            // Protocol, host and port come from the endpoint, so the rewritten address keeps the
            // configured server.
            return new URL(url.getProtocol(), url.getHost(),
                    url.getPort(), path + "?" + query).toString();
        } catch (Exception ignored) {
            return endpoint;
        }
    }

    /**
     * Non-native endpoints are fetched exactly as configured.
     */
    private String snapshotAddress() {
        return nativeEndpoint()
                ? selectedAddress(endpointPath()) : endpoint;
    }

    /**
     * Same visible-height rule as refresh, so both produce the same demand for the same screen.
     */
    private String historyDemand() {
        int visible = Math.max(board.getHeight(),
                getResources().getDisplayMetrics().heightPixels);
        return HistoryDemand.query(config, visible,
                expandedHistory, gameSelection());
    }

    private String endpointPath() {
        try {
            return new URL(endpoint).getPath();
        } catch (Exception ignored) {
            return "/lottery.json";
        }
    }

    /**
     * Only native endpoints depend on the selection. It resets expanded history, drops push and
     * any in-flight fetch through the generation bump, and fetches at once; clearing loading lets
     * refresh start even while the old fetch is still running.
     */
    private void subscriptionChanged() {
        if (!nativeEndpoint()) {
            return;
        }
        expandedHistory = 0;
        stopPush();
        generation++;
        loading = false;
        refresh();
    }

    /**
     * Push needs an accepted notice, an active license when licensing is on, a non-archive
     * display, a native endpoint, a cached snapshot fetched for the current selection, and no
     * existing client. The cached snapshot's FeedState decides whether the server offers a stream.
     */
    private void startPush() {
        if (SystemClock.elapsedRealtime() < nodeRetryUntil) {
            return;
        }
        if (!serviceAccepted()) {
            return;
        }
        if (licenses.enabled() && !licenses.active()) {
            return;
        }
        if (ArchiveDisplay.historyOnly(archiveFeed, config)) {
            return;
        }
        if (!active || destroyed || !nativeEndpoint()
                || cachedRaw.length() == 0 || push != null
                || !cachedSelection.equals(gameSelection())) {
            return;
        }
        try {
            FeedState state = new FeedState(cachedRaw);
            if (!state.supportsPush()) {
                return;
            }
            // The listener keeps this serial and generation; valid() rejects callbacks once either
            // changes, the route goes stale or the activity stops.
            final int serial = ++pushSerial;
            final int currentGeneration = generation;
            push = new PushClient(selectedAddress("/api/v1/stream"),
                    cachedRaw, new PushClient.Listener() {
                private boolean valid() {
                    return active && !destroyed && serial == pushSerial
                            && currentGeneration == generation
                            && !staleRoute(endpoint);
                }

                // Each message is handled as a full raw payload: it is merged into the feed,
                // cached, saved as history and persisted. A payload that fails to apply drops the
                // stream and falls back to a snapshot fetch.
                @Override
                public void data(final String raw) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!valid()) return;
                            try {
                                Feed next = new Feed(raw);
                                feed = HistoryDisplay.merge(
                                        feed, next);
                                cachedRaw = raw;
                                lastSuccess = System.currentTimeMillis();
                                freshness.contact(SystemClock.elapsedRealtime());
                                snapshotFailures = 0;
                                AppLog.info("push.applied", "snapshot updated");
                                saveHistory(raw);
                                status = next.demo
                                        ? "实时连接 · 演示数据"
                                        : "实时连接 · 数据已更新";
                                prefs.edit()
                                        .putString("cache", raw)
                                        .putString("cacheEndpoint", endpoint)
                                        .putLong("lastSuccess", lastSuccess)
                                        .apply();
                                redrawBoard();
                            } catch (Exception error) {
                                AppLog.error("push.apply.failed", error);
                                stopPush();
                                refresh();
                            }
                        }
                    });
                }

                // Connection reports refresh freshness and status. Losing an established
                // connection reschedules poll within 3–5 s, since poll skips fetching only while
                // the stream is connected.
                @Override
                public void status(final boolean connected) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!valid()) return;
                            final boolean wasConnected = pushWasConnected;
                            pushWasConnected = connected;
                            if (connected) {
                                snapshotFailures = 0;
                            }
                            if (wasConnected && !connected) {
                                ui.removeCallbacks(poll);
                                ui.postDelayed(poll,
                                        3000L + (long) (Math.random() * 2000));
                                AppLog.info("push.recovery.scheduled",
                                        "fallback within 3-5 seconds");
                            }
                            if (connected) {
                                freshness.contact(SystemClock.elapsedRealtime());
                            }
                            status = connected
                                    ? "实时连接" + (feed != null
                                    && feed.demo ? " · 演示数据" : "")
                                    : "连接中断 · 本地缓存显示，自动重连";
                            redrawBoard();
                        }
                    });
                }

                // When the server asks for a reset, the stream is dropped and a snapshot fetched
                // after a random 1–5 s, unless the generation changed meanwhile.
                @Override
                public void reset() {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!valid()) return;
                            stopPush();
                            ui.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (active && !destroyed
                                            && currentGeneration
                                            == generation) {
                                        refresh();
                                    }
                                }
                            }, 1000L + (long) (Math.random() * 4000));
                        }
                    });
                }
            }, licenses, routing);
            push.start();
        } catch (Exception error) {
            AppLog.error("push.start.failed", error);
            push = null;
        }
    }

    /**
     * Endpoint editor on the TV. Licensed builds get the license screen instead. Saving bumps the
     * generation, persists the endpoint and configuration, reloads local data for the new endpoint
     * and fetches at once.
     */
    private void localSettings() {
        if (licenses.enabled()) {
            showLicense();
            return;
        }
        revertTrial();
        if (dialogOpen) {
            return;
        }
        dialogOpen = true;
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 12, 24, 12);
        TextView hint = new TextView(this);
        hint.setText("输入本项目服务端地址，支持实时增量更新和本地缓存。普通 JSON 接口每 60 秒更新；留空使用演示数据。");
        root.addView(hint);
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(endpoint);
        input.setHint("https://你的服务器/lottery.json");
        root.addView(input);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("彩映设置")
                .setView(root)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface
                .OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogOpen = false;
                board.requestFocus();
            }
        });
        // The dialog is shown before its buttons are used, since AlertDialog creates them only on
        // show. The positive button's own listener keeps the dialog open when validation fails.
        dialog.show();
        Button updateButton = new Button(this);
        updateButton.setText("检查更新（当前版本 " + updater.version() + "）");
        root.addView(updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updater.check(true);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = input.getText().toString().trim();
                // Licensed builds accept only the routed data URL. Others accept an empty value
                // (demo data) or an http or https URL with a host and no user-info.
                if (licenses.enabled() && !value.equals(ServiceEndpoints.dataOrigin()
                        + "/lottery.json")) {
                    input.setError("商业版使用已分配的HTTPS数据服务");
                    return;
                }
                if (!value.equals("")) {
                    try {
                        URL url = new URL(value);
                        if ((!url.getProtocol().equals("https")
                                && !url.getProtocol().equals("http"))
                                || url.getHost().equals("")
                                || url.getUserInfo() != null) {
                            throw new Exception("地址无效");
                        }
                    } catch (Exception error) {
                        input.setError("请输入有效的 HTTP 或 HTTPS 地址");
                        return;
                    }
                }
                stopPush();
                generation++;
                loading = false;
                endpoint = value;
                AppLog.protectEndpoint(value);
                AppLog.info("config.save",
                        "TV data source and boot settings saved");
                config.endpoint = value;
                prefs.edit().putString("endpoint", endpoint).apply();
                persistConfig();
                loadLocal();
                refresh();
                dialog.dismiss();
            }
        });
    }

    /**
     * Remote-key handling. Navigation, menu and back keys first revert any preview. The splash
     * swallows every key, with back exiting. While the license gate covers an inactive license
     * only menu or settings do anything. Otherwise menu opens settings, center or enter refreshes,
     * left and right change the game, up and down page, and back asks before exiting.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (trial.active() && (code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_MENU
                || code == KeyEvent.KEYCODE_SETTINGS
                || code == KeyEvent.KEYCODE_BACK)) {
            revertTrial();
        }
        if (splashVisible) {
            if (code == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            return true;
        }
        if (dialogOpen) return super.onKeyDown(code, event);
        if (licenseGate != null && licenses.enabled()
                && !licenses.active()) {
            if (code == KeyEvent.KEYCODE_MENU
                    || code == KeyEvent.KEYCODE_SETTINGS) {
                showLicense();
                return true;
            }
            return super.onKeyDown(code, event);
        }
        if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS) {
            settings();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            refresh();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The current game's catalog position defaults to 0 when game1 is not found. nextIndex
            // steps over the merged bundled, archive and live feeds, the new game's section and
            // chart are reset, and the subscription is refreshed.
            int index = 0;
            for (int i = 0; i < Catalog.ALL.length; i++) {
                if (Catalog.ALL[i].id.equals(config.game1)) index = i;
            }
            index = HistoryDisplay.nextIndex(
                    HistoryDisplay.merge(
                            HistoryDisplay.merge(historyFeed, archiveFeed), feed),
                    index, code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            config.game1 = Catalog.ALL[index].id;
            config.section1 = 0;
            config.chart1 = ChartFormats.normalize(Catalog.ALL[index], config.chart1);
            persistConfig();
            subscriptionChanged();
            page = 0;
            redrawBoard();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            page = Math.max(0, Math.min(board.maxPage(),
                    page + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
            // Paging down on a native endpoint widens history: the largest per-game limit under
            // 500 grows by 100, capped at 500. Example: largest limit 120 becomes 220 and a fetch
            // starts; when no limit is under 500 nothing is fetched.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN
                    && nativeEndpoint() && !loading) {
                int visible = Math.max(board.getHeight(),
                        getResources().getDisplayMetrics().heightPixels);
                int current = 0;
                for (int count : HistoryDemand.limits(config, visible,
                        expandedHistory).values()) {
                    if (count > 0 && count < 500) {
                        current = Math.max(current, count);
                    }
                }
                if (current > 0) {
                    expandedHistory = Math.min(500, current + 100);
                    refresh();
                }
            }
            redrawBoard();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setTitle("退出彩映？")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) { finish(); }
            }).setNegativeButton("继续显示", null).show();
            return true;
        }
        return super.onKeyDown(code, event);
    }

    /**
     * Does nothing during a preview, so a trial configuration is never saved without confirmation.
     */
    private void persistConfig() {
        if (trial.active()) {
            return;
        }
        try {
            prefs.edit()
                    .putString("displayConfig", config.json().toString())
                    .apply();
        } catch (Exception error) {
            AppLog.error("config.persist.failed", error);
        }
    }

    /**
     * Runs action on the main thread and waits up to 3 s for it. After a timeout the cancelled
     * flag makes a late run throw instead of acting for a caller that gave up. Must not be called
     * on the main thread, since the posted action could not run before the wait timed out.
     */
    private String callUi(final Callable<String> action) throws Exception {
        final String[] value = new String[1];
        final Exception[] error = new Exception[1];
        final AtomicBoolean cancelled = new AtomicBoolean();
        final CountDownLatch ready = new CountDownLatch(1);
        ui.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cancelled.get() || destroyed || !active) {
                        throw new Exception("电视未处于运行状态");
                    }
                    value[0] = action.call();
                } catch (Exception failure) {
                    error[0] = failure;
                } finally {
                    ready.countDown();
                }
            }
        });
        if (!ready.await(3, TimeUnit.SECONDS)) {
            cancelled.set(true);
            throw new Exception("电视未响应，请重试");
        }
        if (error[0] != null) {
            throw error[0];
        }
        return value[0];
    }

    /**
     * Expires an overdue preview first, so the reported configuration and trial remaining time
     * agree with what the screen shows.
     */
    private String stateJson() throws Exception {
        expireTrial();
        Feed displayed = HistoryDisplay.compose(feed,
                archiveFeed, historyFeed, config);
        String summary = ArchiveDisplay.historyOnly(
                archiveFeed, config)
                ? "官方历史档案 · 已停销 · 可离线查看"
                : displayed != null && displayed.demo
                ? "含演示数据，尚未全部接入真实开奖结果。"
                : dataStatus();
        return new JSONObject()
                .put("config", config.json())
                .put("catalog", Catalog.json())
                .put("dataStatus", AppLog.clean(summary))
                .put("screenWidth", board.getWidth())
                .put("screenHeight", board.getHeight())
                .put("version", updater.version())
                .put("deviceModel", Build.MODEL)
                .put("lastSuccess", lastSuccess)
                .put("license", licenses.summary())
                .put("dataStale", freshness.stale(
                        SystemClock.elapsedRealtime()))
                .put("demo", displayed == null || displayed.demo)
                .put("presets", new JSONArray(prefs.getString(
                        "displayPresets", "[]")))
                .put("trialId", trial.id())
                .put("trialRemainingMs", trial.remaining(
                        SystemClock.elapsedRealtime()))
                .toString();
    }

    /**
     * Replaces the configuration and resubscribes only when the game selection or history demand
     * changed; the page always returns to 0.
     */
    private void applyDisplay(DisplayConfig candidate) {
        String before = gameSelection();
        String beforeHistory = historyDemand();
        config = candidate;
        page = 0;
        if (!before.equals(gameSelection())
                || !beforeHistory.equals(historyDemand())) {
            subscriptionChanged();
        }
        redrawBoard();
    }

    /**
     * Always cancels the timeout and calibration; a configuration to restore comes back only when
     * a preview was running, and then it is applied.
     */
    private void revertTrial() {
        ui.removeCallbacks(trialTimeout);
        DisplayConfig replacement = trial.revert();
        if (board != null) {
            board.setCalibration(false);
        }
        if (replacement != null) {
            applyDisplay(replacement);
            AppLog.info("config.trial.reverted", "");
        }
    }

    final void expireTrial() {
        if (trial.active() && trial.remaining(
                SystemClock.elapsedRealtime()) == 0L) {
            revertTrial();
        }
    }

    /**
     * Handles phone actions: trial starts a 20 s preview from the current configuration; confirm
     * saves it and revert restores the previous one, both after the trial id is verified; boot-set
     * saves autostart; preset-save and preset-delete edit the stored presets. Every success
     * returns the updated state.
     */
    private String controlSettings(String body) throws Exception {
        expireTrial();
        JSONObject request = new JSONObject(body);
        String action = request.getString("action");
        if (action.equals("trial")) {
            if (!active || splashVisible) {
                throw new Exception("请先让电视进入显示画面");
            }
            DisplayConfig candidate = DisplayConfig.displayFrom(
                    request.getJSONObject("config"), config);
            trial.start(config, SystemClock.elapsedRealtime());
            applyDisplay(candidate);
            board.setCalibration(
                    request.optBoolean("calibration", false));
            if (pairingDialog != null) {
                pairingDialog.dismiss();
            }
            ui.postDelayed(trialTimeout, 20_000L);
            AppLog.info("config.trial.started", "");
        } else if (action.equals("confirm")
                || action.equals("revert")) {
            trial.verify(request.getString("trialId"),
                    SystemClock.elapsedRealtime());
            if (action.equals("revert")) {
                revertTrial();
            } else {
                // Confirmation commits synchronously, so a failed write reports an error and the
                // preview stays open to retry or revert.
                if (!prefs.edit()
                        .putString("displayConfig", config.json()
                                .toString()).commit()) {
                    throw new Exception("保存失败，请重试");
                }
                trial.confirmed();
                ui.removeCallbacks(trialTimeout);
                board.setCalibration(false);
                AppLog.info("config.trial.saved", "");
            }
        } else if (action.equals("boot-set")) {
            if (trial.active()) {
                throw new Exception("请先结束显示试用，再设置开机启动");
            }
            // Only a JSON boolean is accepted, so the string "true" is rejected.
            if (!(request.get("boot") instanceof Boolean)) {
                throw new Exception("开机启动须为布尔值");
            }
            saveBoot(request.getBoolean("boot"));
        } else if (action.equals("preset-save")
                || action.equals("preset-delete")) {
            String name = request.getString("name").trim();
            // Names are 1–24 characters after trimming with no control characters. A same-name
            // preset is removed first, so saving overwrites it and the 8-preset limit still allows
            // overwriting when full.
            if (name.length() < 1 || name.length() > 24
                    || name.matches(".*[\\p{Cntrl}].*")) {
                throw new Exception("方案名称需为 1–24 个字符");
            }
            JSONArray current = new JSONArray(prefs.getString(
                    "displayPresets", "[]"));
            JSONArray updated = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                if (!current.getJSONObject(i)
                        .getString("name").equals(name)) {
                    updated.put(current.getJSONObject(i));
                }
            }
            if (action.equals("preset-save")) {
                if (updated.length() >= 8) {
                    throw new Exception("最多保存 8 个方案，请先删除不需要的方案");
                }
                DisplayConfig candidate = DisplayConfig.displayFrom(
                        request.getJSONObject("config"), config);
                updated.put(new JSONObject().put("name", name)
                        .put("config", candidate.displayJson()));
            }
            if (!prefs.edit().putString(
                    "displayPresets", updated.toString()).commit()) {
                throw new Exception("方案保存失败");
            }
        } else {
            throw new Exception("不支持的操作");
        }
        return stateJson();
    }

    /**
     * Starts the LAN settings server. Image calls run on the server's thread through PosterImages;
     * control, logs, state and save go through callUi so they run on the main thread. Port 8756 is
     * tried first, then any free port. Failure leaves server null and records the message shown in
     * settings.
     */
    private void startServer() {
        try {
            String html;
            try (InputStream in = getAssets().open("settings.html")) {
                html = read(in);
            }
            final PosterImages images = new PosterImages(this);
            LocalServer.ImageController imageController =
                    new LocalServer.ImageController() {
                @Override
                public String images() throws Exception {
                    return images.list();
                }

                @Override
                public String upload(byte[] data) throws Exception {
                    return images.add(data);
                }

                @Override
                public String deleteImage(String id) throws Exception {
                    return images.remove(id);
                }

                @Override
                public byte[] image(String id) throws Exception {
                    return images.bytes(id);
                }

                @Override
                public String control(final String body) throws Exception {
                    return callUi(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return controlSettings(body);
                        }
                    });
                }

                @Override
                public String logs() throws Exception {
                    return callUi(new Callable<String>() {
                        @Override
                        public String call() {
                            return "状态：" + AppLog.clean(MainActivity.this.status)
                                    + "\n彩种：" + gameSelection()
                                    + "\n开机启动："
                                    + (prefs.getBoolean("boot", false)
                                    ? "已开启" : "已关闭")
                                    + "\n系统本次启动已运行毫秒："
                                    + SystemClock.elapsedRealtime()
                                    + "\n最近成功获取时间戳："
                                    + lastSuccess + "\n";
                        }
                    }) + AppLog.snapshot();
                }

                @Override
                public String state() throws Exception {
                    return callUi(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return stateJson();
                        }
                    });
                }

                // Phone saves are refused during a preview and when they would change the data
                // source; configuration, endpoint and boot are committed together before being
                // applied.
                @Override
                public String save(final String body) throws Exception {
                    return callUi(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            expireTrial();
                            if (trial.active()) {
                                throw new Exception("请先确认或撤销试用设置");
                            }
                            DisplayConfig next =
                                    DisplayConfig.phoneFrom(body,
                                    prefs.getBoolean("boot", false));
                            boolean dataSourceChanged = !next.endpoint
                                    .equals(endpoint);
                            if (dataSourceChanged) {
                                throw new Exception(
                                        "修改数据源请使用电视遥控器，在电视上确认");
                            }
                            if (!prefs.edit()
                                    .putString("displayConfig",
                                    next.json().toString())
                                    .putString("endpoint", next.endpoint)
                                    .putBoolean("boot", next.boot)
                                    .commit()) {
                                throw new Exception("保存失败，请重试");
                            }
                            AppLog.protectEndpoint(next.endpoint);
                            AppLog.info("config.save",
                                    "LAN display settings saved boot="
                                            + next.boot);
                            String before = gameSelection();
                            String beforeHistory = historyDemand();
                            config = next;
                            MainActivity.this.page = 0;
                            if (dataSourceChanged) {
                                stopPush();
                                generation++;
                                loading = false;
                                endpoint = config.endpoint;
                                loadLocal();
                                refresh();
                            } else if (!before.equals(gameSelection())
                                    || !beforeHistory.equals(
                                    historyDemand())) {
                                subscriptionChanged();
                            }
                            redrawBoard();
                            return stateJson();
                        }
                    });
                }
            };
            try {
                server = new LocalServer(html, imageController, 8756);
            } catch (IOException portBusy) {
                server = new LocalServer(html, imageController, 0);
            }
            AppLog.info("settings.server.ready", "port=" + server.port());
        } catch (Exception error) {
            AppLog.error("settings.server.failed", error);
            pairingError = "扫码服务未启动：" + error.getMessage();
        }
    }

    /**
     * Pairing and settings dialog. The layout is vertical when the board is portrait or narrower
     * than 600 dp. Padding is a fortieth of the width clamped to 8–24 px, e.g. 1920 px wide gives
     * 48, clamped to 24. The QR code encodes the server's LAN URL.
     */
    final void settings() {
        revertTrial();
        if (dialogOpen) {
            return;
        }
        dialogOpen = true;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        int screenWidth = Math.max(1, board.getWidth());
        int screenHeight = Math.max(1, board.getHeight());
        boolean compact = screenHeight > screenWidth
                || screenWidth / density < 600;
        root.setOrientation(compact
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int panelPadding = Math.max(8, Math.min(24, screenWidth / 40));
        root.setPadding(panelPadding, panelPadding,
                panelPadding, panelPadding);
        String address = LocalServer.lanAddress();
        String pairingUrl = server == null || address == null
                ? null : server.url(address);
        TextView text = new TextView(this);
        text.setTextSize(screenWidth / density < 480 ? 14 : 17);
        text.setPadding(compact ? 0 : panelPadding, compact
                ? panelPadding : 0, 0, 0);
        if (pairingUrl != null) {
            try {
                BitMatrix pairingMatrix = new QRCodeWriter().encode(
                        pairingUrl, BarcodeFormat.QR_CODE, 320, 320);
                Bitmap pairingImage = Bitmap.createBitmap(320, 320,
                        Bitmap.Config.RGB_565);
                int[] pairingPixels = new int[320 * 320];
                for (int y = 0; y < 320; y++) {
                    for (int x = 0; x < 320; x++) {
                        pairingPixels[y * 320 + x] =
                                pairingMatrix.get(x, y)
                                ? Color.BLACK : Color.WHITE;
                    }
                }
                pairingImage.setPixels(pairingPixels, 0, 320,
                        0, 0, 320, 320);
                ImageView pairingView = new ImageView(this);
                pairingView.setImageBitmap(pairingImage);
                pairingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // QR size is the smallest of 240 dp and fractions of the screen. Example: density
                // 1.5 on 1920×1080, not compact, gives min(360, min(537.6, 594)) = 360 px.
                int pairingSize = Math.max(1, (int) Math.min(240 * density,
                        Math.min(screenWidth * (compact ? 0.55f : 0.28f),
                                screenHeight * (compact ? 0.30f : 0.55f))));
                root.addView(pairingView, new LinearLayout.LayoutParams(
                        pairingSize, pairingSize));
                text.setText("手机与电视连接同一可信 Wi-Fi\n\n"
                        + "用相机或微信扫描二维码，打开设置页面。\n"
                        + "配对15分钟有效，5分钟无请求自动失效；重新打开本页会撤销旧配对。\n\n"
                        + "保存后电视立即应用；修改数据源请使用电视遥控器。\n\n"
                        + "若微信打不开，请复制扫码链接到手机浏览器。\n\n"
                        + "电视地址：" + address + ":" + server.port());
            } catch (Exception error) {
                text.setText("二维码生成失败：" + error.getMessage() + "\n" + pairingUrl);
            }
        } else {
            // Without a server the startup error is shown; without a LAN address the user is asked
            // to connect.
            text.setText(server == null ? pairingError :
                    "电视尚未取得局域网地址，请先连接 Wi-Fi 或网线，再打开本页面。");
        }
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.addView(text);
        Button updateButton = new Button(this);
        updateButton.setText("检查更新（当前版本 "
                + updater.version() + "）");
        actions.addView(updateButton);
        Button logsButton = new Button(this);
        logsButton.setText("查看诊断日志（手机可下载）");
        actions.addView(logsButton);
        Button bootButton = new Button(this);
        bootButton.setText("开机启动设置（"
                + (config.boot ? "已开启" : "已关闭") + "）");
        actions.addView(bootButton);
        Button licenseButton = new Button(this);
        licenseButton.setText("设备授权：" + licenses.description());
        if (licenses.enabled()) {
            actions.addView(licenseButton);
        }
        Button disconnectButton = new Button(this);
        disconnectButton.setText("断开手机配对");
        actions.addView(disconnectButton);
        Button policyButton = new Button(this);
        policyButton.setText("使用说明、隐私与售后");
        actions.addView(policyButton);
        root.addView(actions, compact ? new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT) :
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(root);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("扫码设置彩映")
                .setView(scroller)
                .setPositiveButton("关闭", null)
                .setNeutralButton("电视上设置数据源", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d,
                            int w) {
                        // Posted twice: the dialog's dismissal is posted after this click, and
                        // its dismiss listener (which clears dialogOpen) after that, so the local
                        // settings dialog opens only once both have run.
                        ui.post(new Runnable() {
                            @Override public void run() {
                                ui.post(new Runnable() {
                                    @Override public void run() {
                                        localSettings();
                                    }
                                });
                            }
                        });
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface
                .OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogOpen = false;
                board.requestFocus();
            }
        });
        // Kept so a phone-started preview can close this dialog and show the board.
        pairingDialog = dialog;
        dialog.show();
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                updater.check(true);
            }
        });
        logsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                showLogs();
            }
        });
        bootButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                // Posted, so the settings dialog's dismiss listener has cleared dialogOpen first.
                ui.post(new Runnable() {
                    @Override public void run() {
                        showBootSettings();
                    }
                });
            }
        });
        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                showLicense();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (server != null) {
                    server.revokePairing();
                }
                revertTrial();
                dialog.dismiss();
            }
        });
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showServiceInfo();
            }
        });
    }

    /**
     * Optional version, with the close and "stop and exit" buttons.
     */
    private void showServiceInfo() {
        showServiceInfo(false);
    }

    /**
     * Support details come from a bundled asset and fall back to fixed text. The required form
     * cannot be cancelled: accepting commits the flag and then checks the license and fetches, and
     * a failed commit exits. The optional form can withdraw acceptance, stopping push and bumping
     * the generation before exiting.
     */
    private void showServiceInfo(boolean required) {
        String vendor = "请联系电视供应商";
        String support = "请联系电视供应商";
        try (InputStream in = getAssets().open("service-info.json")) {
            JSONObject info = new JSONObject(read(in));
            if (info.optString("operator").trim().length() > 0) {
                vendor = info.getString("operator");
            }
            if (info.optString("support").trim().length() > 0) {
                support = info.getString("support");
            }
        } catch (Exception ignored) {
        }
        TextView text = new TextView(this);
        text.setTextSize(18);
        text.setPadding(24, 16, 24, 16);
        text.setText("彩映 " + updater.version()
                + "\n"
                + "运营及售后：" + vendor + "\n"
                + "联系方式：" + support + "\n\n"
                + "使用说明\n"
                + "本应用展示开奖资料与历史统计，开奖及奖金以发行机构公告为准。历史统计不能保证未来开奖结果。请核对期号、开奖日期和同步时间；未更新时显示的可能是旧资料。\n\n"
                + "设备授权\n"
                + "试用期限以设备授权页面为准。买断授权绑定设备，不等同于可无限换机。重装、恢复出厂设置或换机前请联系供应商核实授权与售后规则。\n\n"
                + "隐私说明\n"
                + "联网登记与校验授权时，应用向授权服务发送设备厂家、型号、公钥和由系统标识生成的设备指纹；数据服务接收设备签名请求。服务端可能记录请求IP和运行记录，用于提供服务、授权核实和故障排查。应用不申请相机、麦克风、通讯录或定位权限。\n\n"
                + "诊断与扫码设置\n"
                + "诊断日志保存在电视本地，可由已配对手机主动下载；请仅提供给可信售后人员。手机设置经局域网HTTP传输，请在可信网络使用，完成后选择断开手机配对。\n\n"
                + "安装与更新\n"
                + "请从供应商确认的渠道获取安装包。升级使用系统安装界面确认，请勿卸载旧版本后升级，以免丢失配置和设备授权信息。");
        ScrollView scroller = new ScrollView(this);
        scroller.addView(text);
        dialogOpen = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("使用说明、隐私与售后")
                .setView(scroller);
        if (required) {
            builder.setCancelable(false)
                    .setPositiveButton("同意并联网使用",
                            new DialogInterface.OnClickListener() {
                        @Override public void onClick(
                                DialogInterface d, int which) {
                            if (!prefs.edit()
                                    .putBoolean(
                                    "serviceNoticeAcceptedV1", true)
                                    .commit()) {
                                finish();
                                return;
                            }
                            ui.post(new Runnable() {
                                @Override public void run() {
                                    checkLicense();
                                    refresh();
                                }
                            });
                        }
                    })
                    .setNegativeButton("退出应用",
                            new DialogInterface.OnClickListener() {
                        @Override public void onClick(
                                DialogInterface d, int which) {
                            finish();
                        }
                    });
        } else {
            builder.setPositiveButton("关闭", null)
                    .setNegativeButton("停止联网并退出",
                            new DialogInterface.OnClickListener() {
                        @Override public void onClick(
                                DialogInterface d, int which) {
                            prefs.edit().putBoolean(
                                    "serviceNoticeAcceptedV1", false)
                                    .commit();
                            stopPush();
                            generation++;
                            finish();
                        }
                    });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface
                .OnDismissListener() {
            @Override public void onDismiss(
                    DialogInterface d) {
                dialogOpen = false;
                board.requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * Asks the license client to refresh. The callback updates the dialog, QR, gate and board, and
     * fetches data when a new activation allows it and no stream is running.
     */
    final void checkLicense() {
        if (!serviceAccepted()) {
            return;
        }
        licenses.refresh(new LicenseClient.Callback() {
            @Override
            public void complete(JSONObject activation, String message) {
                if (destroyed || !active) {
                    return;
                }
                LicenseAppearance.update(licenseDialogStatus,
                        "设备码  " + licenses.deviceCode()
                                + "\n" + licenses.description());
                updateLicenseQr();
                reconcileLicenseDisplay();
                if (licenseGate != null) {
                    updateLicenseGate();
                }
                if (activation != null && licenses.canFetchData()
                        && push == null) {
                    refresh();
                }
                redrawBoard();
            }
        });
    }

    /**
     * Shows the board when licensing is off or active. Otherwise the gate card is built once, its
     * text refreshed, and on first creation it becomes the content view with license polling
     * started.
     */
    private void showLicensedDisplay() {
        if (!licenses.enabled() || licenses.active()) {
            licenseGate = null;
            setContentView(board);
            board.requestFocus();
            showTrialLicenseNotice();
            return;
        }
        boolean created = licenseGate == null;
        if (created) {
            LicenseAppearance appearance = new LicenseAppearance(this);
            LinearLayout card = appearance.card();
            appearance.brand(card);
            licenseGateTitle = appearance.title(card, licenses.gateTitle());
            licenseGateStatus = appearance.text("", 17, LicenseAppearance.MUTED);
            card.addView(licenseGateStatus);
            Button activate = appearance.button("扫码激活", true);
            appearance.action(card, activate);
            activate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLicense();
                }
            });
            licenseGateActivate = activate;
            Button refresh = appearance.button("重试", false);
            appearance.action(card, refresh);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkLicense();
                }
            });
            Button network = appearance.button("网络设置", false);
            appearance.action(card, network);
            network.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent request = new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS);
                        if (request.resolveActivity(getPackageManager()) == null) {
                            request = new Intent(
                                    android.provider.Settings.ACTION_SETTINGS);
                        }
                        startActivity(request);
                    } catch (Exception unavailable) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("请在系统设置中连接网络")
                                .setPositiveButton("知道了", null)
                                .show();
                    }
                }
            });
            Button update = appearance.button("检查更新", false);
            appearance.action(card, update);
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updater.check(true);
                }
            });
            Button logs = appearance.button("诊断日志", false);
            appearance.action(card, logs);
            logs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLogs();
                }
            });
            card.addView(appearance.text("使用方向键选择，按确定键操作",
                    13, LicenseAppearance.MUTED));
            FrameLayout gate = new FrameLayout(this);
            gate.setPadding(appearance.px(16), appearance.px(16),
                    appearance.px(16), appearance.px(16));
            gate.setBackgroundDrawable(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, new int[] {
                            Color.rgb(7, 14, 27),
                            Color.rgb(15, 34, 52) }));
            gate.addView(appearance.scroll(card), new FrameLayout.LayoutParams(
                    appearance.layout.cardWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            licenseGate = gate;
        }
        updateLicenseGate();
        if (created) {
            setContentView(licenseGate);
            licenseGateActivate.requestFocus();
            ui.removeCallbacks(licensePoll);
            ui.post(licensePoll);
        }
    }

    /**
     * Title, status and button label follow the license state; the button reads as a view action
     * once data is allowed or activation is blocked.
     */
    private void updateLicenseGate() {
        LicenseAppearance.update(licenseGateTitle,
                licenses.activationBlocked()
                        ? licenses.blockedTitle() : licenses.gateTitle());
        LicenseAppearance.update(licenseGateStatus,
                licenses.description() + "\n设备码  "
                        + licenses.deviceCode());
        LicenseAppearance.update(licenseGateActivate,
                licenses.canFetchData() || licenses.activationBlocked()
                        ? "查看授权" : "扫码激活");
    }

    /**
     * Invalidates only when the board is on screen and no license dialog or trial notice covers
     * it.
     */
    final void redrawBoard() {
        if (board != null && !splashVisible && licenseGate == null
                && (licenseDialog == null || !licenseDialog.isShowing())
                && (trialLicenseNotice == null
                || !trialLicenseNotice.isShowing())) {
            board.invalidate();
        }
    }
    private AlertDialog trialLicenseNotice;
    private final Runnable closeTrialLicenseNotice = new Runnable() {
        @Override
        public void run() {
            dismissTrialLicenseNotice();
        }
    };
    private void dismissTrialLicenseNotice() {
        ui.removeCallbacks(closeTrialLicenseNotice);
        if (trialLicenseNotice != null) {
            AlertDialog dialog = trialLicenseNotice;
            trialLicenseNotice = null;
            dialog.dismiss();
        }
    }
    /**
     * A short trial reminder when licenseUi decides to announce it. It closes itself after 4 s;
     * its dismiss listener releases dialogOpen and redraws.
     */
    private void showTrialLicenseNotice() {
        if (!serviceAccepted()) {
            return;
        }
        if (!active || splashVisible || !licenses.enabled()
                || !licenseUi.announceTrial(licenses.active(),
                licenses.trialActive(), dialogOpen)) {
            return;
        }
        dialogOpen = true;
        LicenseAppearance appearance = new LicenseAppearance(this);
        LinearLayout card = appearance.card();
        appearance.brand(card);
        appearance.title(card, "试用中");
        card.addView(appearance.text(licenses.description()
                + "\n按菜单键查看授权", 17, LicenseAppearance.MUTED));
        Button keep = appearance.button("继续显示", true);
        appearance.action(card, keep);
        keep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTrialLicenseNotice();
            }
        });
        Button activation = appearance.button("扫码激活", false);
        appearance.action(card, activation);
        activation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTrialLicenseNotice();
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (active && !destroyed) {
                            showLicense();
                        }
                    }
                });
            }
        });
        card.addView(appearance.text("4 秒后自动关闭", 13,
                LicenseAppearance.MUTED));
        trialLicenseNotice = new AlertDialog.Builder(this)
                .setView(appearance.scroll(card)).create();
        trialLicenseNotice.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        trialLicenseNotice = null;
                        dialogOpen = false;
                        ui.removeCallbacks(closeTrialLicenseNotice);
                        redrawBoard();
                    }
                });
        trialLicenseNotice.show();
        appearance.window(trialLicenseNotice);
        keep.requestFocus();
        ui.postDelayed(closeTrialLicenseNotice, 4000);
    }

    /**
     * Keeps the screen in step with the license. An inactive license removes push and the trial
     * notice and shows the gate unless the license dialog is open. An active license removes the
     * gate, shows or hides the trial notice, and closes the dialog after activation once
     * licenseUi's delay has passed.
     */
    final void reconcileLicenseDisplay() {
        if (licenses != null && !serviceAccepted()) {
            return;
        }
        if (destroyed || !active || splashVisible || licenses == null
                || !licenses.enabled()) {
            return;
        }
        if (!licenses.active()) {
            dismissTrialLicenseNotice();
            if (push != null) {
                stopPush();
            }
            if (licenseGate == null
                    && (licenseDialog == null
                    || !licenseDialog.isShowing())) {
                stopPush();
                showLicensedDisplay();
            }
            if (licenseGate != null) {
                updateLicenseGate();
            }
            if (licenseDialog != null && licenseDialog.isShowing()) {
                updateLicenseQr();
            }
            return;
        }
        if (licenseGate != null && (licenseDialog == null
                || !licenseDialog.isShowing())) {
            showLicensedDisplay();
        }
        if (licenses.permanent()) {
            dismissTrialLicenseNotice();
        } else {
            showTrialLicenseNotice();
        }
        if (licenseDialog != null && licenseDialog.isShowing()) {
            licenseUi.observe(licenses.permanent(),
                    SystemClock.elapsedRealtime());
            if (licenses.permanent()) {
                updateLicenseQr();
                ui.removeCallbacks(closeActivatedLicenseDialog);
                long delay = licenseUi.closeDelay(
                        SystemClock.elapsedRealtime());
                // A zero delay closes the dialog now, a positive delay schedules the close, and a
                // negative one leaves it open.
                if (delay == 0L) {
                    licenseDialog.dismiss();
                } else if (delay > 0L) {
                    ui.postDelayed(closeActivatedLicenseDialog, delay);
                }
            }
        }
    }

    /**
     * Requires the accepted notice first. Builds the activation dialog with a QR area that starts
     * in a loading state, requests a QR code, and polls the license every 5 s while it is open.
     */
    private void showLicense() {
        if (!serviceAccepted()) {
            showServiceInfo(true);
            return;
        }
        if (!licenses.enabled()) return;
        if (licenseDialog != null && licenseDialog.isShowing()) return;
        dismissTrialLicenseNotice();
        licenseUi.opened(licenses.permanent());
        LicenseAppearance appearance = new LicenseAppearance(this);
        LinearLayout root = appearance.card();
        appearance.brand(root);
        licenseDialogTitle = appearance.title(root,
                licenses.permanent() || licenses.activationBlocked()
                        ? "设备授权" : "扫码激活");
        licenseDialogStatus = appearance.text("设备码  " + licenses.deviceCode()
                + "\n" + licenses.description(), 16, LicenseAppearance.MUTED);
        root.addView(licenseDialogStatus);
        int qrSize = appearance.layout.qrSize();
        FrameLayout qrFrame = new FrameLayout(this);
        qrFrame.setPadding(appearance.px(10), appearance.px(10),
                appearance.px(10), appearance.px(10));
        qrFrame.setBackgroundDrawable(appearance.surface(
                Color.WHITE, Color.rgb(203, 220, 231)));
        LinearLayout.LayoutParams qrParams =
                new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.topMargin = appearance.px(12);
        qrParams.bottomMargin = appearance.px(12);
        root.addView(qrFrame, qrParams);
        licenseQrState = appearance.text("加载中", 22,
                Color.rgb(31, 57, 77));
        qrFrame.addView(licenseQrState, new FrameLayout.LayoutParams(
                -1, -1));
        licenseQr = new ImageView(this);
        licenseQr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        licenseQr.setVisibility(View.INVISIBLE);
        qrFrame.addView(licenseQr, new FrameLayout.LayoutParams(
                -1, -1));
        licenseQrHelp = appearance.text("手机扫码，输入卡密", 16,
                LicenseAppearance.MUTED);
        licenseQrHelp.setMinLines(2);
        root.addView(licenseQrHelp);
        licenseQrExpires = 0;
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(
                -1, appearance.px(48));
        actionsParams.topMargin = appearance.px(12);
        root.addView(buttons, actionsParams);
        Button refresh = appearance.button("刷新", true);
        Button update = appearance.button("更新", false);
        Button close = appearance.button("关闭", false);
        Button[] controls = new Button[] { refresh, update, close };
        for (Button control : controls) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, -1, 1);
            params.setMargins(appearance.px(3), 0, appearance.px(3), 0);
            buttons.addView(control, params);
        }
        dialogOpen = true;
        licenseDialog = new AlertDialog.Builder(this)
                .setView(appearance.scroll(root)).create();
        // Clearing the view fields stops later QR updates from touching a dismissed dialog;
        // polling resumes at 5 s under the gate and 5 min otherwise.
        licenseDialog.setOnDismissListener(new DialogInterface
                .OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
                licenseUi.closed();
                ui.removeCallbacks(closeActivatedLicenseDialog);
                licenseDialogTitle = null;
                licenseDialogStatus = null;
                licenseQr = null;
                licenseQrState = null;
                licenseQrHelp = null;
                licenseQrExpires = 0;
                ui.removeCallbacks(licensePoll);
                reconcileLicenseDisplay();
                if (active) {
                    ui.postDelayed(licensePoll,
                            licenseGate != null ? 5000L : 300000L);
                }
                if (licenseGate == null && board != null) {
                    board.requestFocus();
                }
            }
        });
        licenseDialog.show();
        appearance.window(licenseDialog);
        close.requestFocus();
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (licenses.permanent() || licenses.activationBlocked()) {
                    checkLicense();
                } else {
                    generateLicenseQr();
                }
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                updater.check(true);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                licenseDialog.dismiss();
            }
        });
        generateLicenseQr();
        ui.removeCallbacks(licensePoll);
        ui.postDelayed(licensePoll, 5000L);
    }

    /**
     * Posted by reconcileLicenseDisplay; closes the dialog only if the license is still permanent
     * and licenseUi says the close is due.
     */
    private final Runnable closeActivatedLicenseDialog =
            new Runnable() {
        @Override
        public void run() {
            if (destroyed || !active || licenseDialog == null
                    || !licenseDialog.isShowing()) {
                return;
            }
            if (licenses.permanent() && licenseUi.closeDue(
                    SystemClock.elapsedRealtime())) {
                licenseDialog.dismiss();
            }
        }
    };

    /**
     * Updates the QR countdown and asks for a license refresh when the client wants one, noting
     * whether a live QR is waiting to be used. It repeats every 5 s while the gate or dialog is
     * shown and every 5 min otherwise.
     */
    private final Runnable licensePoll = new Runnable() {
        @Override
        public void run() {
            if (!active || destroyed) {
                return;
            }
            updateLicenseQr();
            boolean waitingQrFetch = licenseDialog != null
                    && licenseDialog.isShowing()
                    && licenseQrExpires > licenses.now();
            if (licenses.shouldRefresh(waitingQrFetch)) {
                checkLicense();
            }
            boolean confirmationPending = licenseGate != null
                    || (licenseDialog != null
                    && licenseDialog.isShowing());
            ui.postDelayed(this, confirmationPending ? 5000L : 300000L);
        }
    };

    ImageView licenseQr;
    TextView licenseDialogStatus;
    long licenseQrExpires;

    /**
     * Redraws the QR area for a blocked, permanent, expired or live state. Remaining time is in
     * the units of licenses.now(), divided by 60 and rounded up for the minute count: 61 shows 2,
     * 60 shows 1, and a positive value below 60 shows 1.
     */
    final void updateLicenseQr() {
        if (licenseQr == null || licenseQrHelp == null) {
            return;
        }
        if (licenses.activationBlocked()) {
            licenseQr.setVisibility(View.INVISIBLE);
            LicenseAppearance.update(licenseDialogTitle,
                    licenses.blockedTitle());
            licenseQrState.setTextColor(Color.rgb(31, 57, 77));
            LicenseAppearance.update(licenseQrState,
                    licenses.blockedTitle());
            LicenseAppearance.update(licenseQrHelp,
                    "请联系供应商\n重新启用后点击刷新");
            licenseQrExpires = 0;
            return;
        }
        if (licenses.permanent()) {
            licenseQr.setVisibility(View.INVISIBLE);
            LicenseAppearance.update(licenseDialogTitle,
                    "已激活");
            if (licenseQrState != null
                    && !licenseQrState.getText().toString().equals("✓")) {
                licenseQrState.setTextColor(LicenseAppearance.ACCENT);
                LicenseAppearance.update(licenseQrState, "✓");
            }
            LicenseAppearance.update(licenseQrHelp,
                    licenses.active() ? "按关闭返回开奖画面"
                            : "数据连接待验证，点击刷新重试");
            licenseQrExpires = 0;
            return;
        }
        if (licenseQrExpires <= 0) {
            return;
        }
        long remaining = licenseQrExpires - licenses.now();
        if (remaining <= 0) {
            licenseQr.setVisibility(View.INVISIBLE);
            LicenseAppearance.update(licenseQrState, "已过期");
            LicenseAppearance.update(licenseQrHelp,
                    "点击刷新，重新扫码");
            licenseQrExpires = 0;
            return;
        }
        LicenseAppearance.update(licenseQrHelp,
                "手机扫码，输入卡密\n二维码剩余 "
                + Math.max(1L, (remaining + 59) / 60) + " 分钟");
    }

    /**
     * Requests a new activation QR. The callback is ignored if the dialog closed or was replaced
     * in the meantime. A missing verification URL shows the error with a retry prompt. The expiry
     * is now plus the response's expires value, and licensePoll runs at once to refresh the
     * countdown.
     */
    private void generateLicenseQr() {
        if (licenses.permanent()) {
            updateLicenseQr();
            return;
        }
        if (licenseQr == null) {
            return;
        }
        final AlertDialog dialog = licenseDialog;
        licenseQr.setVisibility(View.INVISIBLE);
        LicenseAppearance.update(licenseQrState, "加载中");
        LicenseAppearance.update(licenseQrHelp, 
                "正在连接，请稍候");
        licenseQrExpires = 0;
        licenses.activation(new LicenseClient.Callback() {
            @Override
            public void complete(JSONObject activation, String error) {
                if (destroyed || !active || dialog != licenseDialog
                        || !dialog.isShowing() || licenseQr == null) return;
                if (activation == null
                        || activation.optString("verification_url")
                        .equals("")) {
                    LicenseAppearance.update(licenseQrHelp, 
                            error != null ? error : "重试");
                    LicenseAppearance.update(licenseQrState, "刷新");
                    licenseQr.setVisibility(View.INVISIBLE);
                    return;
                }
                try {
                    BitMatrix matrix = new QRCodeWriter().encode(
                            activation.getString("verification_url"),
                            BarcodeFormat.QR_CODE, 320, 320);
                    Bitmap image = Bitmap.createBitmap(320, 320,
                            Bitmap.Config.RGB_565);
                    int[] pixels = new int[320 * 320];
                    for (int y = 0; y < 320; y++) {
                        for (int x = 0; x < 320; x++) {
                            pixels[y * 320 + x] = matrix.get(x, y)
                                    ? Color.BLACK : Color.WHITE;
                        }
                    }
                    image.setPixels(pixels, 0, 320, 0, 0, 320, 320);
                    licenseQr.setImageBitmap(image);
                    licenseQr.setVisibility(View.VISIBLE);
                    licenseQrExpires = licenses.now() +
                            activation.getInt("expires");
                    updateLicenseQr();
                    licensePoll.run();
                } catch (Exception failure) {
                    LicenseAppearance.update(licenseQrHelp, 
                            failure.getMessage());
                    LicenseAppearance.update(licenseQrState, "刷新");
                    licenseQr.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Works on a copy of the configuration and replaces config only after the commit succeeds, so
     * a failed write leaves memory and storage unchanged.
     */
    private void saveBoot(boolean enable) throws Exception {
        DisplayConfig next = new DisplayConfig(
                config.json().toString());
        next.boot = enable;
        if (!prefs.edit().putBoolean("boot", enable)
                .putString("displayConfig", next.json().toString())
                .commit()) {
            throw new Exception("开机启动设置保存失败，请重试");
        }
        config = next;
        AppLog.info("config.boot.saved", enable ? "enabled" : "disabled");
    }

    /**
     * Autostart dialog; the save button's own listener keeps it open and shows an error when the
     * write fails.
     */
    private void showBootSettings() {
        revertTrial();
        if (dialogOpen) {
            return;
        }
        dialogOpen = true;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 16, 24, 16);
        final CheckBox toggle = new CheckBox(this);
        toggle.setText("开机自动启动彩映");
        toggle.setChecked(config.boot);
        root.addView(toggle);
        TextView note = new TextView(this);
        note.setText("保存后在下次电视开机时尝试自动打开彩映。\n\n"
                + "安装后请先手动打开一次。部分电视需在系统的应用管理中允许自启动或后台运行。\n\n"
                + "请通过重启电视验证；遥控器待机再唤醒通常不属于重新开机。");
        note.setTextSize(16);
        root.addView(note);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(root);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("开机启动设置")
                .setView(scroller)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface
                .OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                dialogOpen = false;
                board.requestFocus();
            }
        });
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    saveBoot(toggle.isChecked());
                    dialog.dismiss();
                } catch (Exception error) {
                    toggle.setError("保存失败，请重试");
                }
            }
        });
    }

    /**
     * Reads the log snapshot on the network thread and shows it on the main thread only if no
     * dialog is open by then. Logs over 16000 characters are cut to their last 16000, with a note
     * that the full log can be downloaded by phone.
     */
    private void showLogs() {
        network.execute(new Runnable() {
            @Override public void run() {
                String logs = AppLog.snapshot();
                final String shown = logs.length() > 16000
                        ? "仅显示最近部分，完整日志可扫码下载。\n"
                        + logs.substring(logs.length() - 16000) : logs;
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (destroyed || !active || dialogOpen) {
                            return;
                        }
                        dialogOpen = true;
                        TextView text = new TextView(MainActivity.this);
                        text.setTextSize(12);
                        text.setPadding(20, 16, 20, 16);
                        text.setText(shown);
                        ScrollView scroller =
                                new ScrollView(MainActivity.this);
                        scroller.addView(text);
                        AlertDialog dialog = new AlertDialog.Builder(
                                MainActivity.this)
                                .setTitle("彩映诊断日志")
                                .setView(scroller)
                                .setPositiveButton("关闭", null)
                                .create();
                        dialog.setOnDismissListener(new DialogInterface
                                .OnDismissListener() {
                            @Override public void onDismiss(
                                    DialogInterface d) {
                                dialogOpen = false;
                                board.requestFocus();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        });
    }
}
