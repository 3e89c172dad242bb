package lock;

/**
 * A screen that listens to a permission check's status holder (app.lock.ActivityHolder keeps them
 * in its listeners list); PermissionManagementActivity registers itself on create.
 */
public interface PermissionCallback {
}
