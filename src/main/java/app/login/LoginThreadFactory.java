/*
 * Creates daemon worker threads named LoginViewModel-Worker at normal priority, so they never keep
 * the JVM alive.
 */
package app.login;

import java.util.concurrent.ThreadFactory;

public final class LoginThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "LoginViewModel-Worker");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
