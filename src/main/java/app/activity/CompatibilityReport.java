/*
 * Immutable result of a device compatibility check. It bundles the verdict, a numeric performance
 * level, a device snapshot and three lists of issue texts, and it records when it was built.
 * toString renders all of this as a multi-line text report. Each list appears only when it has
 * entries, and the device block comes last.
 */
package app.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CompatibilityReport {
    public final boolean compatible;
    public final DeviceInfo deviceInfo;
    /**
     * Milliseconds since the epoch, taken in the constructor rather than passed in, so it records
     * when this report object was created.
     */
    public final long checkTime;
    /**
     * Coded 1 (HIGH) to 4 (VERY_LOW). For any other value, such as 0 or 5, toString prints the
     * literal text null.
     */
    public final int performanceLevel;
    public final List severeIssues;
    public final List suggestions;
    public final List warnings;

    /**
     * The lists are stored by reference, so later changes by the caller show up in toString. No
     * list and no deviceInfo may be null, because toString calls isEmpty and toString on them
     * directly.
     */
    public CompatibilityReport(boolean compatible, ArrayList severeIssues, ArrayList warnings, ArrayList suggestions, DeviceInfo deviceInfo, int performanceLevel) {
        this.compatible = compatible;
        this.severeIssues = severeIssues;
        this.warnings = warnings;
        this.suggestions = suggestions;
        this.deviceInfo = deviceInfo;
        this.performanceLevel = performanceLevel;
        this.checkTime = System.currentTimeMillis();
    }

    public final String toString() {
        String levelString;
        StringBuilder builder = new StringBuilder();
        builder.append("=== 设备兼容性报告 ===\n");
        StringBuilder compatibilityLine = new StringBuilder();
        compatibilityLine.append("兼容性: ");
        compatibilityLine.append(this.compatible ? "兼容" : "不兼容");
        compatibilityLine.append("\n");
        builder.append(compatibilityLine.toString());
        // Lower level numbers mean higher performance.
        switch (this.performanceLevel) {
            case 4:
                levelString = "VERY_LOW";
                break;
            case 3:
                levelString = "LOW";
                break;
            case 2:
                levelString = "MEDIUM";
                break;
            case 1:
                levelString = "HIGH";
                break;
            default:
                levelString = "null";
        }
        StringBuilder performanceLine = new StringBuilder();
        performanceLine.append("性能等级: ");
        performanceLine.append(levelString);
        performanceLine.append("\n");
        builder.append(performanceLine.toString());
        StringBuilder timeLine = new StringBuilder();
        timeLine.append("检查时间: ");
        // Date.toString formats the timestamp in the JVM's default time zone.
        timeLine.append(new Date(this.checkTime));
        timeLine.append("\n");
        builder.append(timeLine.toString());

        // Each section opens with a blank line and prints one item per line, prefixed by a dash
        // and rendered with the item's own toString. An empty list leaves out the heading as well.
        if (!this.severeIssues.isEmpty()) {
            builder.append("\n严重问题:\n");
            for (Object issue : this.severeIssues) {
                StringBuilder item = new StringBuilder();
                item.append("- ");
                item.append(issue);
                item.append("\n");
                builder.append(item.toString());
            }
        }

        if (!this.warnings.isEmpty()) {
            builder.append("\n警告:\n");
            for (Object warning : this.warnings) {
                StringBuilder item = new StringBuilder();
                item.append("- ");
                item.append(warning);
                item.append("\n");
                builder.append(item.toString());
            }
        }

        if (!this.suggestions.isEmpty()) {
            builder.append("\n建议:\n");
            for (Object suggestion : this.suggestions) {
                StringBuilder item = new StringBuilder();
                item.append("- ");
                item.append(suggestion);
                item.append("\n");
                builder.append(item.toString());
            }
        }

        // The device block follows a blank line and adds no trailing newline of its own, so the
        // report ends exactly where DeviceInfo's text ends.
        StringBuilder deviceLine = new StringBuilder();
        deviceLine.append("\n");
        deviceLine.append(this.deviceInfo.toString());
        builder.append(deviceLine.toString());

        return builder.toString();
    }
}
