/*
 * Resolves one navigator service class and uses it both to check whether that service is running
 * and to stop it, so the check and the stop always target the same class.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.services.navigator.MashhadNavigatorService;

public class NavigatorServiceUtils {

    /**
     * @return the navigator service class
     */
    public static Class<?> getNavigatorServiceClass() {
        return MashhadNavigatorService.class;
    }

    public static boolean isNavigatorRunning(Context context) {

        return AppUtils.isServiceRunning(context, getNavigatorServiceClass());
    }

    public static void stopNavigator(Context context) {
        Intent intent = new Intent(context, getNavigatorServiceClass());
        // Stopping uses an explicit intent for the class returned above.
        context.stopService(intent);
    }
}
