/*
 * Lets device rows be dragged to reorder them, and gives them no swipe action. ItemTouchHelper
 * calls onMove for each step, which DeviceAdapter.moveDevice performs. When the drop ends,
 * clearView restores the elevation kept in a view tag, clears the translation, refreshes the list
 * and hands adapter.devices to DeviceManager so the order is saved.
 */
package app.lock;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device3.DeviceAdapter;
import app.lock.callback.DeviceManager;

/**
 * 自定义拖拽回调：支持拖拽排序
 */
public final class GatewaySwipeCallback extends ItemTouchHelper.Callback {
    public final DeviceAdapter adapter;
    public final SwipeRefreshLayout refreshLayout;
    public final RecyclerView recyclerView;
    /**
     * Persists the device order once each drag has ended.
     */
    public final DeviceManager dragHelper;
    
    public GatewaySwipeCallback(DeviceAdapter adapter, SwipeRefreshLayout refreshLayout, 
                           RecyclerView recyclerView, DeviceManager dragHelper) {
        this.adapter = adapter;
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
        this.dragHelper = dragHelper;
    }
    
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 网格布局可上下左右拖拽，列表布局只能上下拖拽
        boolean isGrid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
        // The swipe bits (8 to 15) stay zero, so rows can't be swiped away, which is why onSwiped
        // does nothing.
        int dragFlags = isGrid ? 15 : 3; // 15 = 上|下|左|右，3 = 上|下
        // 低16位为空闲状态方向，高16位为拖拽状态方向
        return dragFlags | (dragFlags << 16);
    }
    
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // ItemTouchHelper only treats the step as done when moveDevice returns true.
        return adapter.moveDevice(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * Runs after a drag ends, so each drop is saved once rather than on every move step.
     */
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        View itemView = holder.itemView;
        
        // 恢复拖拽前保存的 elevation
        Object originalElevation = itemView.getTag(2131231054);
        if (originalElevation instanceof Float) {
            float elevation = (Float) originalElevation;
            ViewCompat.setElevation(itemView, elevation);
        }
        // Cleared so the next drag starts without a stale elevation.
        itemView.setTag(2131231054, null);
        
        // 重置拖拽状态
        itemView.setTranslationX(0);
        itemView.setTranslationY(0);
        
        // 刷新列表
        try {
            // Refresh and save each have their own try, so a failed refresh still lets the order
            // be saved.
            adapter.refreshList();
        } catch (Exception e) {
            // 静默处理异常
        }
        
        // 拖拽结束，持久化排序
        try {
            dragHelper.saveOrder(adapter.devices);
        } catch (Exception e) {
            // 静默处理异常
        }
    }
    
}
