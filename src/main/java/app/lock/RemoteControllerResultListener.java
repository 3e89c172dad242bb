/*
 * Reloads the controller and its slots when a launched screen returns RESULT_OK. Any other result,
 * or no loaded controller, changes nothing.
 */
package app.lock;

import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;

/**
 * 遥控器详情页面返回结果回调监听器。
 */
public final class RemoteControllerResultListener
        implements androidx.activity.result.ActivityResultCallback {

    public final RemoteControllerDetailActivity activity;

    public RemoteControllerResultListener(RemoteControllerDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object t) {
        androidx.activity.result.ActivityResult r = (androidx.activity.result.ActivityResult) t;
        if (r.getResultCode() == android.app.Activity.RESULT_OK) {
            if (activity.controller != null) {
                // The id comes from the controller already loaded, and slots are reloaded after
                // the controller.
                activity.loadController(activity.controller.controllerId);
                activity.loadSlots();
            }
        }
    }
}
