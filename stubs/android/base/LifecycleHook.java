/*
 * Stands in for AndroidX ComponentActivity: an Activity that is its own LifecycleOwner (a small
 * Lifecycle driven by onCreate..onDestroy), holds the activity-result registry and the back
 * dispatcher, and hands them the framework's results and back presses.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import app.activityresult.ActivityResultHandler;
import app.activityresult.ContractActivityResultLauncher;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LifecycleHook extends Activity implements LifecycleOwner {
    private final Registry lifecycle = new Registry();
    private int nextKey;

    /** The back dispatcher, made on first use; with no enabled callback it does Activity's own back. */
    public final kotlin.Lazy<OnBackPressedDispatcher> onBackPressedDispatcher = kotlin.LazyKt.lazy(() -> {
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(super::onBackPressed);
        if (Build.VERSION.SDK_INT >= 33) {
            new Handler(Looper.getMainLooper()).post(new app.voice.VoiceTask(this, 6, dispatcher));
        }
        return dispatcher;
    });

    /** Launches start the contract's intent for a result, or ask for its permissions. */
    public final ActivityResultRegistry resultRegistry = new ActivityResultRegistry() {
        @Override
        public void onLaunch(int requestCode, ActivityResultContract contract, Object input) {
            Object held = contract.getSynchronousResult(LifecycleHook.this, input);
            if (held != null) {
                // AndroidX posts this dispatch to the main looper; here the callback runs at once,
                // inside the launch call.
                dispatchResult(requestCode, held);
                return;
            }
            Intent intent = contract.createIntent(LifecycleHook.this, input);
            if (ActivityResultContracts.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.EXTRA_PERMISSIONS), requestCode);
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    };

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Nothing saves the registry in onSaveInstanceState and keys restart at activity_rq#0 in each
     * instance, so unlike ComponentActivity a recreated activity loses request codes, launched
     * keys and pending results.
     */
    public final ContractActivityResultLauncher registerForResult(ActivityResultContract contract, ActivityResultHandler callback) {
        return resultRegistry.register("activity_rq#" + nextKey++, this, contract, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.getValue().onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent data = new Intent().putExtra(ActivityResultContracts.EXTRA_PERMISSIONS, permissions).putExtra(ActivityResultContracts.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        if (!resultRegistry.dispatchResult(requestCode, RESULT_OK, data)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The activity's Lifecycle: observers are walked event by event up (or down) to its state. */
    private final class Registry extends Lifecycle {
        private State state = State.INITIALIZED;
        private final LinkedHashMap<LifecycleObserver, State> observers = new LinkedHashMap<>();

        @Override
        public void addObserver(LifecycleObserver observer) {
            // A late observer starts from INITIALIZED and is brought up with the events it missed.
            observers.put(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
            sync(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void handle(Event event) {
            state = event.getTargetState();
            // Observers are moved in the order they were added, in both directions; AndroidX
            // LifecycleRegistry moves them down in reverse order, newest first.
            for (LifecycleObserver observer : new ArrayList<>(observers.keySet())) {
                sync(observer);
            }
        }

        private void sync(LifecycleObserver observer) {
            State at;
            // Stops when the observer is removed by its own callback.
            while ((at = observers.get(observer)) != null && at != state) {
                Event event = at.compareTo(state) < 0 ? Event.upFrom(at) : Event.downFrom(at);
                observers.put(observer, event.getTargetState());
                ((LifecycleEventObserver) observer).onStateChanged(LifecycleHook.this, event);
            }
        }
    }
}
