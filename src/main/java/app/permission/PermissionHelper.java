/*
 * Validates a permission array, then drops POST_NOTIFICATIONS on devices below Android 13, where
 * it is not a runtime permission. It forwards the remaining entries, in their original order, to
 * ActivityCompat.requestPermissions.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import app.compat.PermissionChecker;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 权限请求帮助类
 */
public abstract class PermissionHelper extends PermissionChecker {
    
    /**
     * 请求权限
     * @param activity Activity
     * @param permissions 权限数组
     * @param requestCode 请求码
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // 创建一个HashSet用于存储不需要请求的权限索引
        HashSet<Integer> permissionsToSkip = null;
        
        // Any null or empty entry aborts the whole call before anything is requested, even when
        // earlier entries were already marked for skipping.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i] == null || permissions[i].isEmpty()) {
                throw new IllegalArgumentException("Permission request for permissions "
                        + Arrays.toString(permissions) + " must not contain null or empty values");
            }
            
            // 检查是否需要请求通知权限（Android 13及以上版本）
            // 在Android 13之前版本中跳过POST_NOTIFICATIONS权限请求
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && 
                TextUtils.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
                // 记录需要跳过的权限索引
                if (permissionsToSkip == null) {
                    permissionsToSkip = new HashSet<>();
                }
                // Indices are recorded rather than values, so duplicate POST_NOTIFICATIONS entries
                // are each removed.
                permissionsToSkip.add(i);
            }
        }
        
        // 如果有需要跳过的权限，创建新的权限数组
        String[] requestPermissions = permissions;
        if (permissionsToSkip != null && !permissionsToSkip.isEmpty()) {
            // 创建一个新的不包含跳过权限的数组
            int newLength = permissions.length - permissionsToSkip.size();
            // This happens when every entry was skipped, for example {POST_NOTIFICATIONS} on API
            // 32 gives 1 − 1 = 0. No request is made, so this requestCode gets no result callback.
            if (newLength <= 0) {
                // 如果没有剩余的权限需要请求，直接返回
                return;
            }
            
            requestPermissions = new String[newLength];
            int newIndex = 0;
            // For example, {CAMERA, POST_NOTIFICATIONS, BLUETOOTH_CONNECT} on API 32 skips index 1
            // and yields {CAMERA, BLUETOOTH_CONNECT}.
            for (int i = 0; i < permissions.length; i++) {
                if (!permissionsToSkip.contains(i)) {
                    requestPermissions[newIndex++] = permissions[i];
                }
            }
        }

        // The filtered requestPermissions array is what is passed here.
        ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);
    }
}
