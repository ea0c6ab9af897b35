/*
 * Value object for fetch timing and a state code, with two shared presets and a factory that picks
 * delay and state from a CaptureSpeed and whether the window is primed; reset marks it inactive.
 */
package app.core;

/**
 * forMode examples: SLOW gives 80 ms and 0x08 whatever the priming; FAST gives 220 ms with 0x40
 * when primed, else 400 ms with 0x29; any other speed gives 180 ms with 0x40 or 0x18. The main
 * constructor copies forced into pending, and the no-argument one leaves state 0, which isActive
 * still counts as active.
 */
public final class FetchProfile { public static final FetchProfile DEFAULT = new FetchProfile(4_000L, 0x29, false, false); public static final FetchProfile MAX_AGE = new FetchProfile(Long.MAX_VALUE, 0x29, true, true); public long delayMillis; public int state; public boolean primed; public boolean forced; public boolean pending; public FetchProfile(long delayMillis, int state, boolean primed, boolean forced) { this.delayMillis = delayMillis; this.state = state; this.primed = primed; this.forced = forced; this.pending = forced; } public static FetchProfile forMode(CaptureSpeed speed, boolean windowPrimed) { if (speed == CaptureSpeed.SLOW) return new FetchProfile(80L, 0x08, windowPrimed, false); int intervalState = CaptureSpeed.FAST == speed ? (windowPrimed ? 0x40 : 0x29) : (windowPrimed ? 0x40 : 0x18); boolean fastLimit = CaptureSpeed.FAST == speed; long delayMillis; if (fastLimit) { delayMillis = windowPrimed ? 220L : 400L; } else delayMillis = 180L; return new FetchProfile(delayMillis, intervalState, windowPrimed, false); } public boolean isActive() { return state != 1; } public boolean isBlocked() { return primed && state == 0xD; } public void reset() { state = 1; primed = false; delayMillis = 0L; forced = false; pending = false; } public FetchProfile() {} }
