package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.device3.DeviceAdapter;

/**
 * Animator listener that dispatches on {@code kind}. Kind 8: the selected card's fade in
 * DeviceAdapter has ended, so later rebinds of that card play no fade.
 */
public final class AnimatorCallback extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public AnimatorCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ((DeviceAdapter) target).animateSelection = false;
    }
}
