/*
 * Clears the swiped row and the selected row when a touch starts on an empty part of the list. The
 * swipe state is shared through the target of the ResponseHandler passed in, and the selection is
 * held by DeviceAdapter. The listener always returns false, so touches still reach the rows and
 * scrolling.
 */
package app.lock;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.device3.DeviceAdapter;
import app.lock.sync.ResponseHandler;

/**
 * 外部触摸检测器：处理不在任何行上的触摸事件
 * 当触摸位置不在任何子视图上时，清除滑动和选中状态
 */
public final class OutsideTouchDismisser implements RecyclerView.OnItemTouchListener {
    public final ResponseHandler selection; // 滑动状态
    public final DeviceAdapter adapter; // 设备适配器

    public OutsideTouchDismisser(ResponseHandler selection, DeviceAdapter adapter) {
        this.selection = selection;
        this.adapter = adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Only the first finger down is checked, so a tap clears at most once.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        try {
            // 如果点击位置不在任何子视图上
            if (recyclerView.findChildViewUnder(event.getX(), event.getY()) == null) {
                // 如果当前有滑动项，则清除滑动和选中状态
                if ((Integer) selection.target != null) {
                    selection.target = null; // 清除滑动状态
                    adapter.setSelectedPosition(-1); // 清除选择状态
                }
            }
        } catch (Exception ignored) {
        }
        // Never intercepts, so onTouchEvent is never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
