/*
 * Stands in for AndroidX SplashScreen (install() switches an activity started in
 * AppTheme.Starting to AppTheme) and, for the emoji loader, holds its context. kind is not read;
 * binding (support.DockBinding) stays null: the branch that reads it is not reached.
 */
package compat;

import android.app.Activity;
import android.content.Context;
import com.galratro.app.R;

public class DockHolder {
    public final Object context;
    public Object binding;

    public DockHolder(int kind, Context context) {
        this.context = context;
    }

    public void install() {
        ((Activity) context).setTheme(R.style.AppTheme);
    }
}
