/*
 * Loads a full latency event log as text for display. It returns a short message string instead
 * when the file is absent, the index is malformed or the file is too large. With no explicit file,
 * the file name is read from an index file in the recognition-latency folder under the base
 * directory.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public final class LatencyLogReader implements Callable<Object> {
    public final File overrideFile;
    public final File baseDir;

    public LatencyLogReader(File overrideFile, File baseDir) {
        this.overrideFile = overrideFile;
        this.baseDir = baseDir;
    }

    @Override
    public Object call() throws IOException {
        File folder = new File(baseDir, "recognition-latency");
        File target = overrideFile;
        if (target == null) {
            File index = new File(folder, "latest.txt");
            if (!index.isFile()) return "\n无完整耗时文件。\n";
            String name = new String(Files.readAllBytes(index.toPath()),
                    StandardCharsets.UTF_8).trim();
            // The pattern allows no path separators, so the indexed name can only refer to a file
            // directly inside the folder.
            if (!name.matches("session-[0-9]+-[0-9]+\\.jsonl"))
                return "\n耗时文件索引无效。\n";
            target = new File(folder, name);
        }
        // Files over 33558528 bytes are refused, because the whole file is read into memory at
        // once.
        if (!target.isFile() || target.length() > 33558528L)
            return "\n完整耗时文件不可读。\n";
        return "\n\n完整耗时事件（JSONL，非滚动摘要）\n"
                + new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
    }
}
