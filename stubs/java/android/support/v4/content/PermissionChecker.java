package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Android support library's PermissionChecker, which the registries here don't
 * serve: it asks the context's own permission check.
 */
public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = -1;

    /**
     * Ignores app ops, unlike the support library's check.
     */
    public static int checkSelfPermission (Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }
}
