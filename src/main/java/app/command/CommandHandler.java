package app.command;

import java.io.Serializable;

/**
 * 事件分发：持有事件监听器，延迟任务（RetryTask 类型1）把事件码和数据交给它
 */
public final class CommandHandler {
    public Listener listener;

    public CommandHandler(Listener listener) {
        this.listener = listener;
    }

    /**
     * 事件监听器
     */
    public interface Listener {
        void onEvent(int eventCode, Serializable payload);
    }
}
