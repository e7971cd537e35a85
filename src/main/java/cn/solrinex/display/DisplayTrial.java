/*
 * Tracks at most one trial of display settings. start snapshots the effective config through a
 * JSON round trip, issues a random id and a deadline 20 000 ms ahead, and refuses a second trial
 * until revert or confirmed clears it. verify throws unless the trial is active, the id matches
 * and now is before the deadline.
 */
package cn.solrinex.display;

import java.util.UUID;

final class DisplayTrial {
    private DisplayConfig original;
    private String id;
    private long deadline;
    String start(DisplayConfig effective, long now) throws Exception {
        if (original != null)
            throw new Exception("请先确认或撤销正在试用的设置");
        original = new DisplayConfig(effective.json().toString());
        id = UUID.randomUUID().toString();
        deadline = now + 20000;
        return id;
    }
    boolean active() { return original != null; }
    long remaining(long now) { return active() ? Math.max(0, deadline - now) : 0; }
    String id() { return active() ? id : ""; }
    void verify(String value, long now) throws Exception {
        if (!active() || !id.equals(value) || now >= deadline)
            throw new Exception("试用已结束，请重新读取设置");
    }
    DisplayConfig revert() { DisplayConfig value = original; original = null; id = null; return value; }
    void confirmed() { original = null; id = null; }
}
