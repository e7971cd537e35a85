/*
 * Keeps a server-sent-events HTTP stream open on a daemon thread, reconnecting with jittered
 * backoff until closed or told to stop. Each request resumes from the cursor and epoch held in
 * FeedState. A "delta" frame is applied to that state and the result goes to the listener, while a
 * "reset" frame or a delta that fails to apply calls listener.reset and ends the thread. An
 * optional LicenseClient signs each request and is told of 401/403 answers. An optional
 * RoutingClient learns of failed origins and of connections that stayed up for 30 s. Call start
 * once; close may be called from any thread.
 */
package cn.solrinex.display;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushClient implements Runnable {
    /**
     * status reports online on connect, on each keep-alive and after each applied delta, and
     * offline on failure; reset means the feed cannot continue from its cursor; data receives what
     * FeedState.apply returned.
     */
    public interface Listener {
        void status(boolean online);
        void reset();
        void data(String body);
    }

    private final String address;
    private final FeedState state;
    private final Listener listener;
    private final LicenseClient licensing;
    private final RoutingClient routing;
    private final Random random = new Random();
    /**
     * Volatile so close, on another thread, can see the live connection and disconnect it to
     * unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    private volatile boolean connected;
    /**
     * Set by start; close interrupts it so a backoff sleep ends at once.
     */
    private Thread thread;

    public PushClient(String address, String seed, Listener listener) throws Exception {
        this(address, seed, listener, null, null);
    }

    public PushClient(String address, String seed, Listener listener, LicenseClient licensing) throws Exception {
        this(address, seed, listener, licensing, null);
    }

    /**
     * A null licensing or routing turns that feature off, and the other constructors pass null for
     * both. FeedState is built from seed, and its exceptions propagate.
     */
    public PushClient(String address, String seed, Listener listener, LicenseClient licensing, RoutingClient routing) throws Exception {
        this.address = address;
        state = new FeedState(seed);
        this.listener = listener;
        this.licensing = licensing;
        this.routing = routing;
    }

    public void start() {
        // A daemon thread does not keep the process alive on its own.
        thread = new Thread(this, "lottery-push");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean connected() {
        // True only from a 200 event-stream response until the next failure, and never after
        // close.
        return connected && !closed;
    }

    public void close() {
        // The flag is set first so both loops in run stop at their next check; the interrupt ends
        // a backoff sleep.
        closed = true;
        connected = false;
        if (thread != null) {
            thread.interrupt();
        }
        // Copied to a final local because run's finally nulls the field; the disconnect runs on
        // its own thread so close does not wait for it.
        final HttpURLConnection current = connection;
        if (current != null) {
            Thread killer = new Thread(new Runnable() {
                @Override
                public void run() {
                    current.disconnect();
                }
            }, "lottery-push-close");
            killer.setDaemon(true);
            killer.start();
        }
    }

    public void run() {
        // Consecutive failed attempts; it drives the backoff and is reset once a stream has stayed
        // open for more than 30 s.
        int failures = 0;
        while (!closed) {
            HttpURLConnection connection = null;
            int retryAfter = 0;
            try {
                // The address must already carry a query string, because parameters are appended
                // with "&".
                connection = (HttpURLConnection) new URL(address + "&since=" + state.cursor() + "&epoch=" + state.epoch()).openConnection();
                this.connection = connection;
                connection.setConnectTimeout(8000);
                // Keep-alive comments have to arrive within 45 s, or the read times out with an
                // IOException and the client reconnects.
                connection.setReadTimeout(45000);
                // A 3xx therefore counts as a non-200 status and fails the attempt.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "text/event-stream");
                if (licensing != null) {
                    licensing.authorize(connection, false);
                }
                // Read before getResponseCode, because request properties cannot be read once the
                // connection is open.
                String authorization = connection.getRequestProperty("Authorization");
                int status = connection.getResponseCode();
                // close was called during the blocking request, so exit without reporting a
                // status.
                if (closed) {
                    return;
                }
                // If routing has moved the data origin away from this connection's origin, the
                // thread ends without retrying.
                if (routing != null && routing.enabled()
                        && !RoutingPlan.originOf(connection.getURL()).equals(ServiceEndpoints.dataOrigin())) {
                    return;
                }
                AppLog.info("push.http", "status=" + status);
                // Both codes end the thread for good after reporting offline.
                if (status == 404 || status == 405) {
                    listener.status(false);
                    return;
                }
                // Passes the exact header that was sent so licensing knows which credential was
                // refused; the attempt still fails and is retried.
                if ((status == 401 || status == 403) && licensing != null) {
                    licensing.rejected(authorization);
                }
                // Only these two codes feed retryAfter into the sleep below;
                // RoutingClient.retryAfter clamps it to 1..300 s, or 30 when the header is absent.
                if (status == 429 || status == 503) {
                    retryAfter = RoutingClient.retryAfter(connection);
                }
                if (status != 200 && routing != null) {
                    routing.failed(RoutingPlan.originOf(connection.getURL()), status, RoutingClient.retryAfter(connection));
                }
                if (status != 200) {
                    throw new Exception("Push unavailable");
                }
                String type = connection.getContentType();
                if (!type.startsWith("text/event-stream")) {
                    throw new Exception("Invalid stream");
                }

                connected = true;
                listener.status(true);
                AppLog.info("push.connected", "");
                BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                StringBuilder frame = new StringBuilder();
                long openedAt = System.currentTimeMillis();
                String event = "";
                boolean routeCleared = false;
                // Parses SSE lines: "event:" names the frame, "data:" lines build its body and a
                // blank line dispatches it. Other fields such as id: are ignored.
                while (!closed) {
                    String line = line(input);
                    if (line == null) {
                        throw new Exception("Stream closed");
                    }
                    // Success is reported at most once per connection, and only when a line
                    // arrives after the 30 s mark.
                    if (!routeCleared && System.currentTimeMillis() - openedAt >= 30000L) {
                        if (routing != null) {
                            routing.succeeded(RoutingPlan.originOf(connection.getURL()));
                        }
                        routeCleared = true;
                    }
                    // Lines starting with ':' are server keep-alive comments
                    if (line.startsWith(":")) {
                        listener.status(true);
                        continue;
                    }
                    // An empty line terminates the current event frame
                    if (line.length() == 0) {
                        // A blank line with no data before it dispatches nothing but still clears
                        // the event name.
                        if (frame.length() > 0) {
                            if (event.equals("reset")) {
                                AppLog.info("push.reset", "");
                                // Returning ends run entirely, so no reconnect follows a reset.
                                listener.reset();
                                return;
                            } else if (event.equals("delta")) {
                                try {
                                    // The frame is applied before its "events" array is read. A
                                    // frame with an empty array still advances the state but calls
                                    // no data; a missing array throws and leads to reset.
                                    String resource = state.apply(frame.toString());
                                    AppLog.info("push.delta", "bytes=" + frame.length());
                                    JSONArray events = new JSONObject(frame.toString()).getJSONArray("events");
                                    if (events.length() > 0) {
                                        listener.data(resource);
                                    }
                                } catch (Exception error) {
                                    AppLog.error("push.delta.invalid", error);
                                    listener.reset();
                                    return;
                                }
                                listener.status(true);
                            }
                        }
                        // Event name and body are cleared after every blank line, so each name
                        // applies only to its own frame.
                        frame.setLength(0);
                        event = "";
                        continue;
                    }
                    if (line.startsWith("event:")) {
                        event = line.substring(6).trim();
                    }
                    // Multiple data lines are joined with '\n', and trimming drops the space after
                    // the colon.
                    if (line.startsWith("data:")) {
                        if (frame.length() > 0) {
                            frame.append('\n');
                        }
                        frame.append(line.substring(5).trim());
                        // Caps a frame's total body at 1 MiB, in addition to the per-line cap in
                        // line().
                        if (frame.length() > 1048576) {
                            throw new Exception("Frame exceeds limit");
                        }
                    }
                    // After 30 s of uptime the next disconnect starts backoff again at 1 s.
                    if (System.currentTimeMillis() - openedAt > 30000L) {
                        failures = 0;
                    }
                }
                // Reached only when close ended the read loop.
                return;
            } catch (Exception error) {
                // Network errors such as timeouts or refused connections count against the
                // configured address's origin with status 0 and a 30 s retry hint.
                if (!closed && routing != null && error instanceof IOException) {
                    try {
                        routing.failed(RoutingPlan.originOf(new URL(address)), 0, 30);
                    } catch (Exception ignored) {
                    }
                }
                if (!closed) {
                    AppLog.error("push.disconnected", error);
                }
                connected = false;
                if (!closed) {
                    listener.status(false);
                }
            } finally {
                // Runs on every exit path, including the returns above, so connected is false and
                // the socket is freed.
                connected = false;
                if (connection != null) {
                    connection.disconnect();
                }
                this.connection = null;
            }
            if (closed) {
                return;
            }
            // Backoff ceiling of 1000 << failures ms: 1 s, 2 s, 4 s ... 32 s, then 64 s capped to
            // 60 s from six failures on. A random value below it goes to NodeFailover.retryDelay
            // along with retryAfter.
            int exponential = (int) Math.min(60000L, 1000L << Math.min(failures, 6));
            try {
                Thread.sleep(NodeFailover.retryDelay(retryAfter, random.nextInt(Math.max(1, exponential))));
            } catch (InterruptedException ignored) {
                return;
            }
            failures += 1;
        }
    }

    /**
     * Reads one byte at a time up to LF and drops every CR, so both CRLF and LF endings work.
     * Bytes are decoded as UTF-8 only once the line is complete, so multibyte characters are never
     * split. Returns null only at end of stream with nothing read; a final line without LF is
     * still returned.
     */
    private static String line(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != 10) {
            if (value != 13) {
                output.write(value);
            }
            if (output.size() > 1048576) {
                throw new Exception("Line exceeds limit");
            }
        }
        if (value == -1 && output.size() == 0) {
            return null;
        }
        return new String(output.toByteArray(), "UTF-8");
    }
}
