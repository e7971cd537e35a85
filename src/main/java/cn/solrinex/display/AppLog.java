/*
 * Keeps a size-bounded diagnostic log on disk and scrubs secrets from text before it is written.
 * init sets the shared directory and device line, and protectEndpoint collects token query values
 * that clean later replaces, so a token only gets redacted by value once its endpoint has been
 * registered. info and error write single lines through append, which rotates current.log into
 * previous.log near LIMIT. crash writes a separate synced report, installCrashHandler routes
 * uncaught exceptions to it, and snapshot joins the three files. All state is static, and the
 * entry points synchronize on the class.
 */
package cn.solrinex.display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class AppLog {
    /**
     * Byte cap per log file; snapshot also uses it to cap each file it reads, so current plus
     * previous stay near twice this.
     */
    static final int LIMIT = 256 * 1024;

    private static File directory;
    private static String device = "";
    private static boolean handlerInstalled;
    /**
     * Holds up to 32 registered token values, with the oldest evicted first; both clean and
     * snapshot read it.
     */
    private static final List<String> secrets = new ArrayList<String>();

    static synchronized void init(File dir, String deviceText) {
        directory = dir;
        // Cleaned before any token may be registered, so only the pattern rules of clean can apply
        // here.
        device = clean(deviceText);
        // A failure here is swallowed; append then drops lines silently.
        try { if (!dir.isDirectory()) dir.mkdirs(); } catch (Exception ignored) {}
        info("app.start", device);
    }

    static synchronized void protectEndpoint(String endpoint) {
        try {
            String query = new URL(endpoint).getQuery();
            if (query == null) return;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // Only parameters whose decoded name is "token", in any case, count; pairs without
                // '=' are skipped.
                if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equalsIgnoreCase("token")) {
                    String token = URLDecoder.decode(kv[1], "UTF-8");
                    // Values shorter than 4 characters and duplicates are never stored.
                    if (token.length() >= 4 && !secrets.contains(token)) {
                        if (secrets.size() >= 32) secrets.remove(0);
                        secrets.add(token);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    static synchronized String clean(String value) {
        if (value == null) return "";
        String result = value;
        for (String secret : secrets) {
            result = result.replace(secret, "[REDACTED]");
            // Also replaces the URL-encoded form, e.g. a token containing '/' logged as %2F.
            try { result = result.replace(URLEncoder.encode(secret, "UTF-8"), "[REDACTED]"); } catch (Exception ignored) {}
        }
        // Any http, https, ws or wss URL is replaced up to whitespace, a quote or an angle
        // bracket, so its query string never reaches the log.
        result = result.replaceAll("(?i)(?:https?|wss?)://[^\\s\"<>]+", "[URL]");
        result = result.replaceAll("(?i)Bearer\\s+[^\\s,;\"]+", "Bearer [REDACTED]");
        // Group 1 keeps key, separator and opening quote, e.g. access_token=abc123 becomes
        // access_token=[REDACTED].
        result = result.replaceAll("(?i)([\"']?\\b(?:[a-z_]{0,32}token|authorization|password|secret)[\"']?\\s*[=:]\\s*[\"']?)[^\\s,;\"']+", "$1[REDACTED]");
        // Flattening line breaks keeps each call to one log line.
        result = result.replace('\r', ' ').replace('\n', ' ');
        return result.length() > 1024 ? result.substring(0, 1024) + "…" : result;
    }

    static synchronized void info(String event, String message) {
        append("INFO", event, clean(message));
    }

    static synchronized void error(String event, Throwable error) {
        append("ERROR", event, trace(error));
    }

    private static String trace(Throwable error) {
        StringBuilder text = new StringBuilder();
        Throwable current = error;
        // Follows at most four causes with 24 frames each; frames pass through clean, class names
        // do not, and exception messages are never written.
        for (int level = 0; current != null && level < 4; level++) {
            text.append(current.getClass().getName()).append('\n');
            StackTraceElement[] frames = current.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, 24); i++) {
                text.append("  at ").append(clean(frames[i].toString())).append('\n');
            }
            // A cause pointing to itself ends the loop; longer cycles are bounded by the level
            // limit.
            if (current.getCause() == current) break;
            current = current.getCause();
        }
        String result = text.toString();
        return result.length() > 12000 ? result.substring(0, 12000) + "\n[stack truncated]\n" : result;
    }

    /**
     * Not synchronized itself; every caller already holds the class lock.
     */
    private static void append(String severity, String event, String message) {
        if (directory == null) return;
        FileOutputStream out = null;
        try {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            time.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            byte[] data = (time.format(new Date()) + " " + severity + " "
                    + clean(event) + " " + message + "\n").getBytes("UTF-8");
            File current = new File(directory, "current.log");
            File previous = new File(directory, "previous.log");
            // current.length() is 0 for a missing file; at 250000 bytes plus a 20000-byte line,
            // 270000 exceeds 262144, so the file rotates first.
            if (current.length() + data.length > LIMIT) {
                // If rotation fails the line is dropped rather than letting current.log grow past
                // LIMIT.
                if (previous.exists() && !previous.delete()) return;
                if (current.exists() && !current.renameTo(previous)) return;
            }
            out = new FileOutputStream(current, true);
            out.write(data);
        } catch (Exception ignored) {
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    static synchronized void crash(Thread thread, Throwable error) {
        if (directory == null) return;
        try {
            // new Date() prints in the default zone here, unlike the fixed zone of append.
            String report = "彩映崩溃记录\n" + device + "\n" + "time=" + new Date()
                    + "\nthread=" + clean(thread.getName()) + "\n" + trace(error);
            FileOutputStream out = new FileOutputStream(new File(directory, "last-crash.log"));
            try {
                out.write(report.getBytes("UTF-8"));
                // Forces the report to storage before the process goes down.
                out.getFD().sync();
            } finally {
                out.close();
            }
            append("FATAL", "app.crash", trace(error));
        } catch (Exception ignored) {
        }
    }

    static synchronized void installCrashHandler() {
        // Repeated calls return here, so the handler is never wrapped twice.
        if (handlerInstalled) return;
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                // Catching Throwable keeps a logging failure from skipping the earlier handler or
                // the exit.
                try { crash(thread, error); } catch (Throwable ignored) {}
                if (previous != null) previous.uncaughtException(thread, error);
                else System.exit(1);
            }
        });
    }

    static synchronized String snapshot() {
        StringBuilder result = new StringBuilder();
        result.append("彩映诊断日志\n时间使用 Asia/Shanghai\n").append(device).append("\n不包含令牌、完整接口地址或开奖结果正文。\n");
        if (directory == null) return result.append("日志尚未初始化\n").toString();
        String[] names = {"previous.log", "current.log", "last-crash.log"};
        for (String name : names) {
            result.append("\n--- ").append(name).append(" ---\n");
            File file = new File(directory, name);
            // A missing file still gets its header, with an empty body.
            if (!file.isFile()) continue;
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1;) {
                    // Stops at the first chunk that would pass LIMIT, so the kept text can end
                    // mid-line or mid-character.
                    if (bytes.size() + count > LIMIT) break;
                    bytes.write(buffer, 0, count);
                }
                String text = bytes.toString("UTF-8");
                // Redacts tokens registered after these lines were written; the pattern rules of
                // clean are not reapplied.
                for (String secret : secrets) {
                    text = text.replace(secret, "[REDACTED]");
                    try { text = text.replace(URLEncoder.encode(secret, "UTF-8"), "[REDACTED]"); } catch (Exception ignored) {}
                }
                result.append(text);
            } catch (Exception ignored) {
                result.append("日志文件无法读取\n");
            } finally {
                try { if (in != null) in.close(); } catch (Exception ignored) {}
            }
        }
        return result.toString();
    }
}
