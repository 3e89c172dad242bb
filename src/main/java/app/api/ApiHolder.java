package app.api;

/**
 * Holds the shared API client.
 */
public final class ApiHolder {
    /**
     * Shared by the tasks; must be set before a task runs, or run() fails with an exception.
     */
    public ApiClient client;
}
