/*
 * An accessibility helper bound to one Chip that lists ids 0 and 1. l chooses which ids exist, and
 * o fills a node for each id with a content description and bounds. Only id 1, described as the
 * close icon, also gets an action and an enabled state.
 */
package app.ui.chip;

import N.h_2;
import N.n_2;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

public final class ChipAccessibilityHelper extends U.b_2 {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip view) {
        super(view);
        this.chip = chip;
    }

    @Override // U.b_2
    public final void l(ArrayList list) {
        // Id 0 is always listed; id 1 is added only when chip.c() is true, the chip's drawable
        // exists with its K flag set, and chip.h is non-null.
        list.add(0);
        Rect rect = Chip.w;
        Chip chip = this.chip;
        boolean z = false;
        if (chip.c()) {
            ChipDrawable chipDrawable = chip.e;
            if (chipDrawable != null && chipDrawable.K) {
                z = true;
            }
            if (z && chip.h != null) {
                list.add(1);
            }
        }
    }

    @Override // U.b_2
    public final void o(int i, n_2 nodeInfo) {
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfo.a;
        CharSequence fallback = "";
        if (i != 1) {
            // Every id other than 1 gets an empty description and the bounds held in Chip.w.
            accessibilityNodeInfo.setContentDescription(fallback);
            accessibilityNodeInfo.setBoundsInParent(Chip.w);
            return;
        }
        Chip chip = this.chip;
        CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
        if (closeIconContentDescription != null) {
            accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
        } else {
            CharSequence text = chip.getText();
            if (!TextUtils.isEmpty(text)) {
                fallback = text;
            }
            // Without a close icon description, the chip's text is formatted into a string
            // resource and trimmed; an empty string stands in when the chip has no text.
            accessibilityNodeInfo.setContentDescription(chip.getContext().getString(2131755245, fallback).trim());
        }
        accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
        nodeInfo.b(h_2.e);
        accessibilityNodeInfo.setEnabled(chip.isEnabled());
    }
}
