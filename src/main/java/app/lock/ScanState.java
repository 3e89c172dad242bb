package app.lock;

import android.os.Handler;

import app.lock.callback.BooleanObserver;
import com.telrirel.bledemo.MainActivity;

public final class ScanState {
    public BooleanObserver manager;
    public Handler handler;
    public MainActivity activity;
    public long lastUpdateTime;
    public long startTime;
}
