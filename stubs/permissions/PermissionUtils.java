/* Stand-in for androidx's permission checks and requests. */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class PermissionUtils {
    private PermissionUtils() {}

    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Calls Activity.requestPermissions directly, without androidx's fallback below API 23.
     */
    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
