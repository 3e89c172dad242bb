/*
 * Holds one of four objects in builder, chosen by the constructor, and each method casts it to the
 * type it needs. With a Context, builder is a c whose fields the button setters write, and create
 * copies those fields into a new f_2 before show displays it. With an ArrayList, hasMore compares
 * selectedIndex with the list size; with a BottomSheetBehavior, i passes the stored state to it.
 * Calling a method on an instance built for a different purpose throws ClassCastException.
 */
package app.util;

import N.y_2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import f.b_2;
import f.c;
import f.d_2;
import f.e_2;
import f.f_2;

import i.m_2;

import java.util.ArrayList;

/**
 * 对话框构建器；同一个类也用于列表遍历位置和底部弹窗状态切换
 */
public final class DialogBuilder implements y_2 {

    /**
     * Its type depends on which constructor ran, and it is never reassigned.
     */
    public final Object builder;

    /**
     * Its meaning depends on the constructor: an f_2.i result, a list position starting at 0, a
     * given index, or a bottom-sheet state.
     */
    public int selectedIndex;

    /**
     * 创建对话框构建器
     * @param context 用于解析对话框主题的上下文
     */
    public DialogBuilder(Context context) {
        // This first f_2.i result is kept for create, which passes it to the f_2 constructor, and
        // is also fed back into f_2.i to get the theme id for the wrapper.
        selectedIndex = f_2.i(context, 0);

        int themeId = f_2.i(context, selectedIndex);
        builder = new c(new ContextThemeWrapper(context, themeId));
    }

    /**
     * @param sortingList 要遍历的列表
     */
    public DialogBuilder(ArrayList sortingList) {
        // selectedIndex starts at 0, so hasMore is false only for an empty list until a caller
        // advances it.
        this.builder = sortingList;
    }

    public DialogBuilder(int selectedIndex, J.g[] items) {
        this.selectedIndex = selectedIndex;
        this.builder = items;
    }

    /**
     * @param behavior 底部弹窗行为
     * @param state 要切换到的状态
     */
    public DialogBuilder(BottomSheetBehavior behavior, int state) {
        this.builder = behavior;
        this.selectedIndex = state;
    }

    /**
     * 创建并显示对话框
     */
    public void show() {
        create().show();
    }

    /**
     * 按已设置的参数创建对话框
     */
    public f_2 create() {
        // Needs the Context constructor; the parameters are read as they are when create runs, so
        // the setters must be called before it.
        final c P = ((c) this.builder);

        f_2 dialog = new f_2(P.a, this.selectedIndex);
        e_2 dialogController = dialog.e;
        View customTitleView = P.e;
        if (customTitleView != null) {
            // 自定义标题视图：跳过标题和图标设置
            dialogController.w = customTitleView;
        }
        else {

            CharSequence title = P.d;
            if (title != null) {
                dialogController.d = title;
                TextView titleView = dialogController.u;
                if (titleView != null) {
                    titleView.setText(title);
                }
            }

            Drawable icon = P.c;
            if (icon != null) {
                dialogController.s = icon;
                ImageView iconView = dialogController.t;
                if (iconView != null) {
                    iconView.setVisibility(View.VISIBLE);
                    dialogController.t.setImageDrawable(icon);
                }
            }

        }

        String message = P.f;
        if (message != null) {
            dialogController.e_3 = message;
            TextView messageView = dialogController.v;
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        String positiveText = P.g;
        if (positiveText != null) {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; each button is
            // added only when its text is non-null.
            dialogController.c(-1, positiveText, P.h);
        }
        String negativeText = P.i;
        if (negativeText != null) {
            dialogController.c(-2, negativeText, P.j);
        }

        // A list is built when either P.m or P.n is set; when P.n is present it is used as the
        // adapter and P.m is ignored.
        if (P.m != null || P.n != null) {

            AlertController$RecycleListView listView = (AlertController$RecycleListView) P.b.inflate(dialogController.A, null);

            // P.q chooses the item layout and also turns on single choice, since mode 1 is
            // CHOICE_MODE_SINGLE.
            int itemLayout = (P.q) ? dialogController.B : dialogController.C;
            ListAdapter listAdapter = (ListAdapter) ((P.n != null) ? P.n :
                new d_2(P.a, itemLayout, android.R.id.text1, P.m));

            dialogController.x = listAdapter;
            dialogController.y = P.r;

            if (P.o != null) {
                listView.setOnItemClickListener(new b_2(P, dialogController));
            }

            if (P.q) listView.setChoiceMode(1);

            dialogController.f = listView;
        }

        View customView = P.p;
        if (customView != null) {
            dialogController.g = customView;
            dialogController.h = false;
        }

        // When P.k is false, the touch-outside flag is not set here.
        dialog.setCancelable(P.k);
        if (P.k)
            dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);

        m_2 keyListener = P.l;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    /**
     * @return true=列表未遍历完，false=已到列表末尾
     */
    public boolean hasMore() {
        // Does not advance the position; callers move selectedIndex themselves, so index 3 with
        // size 3 returns false.
        return selectedIndex < ((ArrayList<?>) this.builder).size();
    }

    @Override
    public boolean i(View childView) {

        // 将底部弹窗切换到构造时指定的状态
        ((BottomSheetBehavior) this.builder).A(this.selectedIndex);

        // Returns true for any view; childView is never read.
        return true;
    }

    /**
     * Only stores the text and listener in the builder; they take effect at the next create.
     */
    public void setPositiveButton(String positiveText, DialogInterface.OnClickListener positiveListener) {
        c alertParams = (c)this.builder;
        alertParams.g = positiveText;
        alertParams.h = positiveListener;
    }

    /**
     * Like the positive setter, this has no effect on a dialog that has already been created.
     */
    public void setNegativeButton(String negativeText, DialogInterface.OnClickListener negativeListener) {
        c alertParams = (c)this.builder;
        alertParams.i = negativeText;
        alertParams.j = negativeListener;
    }
}
