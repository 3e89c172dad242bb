package app.appbar.behavior;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.Resources;

import com.google.android.material.appbar.AppBarLayout;

// Helper class for applying elevation animations to AppBarLayout
public abstract class ElevationAnimatorHelper {
    /** The state list animator attribute. */
    public static final int[] stateListAnimatorAttrs = {android.R.attr.stateListAnimator};

    /**
     * Applies elevation animations to the given AppBarLayout.
     *
     * @param appBarLayout The AppBarLayout to apply animations to.
     * @param elevation    The elevation used in the enabled state.
     */
    public static void applyElevation(final AppBarLayout appBarLayout, float elevation) {
        final Resources resources = appBarLayout.getResources();

        // One integer resource sets the duration of both animated transitions.
        int duration = resources.getInteger(2131296258);

        final StateListAnimator stateListAnimator = new StateListAnimator();

        // StateListAnimator uses the first state set that matches. This more specific set,
        // including a negated state, must come before the plain enabled entry or it would never be
        // picked.
        final ObjectAnimator pressedAnimation = ObjectAnimator.ofFloat(appBarLayout, "elevation", 0f).setDuration(duration);
        stateListAnimator.addState(new int[]{android.R.attr.state_enabled, 2130904031, -2130904032}, pressedAnimation);

        final int enabledAnimationState = android.R.attr.state_enabled;
        final ObjectAnimator enabledAnimation = ObjectAnimator.ofFloat(appBarLayout, "elevation", elevation).setDuration(duration);
        stateListAnimator.addState(new int[]{enabledAnimationState}, enabledAnimation);

        final ObjectAnimator defaultAnimation = ObjectAnimator.ofFloat(appBarLayout, "elevation", 0f).setDuration(0);
        // An empty state set matches anything, so every state not matched above drops elevation to
        // 0 at once.
        stateListAnimator.addState(new int[0], defaultAnimation);

        appBarLayout.setStateListAnimator(stateListAnimator);
    }
}
