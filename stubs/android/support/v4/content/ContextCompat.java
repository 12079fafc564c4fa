// Stand-in for the Android support library's ContextCompat, which no registry serves as a jar:
// a thin call to the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the support library's version.
        return context.checkSelfPermission(permission);
    }
}
