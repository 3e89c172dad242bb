/*
 * Delivers an association result to a LockAssociationActivity reached through the MultiCallback's
 * target, an ActivityHolder. Every kind calls showAssociationResult with element 0 of each array.
 */
package app.lock;

import com.telrirel.bledemo.ui.LockAssociationActivity;

public final class LockAssociationTask implements Runnable {
    public final int kind;
    public final MultiCallback holder;
    public final int[] pos1;
    public final int[] pos2;

    public LockAssociationTask(MultiCallback multiCallback, int[] iArr, int[] iArr2, int i) {
        this.kind = i;
        this.holder = multiCallback;
        this.pos1 = iArr;
        this.pos2 = iArr2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((LockAssociationActivity) ((ActivityHolder) this.holder.target).activity).showAssociationResult(this.pos1[0], this.pos2[0]);
                return;
            default:
                LockAssociationActivity lockAssociationActivity = (LockAssociationActivity) ((ActivityHolder) this.holder.target).activity;
                // The arrays are read when the task runs, not when it is built, so values written
                // into them after construction are the ones shown.
                int i = this.pos1[0];
                int i2 = this.pos2[0];
                lockAssociationActivity.showAssociationResult(i, i2);
                return;
        }
    }
}
