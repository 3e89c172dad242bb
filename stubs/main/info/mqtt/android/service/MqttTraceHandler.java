// Stand-in for info.mqtt.android.service.MqttTraceHandler (the Android MQTT service library is not served).
package info.mqtt.android.service;

/**
 * Receives the client's trace lines when tracing is on.
 */
public interface MqttTraceHandler {
    void traceDebug(String message);
    void traceError(String message);
    void traceException(String message, Exception e);
}
