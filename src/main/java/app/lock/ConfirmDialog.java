/*
 * Shows a modal confirmation card built entirely in code: a white rounded panel with a bold
 * centered title, the message, and a right-aligned row of two text buttons. Clicks go to
 * DialogButtonListener, with index 0 for the reject button and 1 for the accept button. The button
 * labels are read from confirmText and cancelText only while onCreate builds the views, so they
 * must be set before the dialog is first shown; later changes do not alter the displayed text. The
 * window is then widened to 85% of the screen and made transparent so only the rounded panel is
 * visible.
 */
package app.lock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Confirmation dialog.
 */
public final class ConfirmDialog extends Dialog {

    public final String title;
    public final String message;
    /**
     * Defaults to a Chinese label set in the constructor; it is public so callers can replace it
     * before the dialog is shown.
     */
    public String confirmText;
    public String cancelText;
    public DialogActionListener callback;
    public DialogCloseListener owner;

    public ConfirmDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
        this.confirmText = "同意";
        this.cancelText = "拒绝";
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest pixel by adding 0.5
     * before the int cast truncates. For example, 4 dp at density 2.625 gives 10.5 + 0.5 = 11 px.
     * This rounds to nearest only for non-negative inputs.
     */
    public final int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView later in this method, because Android rejects window
        // features requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getContext();
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);

        // Panel background and padding
        GradientDrawable dialogBg = new GradientDrawable();
        // The white fill and 12 dp corners form the visible card, because the window's own
        // background is made transparent at the end of onCreate.
        dialogBg.setColor(0xFFFFFFFF);
        dialogBg.setCornerRadius(dpToPx(12));
        contentView.setBackground(dialogBg);
        int padding = dpToPx(24);
        contentView.setPadding(padding, padding, padding, padding);

        // Title
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFF333333);
        titleView.setGravity(Gravity.CENTER);
        contentView.addView(titleView);

        // Message body
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(15);
        messageView.setTextColor(0xFF666666);
        // Adds 4 dp between lines, while the multiplier of 1 keeps the font's normal line height.
        messageView.setLineSpacing(dpToPx(4), 1);
        LinearLayout.LayoutParams msgParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = dpToPx(16);
        msgParams.bottomMargin = dpToPx(24);
        contentView.addView(messageView, msgParams);

        // Buttons
        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.END);

        TextView rejectBtn = new TextView(context);
        rejectBtn.setText(cancelText);
        rejectBtn.setTextColor(0xFF999999);
        rejectBtn.setTextSize(14);
        rejectBtn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        rejectBtn.setOnClickListener(new DialogButtonListener(this, 0));

        TextView acceptBtn = new TextView(context);
        acceptBtn.setText(confirmText);
        acceptBtn.setTextColor(0xFF2196F3);
        acceptBtn.setTextSize(14);
        acceptBtn.setTypeface(Typeface.DEFAULT_BOLD);
        acceptBtn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        acceptBtn.setOnClickListener(new DialogButtonListener(this, 1));

        LinearLayout.LayoutParams rejectParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves 16 dp between the reject and accept buttons; the accept button is added last, so
        // it sits at the far end.
        rejectParams.rightMargin = dpToPx(16);
        buttonContainer.addView(rejectBtn, rejectParams);
        buttonContainer.addView(acceptBtn);
        contentView.addView(buttonContainer);

        setContentView(contentView);

        // Sizing
        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            // Only the width changes: a 1080 px wide screen gives (int)(1080 * 0.85) = 918 px, and
            // the height keeps the window's default.
            layoutParams.width = (int) (screenWidth * 0.85);
            getWindow().setAttributes(layoutParams);
            // Fully transparent, which hides the default dialog frame so the panel's rounded
            // corners show.
            getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }
}
