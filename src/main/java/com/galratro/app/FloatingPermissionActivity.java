// SKELETON
package com.galratro.app;
public final class FloatingPermissionActivity extends base.LifecycleHook {
    public static final int NO_FLAGS = 0;
}
