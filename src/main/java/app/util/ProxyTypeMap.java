/*
 * Maps Proxy.Type ordinals to switch case numbers: DIRECT to 1, HTTP to 2, and any other type,
 * such as SOCKS, to 0.
 */
package app.util;

import java.net.Proxy;

/**
 * Proxy.Type 的 switch 映射表：按枚举序号查找分支编号
 */
public abstract class ProxyTypeMap {

    public static final int[] $SwitchMap$java$net$Proxy$Type;

    static {
        int[] map = new int[Proxy.Type.values().length];
        map[Proxy.Type.DIRECT.ordinal()] = 1;
        map[Proxy.Type.HTTP.ordinal()] = 2;
        $SwitchMap$java$net$Proxy$Type = map;
    }
}
