// Stand-in for the Android support library's ActivityCompat, which no registry serves as a jar:
// thin calls to the framework.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23; the support library also handles older levels.
        activity.requestPermissions(permissions, requestCode);
    }
}
