/*
 * A file is accepted only when its name starts with the prefix for the mode and ends in .log.
 */
package app.crash;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts crash logs (mode 0) or error logs (any other mode). */
public final class LogFileFilter implements FilenameFilter {
    public final int mode;

    public LogFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File dir, String name) {
        int mode = this.mode;
        boolean prefixMatches;
        if (mode != 0) {
            prefixMatches = name.startsWith("error_log_");
        } else {
            prefixMatches = name.startsWith("crash_");
        }

        // For example, in mode 0 crash_17.log is accepted and crash_17.txt is rejected. In mode 1
        // error_log_17.log is accepted and crash_17.log is rejected.
        return prefixMatches && name.endsWith(".log");
    }
}
