package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Starts the next animations when the one it listens to ends (the unlock button's press:
 * scale down, then {@code first} and {@code second} scale it back up).
 */
public final class AnimatorChain extends AnimatorListenerAdapter {
    public final Animator first;
    public final int kind;
    public final Animator second;

    public AnimatorChain(Animator first, int kind, Animator second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        first.start();
        second.start();
    }
}
