/*
 * The activity foundation through a small LifecycleHook subclass: launches and their results,
 * permissions and unregistered launches.
 */
package base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.result.contract.ActivityResultContracts;
import app.activityresult.ActivityResult;
import app.activityresult.ContractActivityResultLauncher;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Uses a LifecycleHook subclass to check result delivery across stop and restart, permission
 * shortcuts and grant maps, and launching after destroy.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LifecycleHookTest {
    /**
     * Registering the three launchers as field initializers happens before onCreate. Contract 3
     * starts an activity for result, 1 asks for several permissions and 2 for one. Every result
     * goes into the same list.
     */
    public static class HookActivity extends LifecycleHook {
        final List<Object> results = new ArrayList<>();
        final ContractActivityResultLauncher forResult = registerForResult(new ActivityResultContracts(3), results::add);
        final ContractActivityResultLauncher several = registerForResult(new ActivityResultContracts(1), results::add);
        final ContractActivityResultLauncher one = registerForResult(new ActivityResultContracts(2), results::add);
    }

    @Test
    public void resultReachesCallbackWhenStartedAndWaitsWhileStopped() {
        ActivityController<HookActivity> controller = Robolectric.buildActivity(HookActivity.class).setup();
        HookActivity activity = controller.get();
        activity.forResult.launch(new Intent("test.PICK"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("test.PICK", started.intent.getAction());
        // Request codes start at 65536, and keyToRc maps each launcher's key to the code it used.
        assertTrue(started.requestCode >= 65536);
        assertEquals(started.requestCode, activity.resultRegistry.keyToRc.get(activity.forResult.key));
        Intent data = new Intent().putExtra("n", 1);
        // A result that arrives while the activity is started reaches the callback at once,
        // carrying the same data Intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        ActivityResult result = (ActivityResult) activity.results.remove(0);
        assertEquals(Activity.RESULT_OK, result.resultCode);
        assertSame(data, result.data);

        activity.forResult.launch(new Intent("test.PICK"));
        started = shadowOf(activity).getNextStartedActivityForResult();
        // While stopped, the result is kept in pendingResults under the launcher's key. The first
        // restart delivers it, and a further stop and restart delivers nothing more and leaves
        // nothing pending.
        controller.pause().stop();
        shadowOf(activity).receiveResult(started.intent, 5, null);
        assertTrue(activity.results.isEmpty());
        assertNotNull(activity.resultRegistry.pendingResults.getParcelable(activity.forResult.key));
        controller.restart().resume().pause().stop().restart();
        assertEquals(1, activity.results.size());
        assertEquals(5, ((ActivityResult) activity.results.get(0)).resultCode);
        assertTrue(activity.resultRegistry.pendingResults.isEmpty());
    }

    @Test
    public void permissionsAskedUnlessHeldAndUnregisteredLaunchFails() {
        ActivityController<HookActivity> controller = Robolectric.buildActivity(HookActivity.class).setup();
        HookActivity activity = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        // Because the permission is already held, nothing is requested and the callback receives
        // TRUE at once.
        activity.one.launch("android.permission.CAMERA");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(Boolean.TRUE), activity.results);
        activity.results.clear();

        String[] asked = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        activity.several.launch(asked);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        assertEquals(request.requestCode, activity.resultRegistry.keyToRc.get(activity.several.key));
        // Grant result 0 means granted and -1 denied, giving a map from each permission to true or
        // false.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[] {0, -1});
        assertEquals(Map.of(asked[0], true, asked[1], false), activity.results.get(0));

        // Destroying the activity unregisters its launchers, so a later launch throws
        // IllegalStateException.
        controller.pause().stop().destroy();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> activity.one.launch("x"));
        assertTrue(e.getMessage().startsWith("Attempting to launch an unregistered ActivityResultLauncher with contract "));
    }
}
