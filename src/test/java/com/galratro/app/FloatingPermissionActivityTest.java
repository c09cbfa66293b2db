/* FloatingPermissionActivity's two asks and the floating service taking what they grant. */
package com.galratro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Checks both requests FloatingPermissionActivity makes and how ArtinFloatingService uses the
 * result. In each test the service is created before the activity runs. The activity finishes
 * after the answer and starts the service, and deliver passes that start intent on with
 * startCommand. The screen-share test builds the grant itself: a proxy IMediaProjection behind a
 * Binder, placed in the result extras under the key the framework's MediaProjection reads.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingPermissionActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Logged in, so the live voice both asks start connects instead of failing (which would end it). */
    @Before
    public void logIn() {
        // Resets the stub server so the live voice session has somewhere to connect.
        StubServer.reset();
        common.IoUtils.getPrefs(app).edit().putString("auth_token", "tok").apply();
    }

    FloatingPermissionActivity open(String mode) {
        Intent intent = new Intent(app, FloatingPermissionActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(FloatingPermissionActivity.class, intent).setup().get();
    }

    /** Hands the service the start intent the activity sent. */
    ArtinFloatingService deliver(ServiceController<ArtinFloatingService> service) {
        // Takes the next started-service intent from the application shadow, so it must run after
        // the activity has answered.
        return service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).get();
    }

    @Test
    public void micGrantStartsLiveVoice() {
        ServiceController<ArtinFloatingService> service = Robolectric.buildService(ArtinFloatingService.class).create();
        FloatingPermissionActivity activity = open("mic_for_voice");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, asked.requestedPermissions);
        // 0 is PERMISSION_GRANTED, and that answer makes the activity finish and start the
        // service.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertTrue(activity.isFinishing());
        assertEquals(128, deliver(service).getForegroundServiceType()); // live voice: microphone
        // Ends the live session so it does not keep running after the test.
        service.get().voiceEngine.stop(false);
    }

    @Test
    public void screenShareGrantIsKeptUntilTheProjectionStops() throws Exception {
        ServiceController<ArtinFloatingService> service = Robolectric.buildService(ArtinFloatingService.class).create();
        // Set the way the dock sets it when a share is started with no voice running.
        service.get().screenShareWithoutVoice = true;
        FloatingPermissionActivity activity = open("screen_share");
        // The activity asks for screen capture by starting an activity for a result; that intent
        // is answered below.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;

        // the grant: a projection token the framework's MediaProjection talks to
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    // Keeps the callback passed to start so the test can later report the
                    // projection as stopped.
                    if (method.getName().equals("start")) {
                        callback[0] = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    // Every other call gets a plain default: true for boolean, 0 for int, the
                    // token for asBinder, and null for anything else.
                    return type == boolean.class ? true : type == int.class ? 0 : method.getName().equals("asBinder") ? token : null;
                });
        // Attaching the proxy lets the token be turned back into this same IMediaProjection
        // without any IPC.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtras(extras));
        assertTrue(activity.isFinishing());

        ArtinFloatingService s = deliver(service);
        assertNotNull(s.mediaProjection);
        assertTrue(s.screenShareActive);
        assertEquals(32 | 128, s.getForegroundServiceType()); // media projection, and live voice's microphone
        assertEquals("توقف اشتراک", s.shareButton.getText().toString());
        // Stops voice so the share's end can be seen on its own.
        s.voiceEngine.stop(false);

        // Reports the projection as stopped; idling then runs what the service posted in reply,
        // which ends the share and restores the label.
        callback[0].onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.screenShareActive);
        assertNull(s.mediaProjection);
        assertEquals("اشتراک صفحه", s.shareButton.getText().toString());
    }
}
