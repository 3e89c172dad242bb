/*
 * Mutable dialog settings that DialogClickListener reads when clicked. positiveAction is required,
 * and negativeAction may stay null.
 */
package app.crash;

public final class DialogConfig {
    public String title;
    public String message;
    public boolean shouldShowDialog;
    public boolean shouldShowToast;
    public Runnable positiveAction;
    public Runnable negativeAction;
}
