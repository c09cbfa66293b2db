/*
 * Stands in for AndroidX SplashScreen on API 31+: the same post-splash theme switch as DockHolder.
 */
package splash;

public final class Api31SplashScreen extends compat.DockHolder {
    public Api31SplashScreen(android.app.Activity activity) {
        super(0, activity);
    }
}
