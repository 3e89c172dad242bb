package app.permission.share;

/**
 * 权限同步结果回调
 */
public interface SyncCallback {
    // 同步失败
    void onCommand(String error);

    // 同步完成，参数为同步的门锁数量
    void onStatus(int count);
}
