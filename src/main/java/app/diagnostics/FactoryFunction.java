/*
 * Returns a per-kind default for computeIfAbsent, or a device's address for kind 4: kinds 0 and 1
 * give an AtomicInteger at 0, kind 2 an AtomicLong, and kind 3 or any unknown kind a new
 * ArrayList.
 */
package app.diagnostics;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * 按 kind 创建默认值或取设备地址的函数
 */
public final class FactoryFunction implements Function {

    public final int kind;

    public FactoryFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object arg) {

        switch (kind) {
        case 4:
            // Casts arg, so a non-device argument throws ClassCastException.
            return ((BluetoothDevice)arg).getAddress();
        case 2: // 线程安全的计数器
            return new AtomicLong(0L);
        case 0:
            return new AtomicInteger(0);//崩溃计数器
        case 1:
            return new AtomicInteger(0);//计数器
        case 3:
            return new ArrayList<>();
        default:
        }
        return  new ArrayList<>();
    }
}
