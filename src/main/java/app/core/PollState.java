/*
 * A plain mutable holder for a completion flag, a total, an index and a timestamp.
 */
package app.core;

public final class PollState { public boolean complete; public int total; public int index; public long timestamp; }
