package app.logging;

/**
 * Stand-in for WorkManager's shared logger (androidx.work:work-runtime is served and is to replace this): one instance that
 * holds the minimum level to log at.
 */
public class LogHelper {
    private static LogHelper instance;
    public int level = android.util.Log.INFO;

    public static synchronized LogHelper getInstance() {
        if (instance == null) {
            instance = new LogHelper();
        }
        return instance;
    }
}
