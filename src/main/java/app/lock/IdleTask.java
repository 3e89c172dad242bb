package app.lock;

public final class IdleTask implements Runnable {
    public final int mode;

    public IdleTask(int mode) {
        this.mode = mode;
    }

    private final void startIdle() {
    }

    private final void stopIdle() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
        }
    }
}
