package androidx.core.app;

import android.content.Context;

/**
 * Stand-in for AndroidX's ActivityCompat (AndroidX is not on Maven Central; see README).
 */
public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
