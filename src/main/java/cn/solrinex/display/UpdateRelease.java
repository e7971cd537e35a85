/*
 * Parses and validates update metadata, extracts the access token from the service URL, and
 * streams the downloaded package to disk while hashing it. The constructor rejects metadata that
 * is unavailable, for another package, out of range or malformed. `copyVerified` then enforces the
 * declared size and SHA-256 against the bytes actually written. A file that fails any check, or
 * whose download is cancelled, is deleted before the exception is rethrown.
 */
package cn.solrinex.display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Update release metadata and verified download rules. */
final class UpdateRelease {
    static final String PACKAGE = "cn.solrinex.display";
    /**
     * 32 MiB, which is 33,554,432 bytes; this is the upper limit for both the declared and the
     * downloaded size.
     */
    static final long MAX_SIZE = 32L * 1024L * 1024L;
    static final String ORIGIN = "https://upgrade.example:27002";
    final int code, minSdk;
    final String name, sha256, notes, downloadUrl;
    final long size;

    UpdateRelease(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        code = json.getInt("version_code"); minSdk = json.getInt("min_sdk");
        name = json.getString("version_name"); sha256 = json.getString("sha256");
        size = json.getLong("size"); notes = json.optString("notes", "");
        downloadUrl = json.optString("download_url", "");
        // An empty download URL skips this check. A non-empty one must parse, be at most 2048
        // characters and pass `ServiceEndpoints.https`.
        if (downloadUrl.length() > 0) {
            URL check = new URL(downloadUrl);
            if (downloadUrl.length() > 2048 || !ServiceEndpoints.https(check)) throw new Exception("Invalid CDN URL");
        }
        if (!json.getBoolean("available") || !PACKAGE.equals(json.getString("package")) ||
                code < 1 || minSdk < 14 || size < 1 || size > MAX_SIZE || name.length() > 64 ||
                name.length() == 0 || notes.length() > 4000 || !sha256.matches("[a-f0-9]{64}")) {
            throw new Exception("更新信息无效");
        }
    }

    /**
     * Returns the first `token` query parameter, URL-decoded, that is non-empty, at most 4096
     * characters and free of line breaks. For example, `?a=1&token=ab%20c` yields "ab c". A URL
     * the endpoint check rejects, or one with no such value, throws.
     */
    static String token(String value) throws Exception {
        URL url = new URL(value);
        if (!ServiceEndpoints.allowed(url, true)) throw new Exception("未配置官方更新服务");
        String query = url.getQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                // The limit of 2 keeps any further '=' characters inside the value instead of
                // splitting them off.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && "token".equals(URLDecoder.decode(kv[0], "UTF-8"))) {
                    String result = URLDecoder.decode(kv[1], "UTF-8");
                    if (result.length() > 0 && result.length() <= 4096 && !result.contains("\r") && !result.contains("\n")) return result;
                }
            }
        throw new Exception("更新服务缺少独立访问凭据");
    }

    static void copyVerified(InputStream input, File file, UpdateRelease release, Progress progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024]; long total = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                // Cancellation is checked once per 16 KiB chunk, so a cancelled download may still
                // read one more chunk.
                if (Thread.currentThread().isInterrupted() || progress.cancelled()) throw new IOException("下载已取消");
                total += read;
                // Stops as soon as the bytes read exceed the declared size, rather than only
                // checking after the stream ends.
                if (total > release.size || total > MAX_SIZE) throw new IOException("安装包大小不符");
                output.write(buffer, 0, read); digest.update(buffer, 0, read); progress.bytes(total);
            }
            // The checksum and exact size prove integrity, not that this APK is actually flushed.
            output.getFD().sync();
            // A stream that ends short of the declared size fails here, as does a hash mismatch.
            if (total != release.size || !hex(digest.digest()).equals(release.sha256)) throw new IOException("安装包校验失败，请重新下载");
        } catch (Exception error) { file.delete(); throw error; }
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 stops negative bytes from sign-extending, so -1 becomes "ff" instead of
        // a longer string.
        for (byte value : data) builder.append(String.format(Locale.US, "%02x", value & 255));
        return builder.toString();
    }

    /**
     * `copyVerified` polls `cancelled` before each chunk and passes the running byte total to
     * `bytes` after each write.
     */
    interface Progress { void bytes(long count); boolean cancelled(); }
}
