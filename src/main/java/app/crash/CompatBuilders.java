/*
 * Static wrappers around single platform builder calls for JobInfo and PrecomputedText.Params.
 * These calls need API level 28 or later, so callers must check the SDK version before using them.
 */
package app.crash;

import android.app.job.JobInfo;
import android.net.NetworkRequest;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class CompatBuilders {

    public static void setImportant(JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    public static void requireNetwork(JobInfo.Builder builder, NetworkRequest networkRequest) {
        builder.setRequiredNetwork(networkRequest);
    }

    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
        PrecomputedText.Params.Builder builder = new PrecomputedText.Params.Builder(textPaint);
        return builder;
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
