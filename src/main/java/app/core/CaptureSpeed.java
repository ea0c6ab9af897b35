/*
 * Three capture speed presets, each pairing a level number with the wait between capture rounds
 * and the label and description strings shown to the user.
 */
package app.core;

public enum CaptureSpeed {
        SLOW(1, 1200L, "1档 · 慢速", "每 1.2 秒采集一轮，耗电和占用较低"),
        BALANCED(2, 600L, "2档 · 标准（默认）",
                "每 0.6 秒采集一轮，兼顾速度、耗电和占用"),
        FAST(3, 200L, "3档 · 极速", "每 0.2 秒采集一轮，耗电、发热和占用更高");

        public final int level;
        /**
         * Milliseconds between capture rounds; FAST at 200 captures six times as often as SLOW at
         * 1200.
         */
        public final long intervalMs;
        public final String label;
        public final String description;

        CaptureSpeed(int level, long intervalMs, String label, String description) {
            this.level = level;
            this.intervalMs = intervalMs;
            this.label = label;
            this.description = description;
        }
    }
