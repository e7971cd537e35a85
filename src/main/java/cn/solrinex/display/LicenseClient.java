/*
 * Keeps the device license credentials and turns them into access decisions, status text and
 * signed request headers. The constructor restores the identity hash, server key, status object
 * and two signed tokens from preferences, and rebuilds a trusted clock from the last server time.
 * refresh and activation queue updateState on a single worker thread. It fetches the server key,
 * answers a signed challenge, checks both tokens, commits everything to preferences and only then
 * swaps the in-memory fields. The busy flag is set before a job is queued and cleared on the UI
 * handler just before the callback, so callbacks run on the thread that built the client.
 */
package cn.solrinex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LicenseClient {
    interface Callback { void complete(JSONObject state, String error); }
    private final boolean enabled;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so the client
     * must be created on a Looper thread such as the UI thread.
     */
    private final Handler ui = new Handler();
    /**
     * One worker thread, so updateState runs never overlap for the refresh and activation paths.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private String model;
    private String identity = "";
    private volatile JSONObject state = new JSONObject();
    private volatile JSONObject claims;
    private volatile JSONObject updateClaims;
    /**
     * Server time in seconds as of anchorElapsed; 0 means no trusted time, which makes now()
     * return 0 and every credential invalid.
     */
    private volatile long trustedTime;
    private volatile long anchorElapsed;
    private volatile boolean busy;
    private volatile boolean closed;
    /**
     * elapsedRealtime in milliseconds before which scheduled refreshes are skipped.
     */
    private volatile long nextAttempt;
    /**
     * Backoff exponent for failed refreshes, capped at 8 and reset by statusReceived.
     */
    private int failures;
    /**
     * Last reason a current-lease data request failed; description shows it for buyout licenses
     * while access is rejected.
     */
    private volatile String dataFailure = "";
    // 当前数据令牌；数据请求的结果只对发出请求时仍为当前的令牌生效。
    private volatile String lease = "";
    private volatile String updateToken = "";
    private volatile String serverKey = "";
    private volatile String publicKey = "";
    private final LicenseAccessState access;
    /**
     * Loaded lazily by keys() and held for the life of the client.
     */
    private PrivateKey privateKey;

    /**
     * The boolean argument switches licensing on; when it is off no identity is built, but saved
     * time and tokens are still loaded.
     */
    LicenseClient(Context value, SharedPreferences saved, boolean version) {
        context = value.getApplicationContext();
        prefs = saved;
        enabled = version;
        model = Build.MANUFACTURER + " " + Build.MODEL;
        if (enabled) {
            try {
                // The identity is computed only once; later starts reuse the saved hash.
                identity = prefs.getString("deviceIdentityV2", "");
                if (identity.length() == 0) {
                    // 系统标识不可用时改用保存的安装标识。
                    String fallback = prefs.getString("deviceIdentityFallback", UUID.randomUUID().toString());
                    String androidId = null;
                    try {
                        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (Exception ignored) { }
                    identity = LicenseIdentity.fingerprint(androidId, fallback);
                    // commit is synchronous, so a failed write throws here and identity is reset
                    // to empty, which makes request() refuse to run.
                    if (!prefs.edit().putString("deviceIdentityV2", identity).putString("deviceIdentityFallback", fallback).commit())
                        throw new IOException("设备识别信息保存失败");
                }
            } catch (Exception error) {
                // 身份无法生成时不请求授权接口。
                AppLog.error("license.identity.failed", error); identity = "";
            }
        }
        trustedTime = prefs.getLong("licenseServerTime", 0);
        // With no saved wall time the default is the current time, so the elapsed gap is 0 and the
        // saved server time is used as is.
        long lastWall = prefs.getLong("licenseWallTime", System.currentTimeMillis());
        // Example: saved server time 1000000 and wall time saved ten minutes ago give 600000 ms,
        // so trustedTime becomes 1000600; a jump back of more than 120000 ms sets it to 0.
        long elapsedSinceWall = System.currentTimeMillis() - lastWall;
        // 时钟明显倒退时令牌立即降级。
        if (elapsedSinceWall < -120000) trustedTime = 0;
        else trustedTime += Math.max(0, elapsedSinceWall) / 1000;
        // Later time is measured from elapsedRealtime, so wall-clock changes after startup do not
        // move now().
        anchorElapsed = SystemClock.elapsedRealtime();
        access = new LicenseAccessState(prefs.getBoolean("licenseRejected", false));
        try {
            publicKey = prefs.getString("devicePublicKey", "");
            serverKey = prefs.getString("licenseServerKey", "");
            state = new JSONObject(prefs.getString("licenseState", "{}"));
            lease = prefs.getString("deviceLease", "");
            updateToken = prefs.getString("deviceUpdateToken", "");
            // Tokens are checked only when both keys are known; any exception in this block,
            // including a failed token check, drops both tokens and their claims.
            if (publicKey.length() > 0 && serverKey.length() > 0) {
                // 令牌绑定服务器密钥、设备公钥和用途。
                if (lease.length() > 0) claims = LicenseWire.token(lease, serverKey, publicKey, "caiying-data", LicenseWire.purpose(lease));
                if (updateToken.length() > 0) updateClaims = LicenseWire.token(updateToken, serverKey, publicKey, "caiying-update", "update");
            }
        } catch (Exception error) { claims = null; updateClaims = null; lease = ""; updateToken = ""; }
    }

    boolean enabled() { return enabled; }
    /**
     * Server seconds plus whole seconds since the anchor; 0 while no trusted time exists.
     */
    long now() { return trustedTime == 0 ? 0 : trustedTime + Math.max(0, SystemClock.elapsedRealtime() - anchorElapsed) / 1000; }
    private boolean credentialValid() {
        JSONObject claims = this.claims;
        // A missing iat defaults to Long.MAX_VALUE and fails the 120-second skew check; a lifetime
        // token skips the exp check.
        return trustedTime > 0 && claims != null && !LicenseWire.disabled(state)
                && claims.optLong("iat", Long.MAX_VALUE) <= now() + 120
                && (LicenseWire.lifetime(claims) || claims.optLong("exp", 0) > now());
    }
    /**
     * Compatibility mode is always active; otherwise access combines credential validity with the
     * rejection flag.
     */
    boolean active() { return !enabled || access.active(credentialValid()); }
    /**
     * Unlike active(), this ignores the rejection flag and looks only at the credential.
     */
    boolean canFetchData() { return !enabled || credentialValid(); }
    synchronized void dataAccepted(String requestLease) {
        if (enabled && ConnectionRecovery.current(requestLease, lease)) {
            dataFailure = "";
            if (access.rejected()) {
                // Clearing the persisted flag lets the next start begin unrejected.
                access.accepted(); prefs.edit().putBoolean("licenseRejected", false).commit();
            }
        }
    }

    synchronized void dataFailed(String requestLease, int status, String error) {
        // 只有发出请求的令牌仍是当前令牌时，失败原因才有意义。
        if (enabled && ConnectionRecovery.current(requestLease, lease)) {
            // The stored reason appears in description() for buyout licenses.
            dataFailure = ConnectionRecovery.reason(status, error);
            AppLog.info("feed.access.failure", "status=" + status + " reason=" + dataFailure);
            // 只有明确授权拒绝才进入等待重试。
            if (status == 401 || status == 403) rejected();
        }
    }
    synchronized void rejected(String requestLease) {
        // 只对当前令牌的拒绝生效。
        if (ConnectionRecovery.current(requestLease, lease)) rejected();
    }
    /**
     * Checks run in order: busy or closed, disabled, active lifetime license, then manual requests
     * bypass the schedule.
     */
    boolean shouldRefresh(boolean manual) {
        if (busy || closed) return false;
        if (!enabled) return false;
        // 已生效的永久授权无需刷新。
        if (active() && LicenseWire.lifetime(claims)) return false;
        if (manual) return true;
        // Example: a trial token expiring in ten hours, before trial_end, is refreshed; one
        // expiring in two days is not; && binds tighter than ||, so both trial conditions must
        // hold.
        if (SystemClock.elapsedRealtime() < nextAttempt) return false;
        // 授权未生效时按计划重试；试用只在令牌早于试用结束且一天内到期时刷新。
        return !active() || claims == null || !state.optString("kind").equals("trial") || claims.optLong("exp") < state.optLong("trial_end") && claims.optLong("exp") - now() <= 86400;
    }
    /**
     * Only the first rejection pulls nextAttempt to within 0–5 seconds; repeated rejections keep
     * the current schedule.
     */
    void rejected() {
        if (!enabled) return;
        boolean firstRejection = !access.rejected();
        access.reject();
        prefs.edit().putBoolean("licenseRejected", true).commit();
        // 首次被拒绝时尽快重新确认。
        if (firstRejection) nextAttempt = SystemClock.elapsedRealtime() + random.nextInt(5000);
    }

    String deviceCode() {
        String code = state.optString("device_code", "");
        // A JSON null comes back from optString as the text "null", so it is treated like a
        // missing code.
        return code.equals("null") || code.length() == 0 ? "尚未登记" : code;
    }

    /**
     * Both the isNull check and the length check are needed, since optString turns a JSON null
     * into non-empty text.
     */
    boolean recoveryPending() { return !state.isNull("recovery_from") && state.optString("recovery_from", "").length() > 0; }
    boolean activationBlocked() {
        return access.activationBlocked(LicenseWire.disabled(state) && !LicenseWire.reactivationAllowed(state), recoveryPending());
    }

    String blockedTitle() {
        return LicenseWire.disabled(state) ? "设备已封禁" : "授权待确认";
    }

    private void statusReceived() {
        failures = 0;
        long base = access.statusDelay(credentialValid(), LicenseWire.disabled(state), recoveryPending());
        // A 60-second base gets up to 15 seconds of jitter; any other base gets up to five
        // minutes, e.g. 60000 yields 60–75 seconds.
        long jitter = base == 60000 ? 15000 : 300000;
        nextAttempt = SystemClock.elapsedRealtime() + base + random.nextInt((int) jitter);
    }

    String gateTitle() {
        if (LicenseWire.disabled(state)) return LicenseWire.reactivationAllowed(state) ? "设备已停用" : "设备已封禁";
        if (recoveryPending()) return "授权待确认";
        // An expired trial is reported only once trusted time exists, because now() is 0
        // otherwise.
        if (state.optString("kind").equals("trial") && now() > 0 && state.optLong("trial_end") <= now())
            return "试用已到期";
        if (access.rejected()) return "连接待验证";
        return deviceCode().equals("尚未登记") ? "正在连接" : "请连接网络";
    }

    String description() {
        if (!enabled) return "兼容模式";
        if (recoveryPending()) return "请联系供应商";
        if (LicenseWire.disabled(state))
            return LicenseWire.reactivationAllowed(state) ? "手机扫码，输入新卡密激活" : "请联系供应商";
        if (credentialValid() && state.optString("kind").equals("buyout")) {
            return access.rejected() ? (dataFailure.length() > 0 ? dataFailure : "数据连接待验证，自动重试") : "已永久激活";
        }
        if (active()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // trial_end is in seconds and Date takes milliseconds.
            return "试用至 " + format.format(new Date(state.optLong("trial_end") * 1000));
        }
        String gate = gateTitle();
        if (gate.equals("试用已到期")) return "手机扫码，输入卡密激活";
        if (access.rejected()) return "点击重试，检查连接";
        return "连接网络后点击重试";
    }
    boolean permanent() { return access.permanent(credentialValid(), state.optString("kind").equals("buyout")); }
    boolean trialActive() { return enabled && active() && state.optString("kind").equals("trial"); }

    String notice() {
        long remaining = state.optLong("trial_end", 0) - now();
        // Example: 90000 seconds left gives (90000+86399)/86400 = 2 days; nothing is shown beyond
        // three days (259200 s) or after expiry.
        return enabled && active() && state.optString("kind").equals("trial") && remaining > 0 && remaining <= 259200 ? "试用剩余" + Math.max(1, (remaining + 86399) / 86400) + "天 · " : "";
    }

    /**
     * Idempotent; the first call also replaces publicKey with the encoding of the loaded pair.
     */
    synchronized void keys() throws Exception {
        if (privateKey != null) return;
        KeyPair pair = DeviceKeys.load(context, prefs);
        privateKey = pair.getPrivate();
        publicKey = LicenseWire.encode(pair.getPublic().getEncoded());
    }

    JSONObject summary() {
        JSONObject value = new JSONObject();
        try {
            // 摘要不包含设备识别哈希。
            value.put("enabled", enabled).put("active", active()).put("deviceId", publicKey.length() == 0 ? "" : LicenseWire.id(publicKey)).put("deviceCode", deviceCode()).put("recoveryPending", recoveryPending()).put("description", description());
        } catch (Exception ignored) { }
        return value;
    }

    private JSONObject http(String path, JSONObject body) throws Exception {
        // Redirects are disabled, so a redirect answer is a non-200 code and fails.
        URL url = new URL(ServiceEndpoints.licenseOrigin() + path);
        if (!ServiceEndpoints.allowedLicense(url)) throw new IOException("等待有效服务配置");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] data = body.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream(); try { out.write(data); } finally { out.close(); }
            }
            int code = connection.getResponseCode(); if (code != 200) throw new IOException("授权服务暂不可用（" + code + "）");
            InputStream in = connection.getInputStream(); try {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[2048]; int count;
                // The size check runs before each write, so bodies over 65536 bytes are rejected
                // without buffering the excess.
                while ((count = in.read(buffer)) != -1) { if (output.size() + count > 65536) throw new IOException("授权响应无效"); output.write(buffer, 0, count); }
                return new JSONObject(output.toString("UTF-8"));
            } finally { in.close(); }
        } finally { connection.disconnect(); }
    }

    /**
     * Two round trips: fetch a nonce for this public key and action, then send the payload signed
     * together with action and nonce.
     */
    private synchronized JSONObject request(String action) throws Exception {
        // identity must be exactly 64 characters; the empty identity left by a failed derivation
        // stops here.
        keys(); if (identity.length() != 64) throw new IOException("设备识别信息不可用，请重启后重试");
        JSONObject challenge = http("/api/v1/license/challenge", new JSONObject().put("public_key", publicKey).put("action", action));
        // The payload is sent as a string so the server checks the same bytes that were signed.
        String payload = new JSONObject().put("model", model).put("identity", identity).put("protocol", 2).toString();
        String nonce = challenge.getString("nonce");
        return http("/api/v1/license/device/" + action, new JSONObject().put("public_key", publicKey).put("nonce", nonce).put("payload", payload).put("signature", LicenseWire.sign(privateKey, LicenseWire.deviceMessage(action, nonce, payload))));
    }

    private synchronized JSONObject updateState() throws Exception {
        JSONObject keysJson = http("/api/v1/license/public-key", null);
        if (!keysJson.optBoolean("enabled")) throw new IOException("韩国授权服务尚未启用");
        String key;
        // The server may send a keys object or a single public_key; either form is saved as text.
        if (keysJson.optJSONObject("keys") != null) key = keysJson.getJSONObject("keys").toString();
        else key = keysJson.getString("public_key");
        JSONObject status = request("status");
        String newLease = status.optString("lease", "");
        String newUpdateToken = status.getString("update_token");
        // New tokens are checked against the freshly fetched key, not the stored serverKey.
        JSONObject newClaims = newLease.length() > 0 ? LicenseWire.token(newLease, key, publicKey, "caiying-data", LicenseWire.purpose(newLease)) : null;
        JSONObject newUpdate = LicenseWire.token(newUpdateToken, key, publicKey, "caiying-update", "update");
        long serverTime = status.getLong("server_time");
        // Freshness is judged against the server's time, so a wrong local clock cannot reject or
        // accept the lease.
        if (newClaims != null && (newClaims.getLong("iat") > serverTime + 120 || !LicenseWire.lifetime(newClaims) && newClaims.getLong("exp") <= serverTime)) throw new IOException("授权响应已失效");
        // Tokens are stored under their own keys and removed from the saved status copy.
        JSONObject savedState = new JSONObject(status.toString()); savedState.remove("lease"); savedState.remove("update_token");
        // Preferences are committed before fields change; if the write fails, memory keeps the
        // previous credentials.
        if (!prefs.edit().putString("licenseServerKey", key).putString("deviceLease", newLease).putString("deviceUpdateToken", newUpdateToken).putString("licenseState", savedState.toString()).putLong("licenseServerTime", serverTime).putLong("licenseWallTime", System.currentTimeMillis()).commit()) throw new IOException("授权保存失败");
        // The trusted clock is reset to server time with a new anchor, then the next scheduled
        // check is set.
        serverKey = key; lease = newLease; updateToken = newUpdateToken; claims = newClaims; updateClaims = newUpdate; state = savedState; trustedTime = serverTime; anchorElapsed = SystemClock.elapsedRealtime(); statusReceived();
        return summary();
    }

    void refresh(final Callback callback) {
        if (!enabled || closed || busy) return; busy = true;
        worker.execute(new Runnable() { public void run() {
            JSONObject result = null; String error = null;
            try { result = updateState(); }
            catch (Exception failure) {
                failures = Math.min(8, failures + 1);
                // Example: first failure waits 60 s, second 120 s; from the seventh on, 30000·2^n
                // exceeds the one-hour cap; up to 5 s of jitter is added.
                nextAttempt = SystemClock.elapsedRealtime() + Math.min(3600000L, 30000L * (1L << failures)) + random.nextInt(5000);
                AppLog.error("license.refresh.failed", failure); error = "请检查网络后重试";
            }
            final JSONObject value = result; final String reason = error;
            // After close() the callback is skipped.
            ui.post(new Runnable() { public void run() { busy = false; if (!closed && callback != null) callback.complete(value, reason); } });
        } });
    }

    void activation(final Callback callback) {
        if (!enabled || closed) return;
        if (busy) {
            callback.complete(null, "正在检查授权，请稍后选择刷新二维码。");
            return;
        }
        busy = true;
        worker.execute(new Runnable() { public void run() {
            JSONObject result = null; String error = null;
            try {
                updateState();
                // Status is refreshed first; a permanent or blocked device gets the summary
                // instead of an activation request.
                result = permanent() || activationBlocked() ? summary() : request("activation");
            }
            catch (Exception failure) { AppLog.error("license.activation.failed", failure); error = "请检查网络后点击刷新"; }
            final JSONObject value = result; final String reason = error;
            ui.post(new Runnable() { public void run() { busy = false; if (!closed) callback.complete(value, reason); } });
        } });
    }

    void ensureUpdate() throws Exception {
        if (!enabled || LicenseWire.lifetime(claims)) return;
        // Runs on the caller's thread and refreshes when the update token is missing or expires
        // within 60 seconds.
        if (updateClaims == null || updateClaims.optLong("exp") <= now() + 60) updateState();
    }

    synchronized void authorize(HttpURLConnection connection, boolean update) throws Exception {
        if (!enabled) return;
        URL url = connection.getURL(); if (!ServiceEndpoints.allowed(url, update)) throw new IOException("商业版仅连接授权的HTTPS服务");
        keys(); boolean lifetime = LicenseWire.lifetime(claims);
        String token; JSONObject signingClaims;
        // Update requests use the update token unless the data license is lifetime, in which case
        // the lease signs everything.
        if (update && !lifetime) { token = updateToken; signingClaims = updateClaims; }
        else { token = lease; signingClaims = claims; }
        // Data requests also need a currently valid credential; update requests need only an
        // unexpired chosen token.
        if (signingClaims == null || !LicenseWire.lifetime(signingClaims) && signingClaims.optLong("exp") <= now() || !update && !canFetchData()) throw new IOException("设备授权无效，请扫码激活或重新验证");
        // Sixteen random bytes become a 32-character lowercase hex nonce.
        byte[] nonceBytes = new byte[16]; random.nextBytes(nonceBytes); StringBuilder nonceHex = new StringBuilder();
        for (byte value : nonceBytes) nonceHex.append(String.format(Locale.US, "%02x", value & 0xff));
        String timestamp = String.valueOf(now());
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-Device-Time", timestamp);
        connection.setRequestProperty("X-Device-Nonce", nonceHex.toString());
        // The signature covers method, path with query, time, nonce and token, so the request
        // method must be set before calling this.
        connection.setRequestProperty("X-Device-Signature", LicenseWire.sign(privateKey, LicenseWire.requestMessage(connection.getRequestMethod(), url.getFile(), timestamp, nonceHex.toString(), token)));
    }

    /**
     * Pending UI posts are removed, so no callback fires after close.
     */
    void close() { closed = true; worker.shutdownNow(); ui.removeCallbacksAndMessages(null); }
}
