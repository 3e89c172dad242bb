package app.lock;

import android.os.CountDownTimer;

import app.login.LoginViewModel;
import com.telrirel.bledemo.ui.TransferPermissionActivity;

public final class VerificationCountdownTimer extends CountDownTimer {
    public final int mode;
    public final Object owner;

    public VerificationCountdownTimer(int mode, Object owner) {
        super(60000L, 1000L);
        this.mode = mode;
        this.owner = owner;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        switch (this.mode) {
            case 0:
                TransferPermissionActivity activity = (TransferPermissionActivity) this.owner;
                activity.primaryButton.setEnabled(true);
                activity.primaryButton.setText("发送验证码");
                return;
            default:
                if (!((LoginViewModel) this.owner).destroyed) {
                    LoginViewModel viewModel = (LoginViewModel) this.owner;
                    viewModel.postValue(viewModel.countdown, 0);
                    return;
                }
                return;
        }
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millis) {
        switch (this.mode) {
            case 0:
                ((TransferPermissionActivity) this.owner).primaryButton.setText("重新发送(" + (millis / 1000) + "秒)");
                return;
            default:
                if (!((LoginViewModel) this.owner).destroyed) {
                    int seconds = (int) (millis / 1000);
                    LoginViewModel viewModel = (LoginViewModel) this.owner;
                    viewModel.postValue(viewModel.countdown, seconds);
                    return;
                }
                return;
        }
    }
}
