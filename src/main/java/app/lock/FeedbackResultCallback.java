/*
 * Receives the result of an activity launched from the feedback screen and updates the attached
 * image. Action 0 takes the image URI from the returned intent's data, clears imagePath and loads
 * the preview. Any other action ignores the returned data. It reloads the preview only when
 * imageUri was already set before the launch.
 */
package app.lock;

import android.content.Intent;

import com.telrirel.bledemo.ui.FeedbackActivity;

public final class FeedbackResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final int action;
    public final FeedbackActivity activity;

    public FeedbackResultCallback(FeedbackActivity feedbackActivity, int i) {
        this.action = i;
        this.activity = feedbackActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        FeedbackActivity feedbackActivity = this.activity;
        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
        switch (this.action) {
            case 0:
                // -1 is Activity.RESULT_OK. Any other result, including cancel, leaves the current
                // image untouched.
                if (result.getResultCode() == -1) {
                    Intent intent = result.getData();
                    if (intent != null && intent.getData() != null) {
                        feedbackActivity.imageUri = intent.getData();
                        // imagePath is cleared, so no earlier path stays paired with the new URI.
                        feedbackActivity.imagePath = null;
                        feedbackActivity.loadImagePreview();
                    }
                }
                break;
            default:
                // Here the URI must already be in imageUri. A null one skips the preview even on
                // success.
                if (result.getResultCode() == -1 && feedbackActivity.imageUri != null) {
                    feedbackActivity.loadImagePreview();
                }
                break;
        }
    }
}
