package app.dispatch;

/**
 * 名称、值及计数
 */
public final class NamedValue {
    public String name;
    public String value;
    /**
     * The count starts at 0 for each new instance.
     */
    public int count = 0;
}
