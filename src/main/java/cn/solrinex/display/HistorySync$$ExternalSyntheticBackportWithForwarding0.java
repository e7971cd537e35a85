/*
 * Declares an empty final class with no members in the display package.
 */
package cn.solrinex.display;

public final class HistorySync$$ExternalSyntheticBackportWithForwarding0 { }
