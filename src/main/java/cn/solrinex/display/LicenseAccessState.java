/*
 * Holds one volatile rejection flag and combines it with caller-supplied verification, lifetime,
 * grace and holiday inputs to decide access, permanence, activation blocking and poll interval.
 */
package cn.solrinex.display;

final class LicenseAccessState {
  /**
   * volatile makes changes from reject and accepted visible to reads on other threads.
   */
  private volatile boolean dataRejected;

  LicenseAccessState(boolean initiallyRejected) { dataRejected = initiallyRejected; }

  boolean active(boolean verified) { return verified && !dataRejected; }
  boolean permanent(boolean verified, boolean lifetime) { return verified && lifetime; }
  long statusDelay(boolean verifiedActive, boolean lifetime, boolean grace) {
    // Poll every minute when lifetime, in grace, or rejected while active; otherwise hourly.
    return lifetime || grace || (verifiedActive && dataRejected) ? 60000L : 3600000L;
  }
  boolean activationBlocked(boolean alreadyActive, boolean holiday) {
    return alreadyActive || holiday;
  }
  boolean rejected() { return dataRejected; }
  void reject() { dataRejected = true; }
  void accepted() { dataRejected = false; }
}
