/*
 * One listener class serves several animated objects: kind picks which type the stored target is
 * cast to and what state is reset when its animation starts, is cancelled or ends. Most end cases
 * clear the target's stored animator reference or a busy flag. Kind 4 restarts its animator, kind
 * 6 releases a resource and detaches itself, and kind 7 reapplies tint. The kind and target must
 * match, since a mismatch surfaces as a ClassCastException inside the callback.
 */
package app.ui;

import app.tint.TintEntry;
import app.tint.TintTarget;

import app.activity.AnimatorHost;

import app.sheet.SheetController;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import java.util.ArrayList;

import app.click.ClickDebouncer;

import app.compat.TintCompat;

import app.resource.ResourceHolder;

import app.controller.ControllerInfo;

import app.device3.DeviceAdapter;

/**
 * Animator listener that dispatches on {@code kind} to one of several target types.
 */
public final class AnimatorCallbackAdapter extends AnimatorListenerAdapter {

    public final Object target;
    public final int kind;

    public AnimatorCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Any kind above 7 lands in the default case and is treated as a device adapter.
        switch (kind) {
            case 0:
                ((HideBottomViewOnScrollBehavior) target).currentAnimator = null;
                break;
            case 1:
                SheetController sheetController = (SheetController) target;
                sheetController.animationState = 0;
                sheetController.currentAnimator = null;
                break;
            case 2:
                AnimatorHost animatorHost = (AnimatorHost) target;
                // Cleared only if the finished animation is still the stored one, so a newer
                // animator started in the meantime is kept.
                if ((ValueAnimator) animatorHost.valueAnimator == animation) {
                    animatorHost.valueAnimator = null;
                }
                break;
            case 3:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) target;
                actionBarOverlayLayout.mCurrentActionBarTopAnimator = null;
                actionBarOverlayLayout.mAnimatingForFling = false;
                break;
            case 4:
                ClickDebouncer scrollAwareFABBehavior = (ClickDebouncer) target;
                // On every end the animator is prepared and started again, so it repeats for as
                // long as this listener stays attached.
                scrollAwareFABBehavior.prepare();
                scrollAwareFABBehavior.animator.start();
                break;
            case 5:
                ((ExpandableTransformationBehavior) target).currentAnimation = null;
                break;
            case 6:
                ((ResourceHolder) target).release();
                // Detaching keeps a reused animator from releasing the resource a second time.
                animation.removeListener(this);
                break;
            case 7:
                ControllerInfo controllerInfo = (ControllerInfo) target;
                // Iterates over a copy of uriPatterns, so changes to the original during the tint
                // calls do not disturb the loop. At the end the full tint list is applied; at the
                // start a single state colour is applied.
                ArrayList<TintEntry> arrayList = new ArrayList(controllerInfo.uriPatterns);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    TintEntry tintListInfo = (TintEntry) arrayList.get(i);
                    if (tintListInfo.target.tintList != null) {
                        TintCompat.setTintList(controllerInfo, tintListInfo.target.tintList);
                    }
                }
                break;
            default:
                DeviceAdapter menuItem = (DeviceAdapter) target;
                menuItem.animating = false;
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancel clears state only for kind 3. Android follows a cancel with an end callback, so
        // the other kinds reset in onAnimationEnd.
        switch (kind) {
            case 3:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) target;
                actionBarOverlayLayout.mCurrentActionBarTopAnimator = null;
                actionBarOverlayLayout.mAnimatingForFling = false;
                break;
            default:
                super.onAnimationCancel(animation);
                break;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (kind) {
            case 1:
                SheetController sheetController = (SheetController) target;
                // Kind 1 marks the sheet as animating with state 2 and keeps the animator until
                // the end case resets the state to 0.
                sheetController.callback.apply(0, false);
                sheetController.animationState = 2;
                sheetController.currentAnimator = animation;
                break;
            case 7:
                ControllerInfo controllerInfo = (ControllerInfo) target;
                ArrayList<TintEntry> list = new ArrayList(controllerInfo.uriPatterns);
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    TintEntry info = (TintEntry) list.get(i);
                    TintTarget tintInfo = info.target;
                    if (tintInfo.tintList != null) {
                        // Uses the colour for the stored state, or the list's default colour when
                        // the state has no entry.
                        TintCompat.setTintColor(controllerInfo, tintInfo.tintList.getColorForState(tintInfo.state, tintInfo.tintList.getDefaultColor()));
                    }
                }
                break;
            default:
                super.onAnimationStart(animation);
                break;
        }
    }

}
