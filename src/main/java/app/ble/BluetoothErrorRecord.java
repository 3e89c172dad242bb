package app.ble;

/**
 * One Bluetooth failure, as the add-lock flow writes it to the error log.
 */
public final class BluetoothErrorRecord {
    public String deviceAddress;
    public String errorCode;
    public String errorMessage;
    public long timestamp;

    @Override
    public String toString() {
        return "BluetoothErrorRecord{deviceAddress=" + deviceAddress + ", errorCode=" + errorCode
                + ", errorMessage=" + errorMessage + ", timestamp=" + timestamp + "}";
    }
}
