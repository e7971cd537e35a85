/*
 * Stateless helpers for a data connection. They match an authorization header against the current
 * token and turn an error status and JSON body into a Chinese status message. They also choose
 * snapshot delays, decide when to probe, check a catalog response for games, and ease the splash
 * opacity.
 */
package cn.solrinex.display;

import org.json.JSONObject;

final class ConnectionRecovery {
    static final long SNAPSHOT_STALE_DELAY_MS = 20_000L;
    static final long SNAPSHOT_REPLACE_DELAY_MS = 60_000L;

    static boolean current(String header, String token) {
        // An empty token never matches, even when the header is exactly "Bearer ".
        return token.length() > 0 && ("Bearer " + token).equals(header);
    }

    static String reason(int status, String body) {
        String error = "";
        try {
            // When the body is not JSON or has no error field, the error stays empty and only the
            // status-based messages below apply.
            error = new JSONObject(body).optString("error", "");
        } catch (Exception ignored) {}
        if (error.equals("Device authorization revoked; refresh activation")) {
            return "授权状态同步中，自动重试";
        }
        if (error.equals("Device signature or authorization invalid")) {
            return "数据授权校验失败，请联系供应商";
        }
        if (error.equals("Device authorization expired; refresh activation")) {
            return "正在更新授权，自动重试";
        }
        if (error.equals("Authorization state unavailable; retry later")) {
            return "数据服务暂不可用，自动重试";
        }
        if (error.equals("No published data for selected games")) {
            return "所选彩种暂无数据，可切换彩种";
        }
        if (error.equals("Dependency temporarily unavailable")) {
            return "数据存储暂不可用，自动重试";
        }
        if (error.equals("Replay protection busy")) {
            return "数据服务繁忙，自动重试";
        }
        // Any other 401 or 403 is reported as a refusal; every other status becomes a retrying
        // message that shows the code.
        if (status == 401 || status == 403) return "数据服务拒绝连接，请联系供应商";
        return "数据连接失败（" + status + "），自动重试";
    }

    static long snapshotDelay(boolean fresh) {
        // Fresh data waits 20 s and anything else waits 60 s.
        return fresh ? SNAPSHOT_STALE_DELAY_MS : SNAPSHOT_REPLACE_DELAY_MS;
    }

    static boolean shouldProbe(int reason, boolean fresh, boolean alreadyProbing) {
        // reason holds an HTTP status; only a 503 on fresh data starts a probe, and only when none
        // is already running.
        return reason == 503 && fresh && !alreadyProbing;
    }

    static boolean catalogAccepted(int status, String body) {
        if (status != 200) return false;
        try {
            // Requires a non-empty "games" array; a missing array or invalid JSON throws and
            // yields false.
            return new JSONObject(body).getJSONArray("games").length() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Smooth 75%-to-100% ease over 650 ms.
    static float splashOpacity(long elapsed) {
        float time = Math.max(0f, Math.min(1f, elapsed / 650f));
        // Smoothstep curve; 325 ms gives t = 0.5, smooth = 0.5 and an opacity of 0.875.
        float smooth = time * time * (3f - 2f * time);
        return 0.75f + 0.25f * smooth;
    }
}
