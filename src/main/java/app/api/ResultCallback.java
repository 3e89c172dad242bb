package app.api;

/**
 * 统一的API结果回调
 * 
 */
public interface ResultCallback {
    /**
     * 失败回调
     * @param result 错误消息
     */
    void onCommand(String result);
    
    /**
     * 成功回调
     * @param data 成功数据（可为null）
     */
    void onSuccess2(Object data);
}
