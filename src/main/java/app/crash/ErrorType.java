package app.crash;

/**
 * Nine error categories that carry no data. Their ordinals follow the order in which they are
 * declared.
 */
public enum ErrorType {
    NETWORK_ERROR,
    DEVICE_OCCUPIED,
    PERMISSION_DENIED,
    AUTHENTICATION_FAILED,
    TIMEOUT,
    BLUETOOTH_ERROR,
    VALIDATION_ERROR,
    SERVER_ERROR,
    UNKNOWN_ERROR;
}
