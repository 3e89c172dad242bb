/*
 * Proxy selector that answers every non-null URI with a single direct-connection entry, is shared
 * through one instance, and ignores connection failures.
 */
package app.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * 始终直连（DIRECT）的代理选择器。
 */
public final class NoProxySelector extends ProxySelector {

    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override
    public List<Proxy> select(URI uri) {
        // Rejects null, as the ProxySelector contract requires.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return java.util.Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // 连接失败时不做处理
    }
}
