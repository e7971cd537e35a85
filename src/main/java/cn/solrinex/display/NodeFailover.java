/*
 * Tracks per-node failure counts and cooldown deadlines so that a fallback can be chosen from a
 * RoutingPlan's nodes. failed records a retryable error, cools the node and returns the first
 * other plan node not cooling. succeeded clears a node's count, and exclusions prunes stale
 * entries and lists the nodes still cooling. Callers pass the current time, and both maps are
 * shared under the instance lock.
 */
package cn.solrinex.display;

import java.util.HashMap;
import java.util.Iterator;

final class NodeFailover {
    private final HashMap<String, Long> cooling = new HashMap<String, Long>();
    private final HashMap<String, Integer> failures = new HashMap<String, Integer>();

    static boolean retryable(int status) {
        return status == 0 || status == 429 ||
                status == 502 || status == 503 || status == 504;
    }

    /**
     * Clamps the request to 1–300 s and the jitter to 0–60 s; for example, 0 s with 5000 ms of
     * jitter gives 1000 + 5000 = 6000 ms.
     */
    static long retryDelay(int requestedSeconds, int jitterMillis) {
        return Math.max(1000L, Math.min(300000L, requestedSeconds * 1000L)) +
                Math.max(0, Math.min(60000, jitterMillis));
    }

    synchronized void succeeded(String node) {
        failures.remove(node);
    }

    synchronized String failed(
            RoutingPlan plan,
            String failedNode,
            int status,
            int cooldownSeconds,
            long now,
            int jitterMillis
    ) {
        if (!retryable(status)) return failedNode;
        int failureCount = failures.containsKey(failedNode)
                ? failures.get(failedNode) + 1 : 1;
        failures.put(failedNode, failureCount);
        // A first status-0 failure stays on the same node. For example, cooldownSeconds 10 gives a
        // penalty of max(30000, 10000) = 30000 ms.
        if (status == 0 && failureCount < 2) return failedNode;
        long penalty = Math.max(30000L, Math.min(300000L, cooldownSeconds * 1000L));
        cooling.put(
                failedNode,
                now + penalty + Math.max(0, Math.min(30000, jitterMillis))
        );
        for (String candidate : plan.nodes) {
            Long until = cooling.get(candidate);
            if (!candidate.equals(failedNode) && (until == null || until <= now)) {
                return candidate;
            }
        }
        // The failed node is returned when every other plan node is still cooling.
        return failedNode;
    }

    synchronized String exclusions(RoutingPlan plan, long now) {
        StringBuilder excluded = new StringBuilder();
        if (plan == null) return "";
        Iterator<String> iterator = cooling.keySet().iterator();
        while (iterator.hasNext()) {
            String candidate = iterator.next();
            Long until = cooling.get(candidate);
            // Dropping an expired or unplanned entry also clears its failure count.
            if (until <= now || !plan.nodes.contains(candidate)) {
                iterator.remove();
                failures.remove(candidate);
            }
        }
        for (String candidate : plan.nodes) {
            Long until = cooling.get(candidate);
            if (until != null && until > now) {
                if (excluded.length() > 0) excluded.append(',');
                excluded.append(candidate);
            }
        }
        return excluded.toString();
    }
}
