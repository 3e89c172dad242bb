/*
 * Handles a dialog click and picks its work from the action given at construction. Action 0 treats
 * the target as a FeedbackActivity and the clicked index as an image option. Index 0 opens the
 * full-size viewer, and any other index removes the image. Any other action treats the target as a
 * ConnectStateMachine whose owner is an EnhancedPermissionChecker. It logs out and moves from
 * MainActivity to a fresh login screen. If the target or owner is of another type, a cast throws.
 */
package app.lock;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.FeedbackActivity;
import com.telrirel.bledemo.ui.ImageViewerActivity;
import com.telrirel.bledemo.ui.LoginActivity;

import app.memory.EnhancedPermissionChecker;
import app.sync.ConnectStateMachine;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener2(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                FeedbackActivity feedbackActivity = (FeedbackActivity) this.target;
                // Item 0 opens the viewer, the other item removes the image
                if (i == 0) {
                    // With no image set, choosing "view" does nothing.
                    if (feedbackActivity.imageUri != null) {
                        try {
                            Intent intent = new Intent(feedbackActivity, (Class<?>) ImageViewerActivity.class);
                            intent.setData(feedbackActivity.imageUri);
                            intent.putExtra("imageUri", feedbackActivity.imageUri.toString());
                            intent.putExtra("imagePath", feedbackActivity.imagePath);
                            // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the
                            // viewer read the content URI.
                            intent.addFlags(1);
                            feedbackActivity.startActivity(intent);
                        } catch (Exception e) {
                            // A failed launch is logged and shown as a short toast instead of
                            // crashing the screen.
                            Log.e("FeedbackActivity", "打开图片查看器失败", e);
                            Toast.makeText(feedbackActivity, "无法查看大图", 0).show();
                        }
                    }
                } else {
                    feedbackActivity.imageUri = null;
                    // 8 is View.GONE, so the preview takes no layout space once the URI is
                    // cleared.
                    feedbackActivity.previewContainer.setVisibility(8);
                    Toast.makeText(feedbackActivity, "图片已删除", 0).show();
                }
                break;
            default:
                // The owner is cast twice: it acts as the permission checker, and its holder is
                // used as the MainActivity that shows the toast and starts the login screen.
                EnhancedPermissionChecker enhancedPermissionChecker = (EnhancedPermissionChecker) ((ConnectStateMachine) this.target).owner;
                enhancedPermissionChecker.logout();
                MainActivity mainActivity = (MainActivity) enhancedPermissionChecker.holder;
                Toast.makeText(mainActivity, "已清除本地数据", 0).show();
                Intent intent2 = new Intent(mainActivity, (Class<?>) LoginActivity.class);
                // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, so the login
                // screen starts in a new task with earlier screens removed. finish() then ends
                // this activity as well.
                intent2.setFlags(268468224);
                mainActivity.startActivity(intent2);
                mainActivity.finish();
                break;
        }
    }
}
