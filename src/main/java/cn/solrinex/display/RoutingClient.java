/*
 * Fetches signed routing assignments that choose the data and update origins and installs them
 * into ServiceEndpoints. The constructor reads bootstrap URLs and a public key from an asset,
 * keeps a random per-device subject in preferences and restores any cached envelope. refresh
 * fetches on a single worker thread, verifies and persists the result, then installs it with a
 * post to the UI Handler. failed and succeeded, called from PushClient, feed NodeFailover, which
 * may switch the data origin. The Handler binds to the constructing thread's Looper, so construct
 * it on a thread that has one.
 */
package cn.solrinex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingClient {
    interface Listener {
        void changed();
    }

    private final Handler ui = new Handler();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final Listener listener;
    private final Random random = new Random();
    /**
     * Empty means routing is disabled; every public operation checks this through enabled().
     */
    private final ArrayList<String> urls = new ArrayList<String>();
    private final NodeFailover failover = new NodeFailover();
    private String publicKey = "";
    private String subject = "";
    private volatile HttpURLConnection connection;
    /**
     * Elapsed-realtime deadline before which refresh does nothing; busy keeps fetches to one at a
     * time.
     */
    private volatile long nextRefresh;
    private volatile boolean busy;
    private volatile boolean closed;
    /**
     * Reschedules itself after each run: every 4 to 6 min while the installed plan is valid for
     * the current time, otherwise every 30 to 60 s.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed) {
                return;
            }
            refresh();
            RoutingPlan plan = ServiceEndpoints.routing();
            boolean current = plan != null && plan.valid(System.currentTimeMillis() / 1000L);
            ui.postDelayed(this, current ? 240000 + random.nextInt(120000) : 30000 + random.nextInt(30000));
        }
    };

    /**
     * Any failure empties urls, which disables routing. A config with enabled false returns before
     * requireRouting; the other paths call it.
     */
    RoutingClient(Context context, SharedPreferences preferences, Listener listener) {
        this.prefs = preferences;
        this.listener = listener;
        try {
            InputStream input = context.getAssets().open("default-routing.json");
            JSONObject root;
            try {
                root = new JSONObject(read(input));
            } finally {
                input.close();
            }
            if (!root.optBoolean("enabled")) {
                return;
            }
            publicKey = root.getString("public_key");
            JSONArray configured = root.getJSONArray("urls");
            for (int i = 0; i < configured.length(); i++) {
                String value = configured.getString(i);
                URL url = new URL(value);
                // Each URL must be https and carry no query, because refresh appends its own
                // "?device=" query.
                if (!ServiceEndpoints.https(url) || url.getQuery() != null) {
                    throw new Exception("Invalid routing bootstrap");
                }
                urls.add(value);
            }
            if (urls.size() < 1 || urls.size() > 3) {
                throw new Exception("Invalid routing bootstrap count");
            }
            ServiceEndpoints.requireRouting();
            subject = preferences.getString("routingSubject", "");
            // A stored subject must be 64 characters; otherwise a new one is hashed from 32 random
            // bytes and saved with commit, and if saving fails the whole init fails.
            if (subject.length() != 64) {
                byte[] seed = new byte[32];
                new SecureRandom().nextBytes(seed);
                subject = LicenseWire.hash(seed);
                if (!preferences.edit().putString("routingSubject", subject).commit()) {
                    throw new Exception("Cannot save routing identity");
                }
            }
            // The cached envelope is verified again against the stored revision and issue time; if
            // that fails it is only logged and no cached plan is installed.
            String cached = preferences.getString("routingEnvelope", "");
            if (cached.length() > 0) {
                try {
                    RoutingPlan plan = verify(cached);
                    ServiceEndpoints.install(plan);
                    String selected = preferences.getString("routingSelected", "");
                    // The previously chosen node is restored only if the plan still lists it.
                    if (plan.nodes.contains(selected)) {
                        ServiceEndpoints.select(ServiceEndpoints.dataOrigin(), selected);
                    }
                } catch (Exception cacheFailure) {
                    AppLog.info("routing.cache.unavailable", "");
                }
            }
        } catch (Exception error) {
            ServiceEndpoints.requireRouting();
            AppLog.error("routing.init.failed", error);
            urls.clear();
        }
    }

    /**
     * The 24000-byte cap is checked before each write, so a body of exactly 24000 bytes passes and
     * 24001 fails.
     */
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 24000) {
                throw new IOException("Routing response too large");
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), "UTF-8");
    }

    /**
     * RoutingPlan.verify receives the key, the subject, the current epoch seconds and the last
     * saved revision and issue time, with 0 for each when none is saved.
     */
    private RoutingPlan verify(String envelope) throws Exception {
        return RoutingPlan.verify(envelope, publicKey, subject, System.currentTimeMillis() / 1000L,
                prefs.getLong("routingRevision", 0), prefs.getLong("routingIssued", 0));
    }

    boolean enabled() {
        return !urls.isEmpty();
    }

    void start() {
        if (enabled()) {
            // The first poll comes after a random 0 to 10 s delay; nothing is scheduled when
            // routing is disabled.
            ui.postDelayed(poll, random.nextInt(10000));
        }
    }

    private String exclusions() {
        return failover.exclusions(ServiceEndpoints.routing(), SystemClock.elapsedRealtime());
    }

    void refresh() {
        final long now = SystemClock.elapsedRealtime();
        if (closed || busy || !enabled() || now < nextRefresh) {
            return;
        }
        busy = true;
        // The deadline is set before the fetch, so failed fetches are also spaced 30 to 60 s
        // apart.
        nextRefresh = now + 30000 + random.nextInt(30000);
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Try each bootstrap URL until one returns a verified assignment
                    for (String base : urls) {
                        if (closed) {
                            return;
                        }
                        HttpURLConnection http = null;
                        try {
                            String previous = ServiceEndpoints.dataOrigin();
                            // Tells the server the device subject, the current data origin and the
                            // origins NodeFailover wants avoided.
                            http = (HttpURLConnection) new URL(base + "?device=" + subject + "&previous="
                                    + URLEncoder.encode(previous, "UTF-8") + "&avoid="
                                    + URLEncoder.encode(exclusions(), "UTF-8")).openConnection();
                            connection = http;
                            http.setInstanceFollowRedirects(false);
                            http.setUseCaches(false);
                            http.setConnectTimeout(8000);
                            http.setReadTimeout(8000);
                            // Redirects are not followed, so any non-200 status moves on to the
                            // next URL.
                            if (http.getResponseCode() != 200) {
                                throw new IOException("Routing unavailable");
                            }
                            InputStream input = http.getInputStream();
                            final String envelope;
                            try {
                                envelope = read(input);
                            } finally {
                                input.close();
                            }
                            // Verified first and then saved with its revision and issue time, so
                            // later verifications use this assignment's values.
                            final RoutingPlan next = verify(envelope);
                            if (!prefs.edit().putString("routingEnvelope", envelope).putLong("routingRevision", next.revision)
                                    .putLong("routingIssued", next.issued).commit()) {
                                throw new IOException("Cannot save assignment");
                            }
                            ui.post(new Runnable() {
                                @Override public void run() {
                                    if (closed) {
                                        return;
                                    }
                                    String oldData = ServiceEndpoints.dataOrigin();
                                    String oldUpdate = ServiceEndpoints.updateOrigin();
                                    ServiceEndpoints.install(next);
                                    // If the old data origin is in the new plan but is not its
                                    // first node, select is called with the old origin and the
                                    // first node.
                                    if (next.nodes.contains(oldData) && !next.nodes.get(0).equals(oldData)) {
                                        ServiceEndpoints.select(oldData, next.nodes.get(0));
                                    }
                                    String newData = ServiceEndpoints.dataOrigin();
                                    prefs.edit().putString("routingSelected", newData).apply();
                                    // When neither origin changed, listener.changed runs directly;
                                    // otherwise notifyChange posts it as a separate UI message
                                    // that checks closed first.
                                    if (oldData.equals(newData) && oldUpdate.equals(next.update)) {
                                        listener.changed();
                                    } else {
                                        notifyChange();
                                    }
                                }
                            });
                            // Stops at the first URL that yields a verified, saved envelope.
                            return;
                        } catch (Exception error) {
                            AppLog.info("routing.fetch.failed", "");
                        } finally {
                            if (http != null) {
                                http.disconnect();
                            }
                            connection = null;
                        }
                    }
                } finally {
                    // Cleared on every outcome, including an early return on close, so the next
                    // refresh can run.
                    busy = false;
                }
            }
        });
    }

    private void notifyChange() {
        ui.post(new Runnable() {
            @Override public void run() {
                if (!closed) {
                    listener.changed();
                }
            }
        });
    }

    /**
     * Clamps Retry-After to 1..300 s: "600" gives 300 and "0" gives 1. A missing header or a
     * non-numeric one, such as an HTTP date, gives 30.
     */
    static int retryAfter(HttpURLConnection http) {
        try {
            return Math.max(1, Math.min(300, Integer.parseInt(http.getHeaderField("Retry-After"))));
        } catch (Exception ignored) {
            return 30;
        }
    }

    /**
     * Acts only for a retryable status, a plan valid now and an origin that is still the current
     * data origin; a random 0 to 29999 ms is passed to NodeFailover with the report.
     */
    synchronized void failed(String origin, int status, int retryAfterSeconds) {
        if (closed || !enabled() || !NodeFailover.retryable(status)) {
            return;
        }
        RoutingPlan current = ServiceEndpoints.routing();
        if (current == null || !current.valid(System.currentTimeMillis() / 1000L)
                || !origin.equals(ServiceEndpoints.dataOrigin())) {
            return;
        }
        String next = failover.failed(current, origin, status, retryAfterSeconds,
                SystemClock.elapsedRealtime(), random.nextInt(30000));
        // The new node is saved and listeners are notified only when NodeFailover picks another
        // origin and select accepts it.
        if (!next.equals(origin) && ServiceEndpoints.select(origin, next)) {
            prefs.edit().putString("routingSelected", next).apply();
            notifyChange();
        }
        // A refresh is posted whether or not the origin changed; its own deadline may still skip
        // it.
        ui.post(new Runnable() {
            @Override public void run() {
                refresh();
            }
        });
    }

    void succeeded(String origin) {
        failover.succeeded(origin);
    }

    void close() {
        // The flag stops pending posts and the fetch loop; removing callbacks cancels the poll;
        // shutdownNow interrupts the worker; and the disconnect runs on its own thread so close
        // does not wait for it.
        closed = true;
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        final HttpURLConnection conn = connection;
        if (conn != null) {
            new Thread(new Runnable() {
                @Override public void run() {
                    conn.disconnect();
                }
            }, "routing-close").start();
        }
    }
}
