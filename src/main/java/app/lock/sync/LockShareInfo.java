package app.lock.sync;

/**
 * The no-argument constructor leaves label null and flag false.
 */
public final class LockShareInfo {

    public boolean flag;
    
    public String label;
    public LockShareInfo(String label, boolean flag) {
        super();
        this.flag = flag;
        this.label = label;
    }

    public LockShareInfo() {
    }
}
