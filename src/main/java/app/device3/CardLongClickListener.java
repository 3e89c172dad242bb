/*
 * Handles a long press on a device card by marking that card as the selected one for swapping. It
 * reads the activity, the card list and the selection state from the adapter's helper, and the
 * adapter whose selection it sets comes from the helper's userId field.
 */
package app.device3;

import android.view.View;
import android.widget.Toast;

import app.lock.sync.ResponseHandler;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import session.SessionManager;

/**
 * 卡片长按监听器，长按卡片后进入互换位置的选中状态
 * 
 */
public final class CardLongClickListener implements View.OnLongClickListener {
    public final DeviceAdapter adapter;
    public final DeviceViewHolder holder;

    public CardLongClickListener(DeviceAdapter adapter, DeviceViewHolder holder, BluetoothDevice d) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        if (adapter.helper != null) {
            // While the holder is not bound this is -1, so the range check below skips all work
            // but the press is still consumed.
            int pos = holder.getItemPosition();
            MainEventHandlers h = adapter.helper;
            MainActivity a = (MainActivity) h.prefs;
            java.util.ArrayList<BluetoothDevice> list = (java.util.ArrayList<BluetoothDevice>) h.secureStorage;
            if (list != null && !list.isEmpty() && pos >= 0 && pos < list.size()) {
                int n = list.size();
                DeviceAdapter adapter = (DeviceAdapter) h.userId;
                ResponseHandler state = (ResponseHandler) h.userPhone;
                // 少于两张卡片时清除选中，否则记录选中位置并开启动画
                if (n < 2) {
                    // Here the list holds exactly one card, so there is nothing to swap with: the
                    // target is cleared and the adapter is given -1 to show no selection.
                    state.target = null;
                    try {
                        adapter.setSelectedPosition(-1);
                    } catch (Exception ignored) { }
                } else {
                    // The target is stored before the adapter calls, so it stays recorded even if
                    // highlighting or the toast throws and the error is swallowed.
                    state.target = pos;
                    try {
                        adapter.animateSelection = true;
                        adapter.setSelectedPosition(pos);
                        Toast.makeText(a, "已选中：点击另一张卡片互换位置；点击空白区域取消", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) { }
                }
            }
        }
        return true; // 标记长按事件已被消费
    }
}
