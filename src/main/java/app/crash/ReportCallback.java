package app.crash;

public interface ReportCallback {

    void onResult(BleUnlockCallback report);
}
