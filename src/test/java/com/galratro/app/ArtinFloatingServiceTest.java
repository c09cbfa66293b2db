/* The floating orb service as a user meets it: start, orb gestures, compact controls, dock buttons, bubbles. */
package com.galratro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import R.LiveState;
import common.IoUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Drives ArtinFloatingService under Robolectric along the paths a user takes: starting it through
 * IoUtils, touching the orb with raw motion events, clicking dock and compact-control buttons, and
 * showing bubbles. Every helper works on the one service held in s, so start must run first in
 * each test, and windows reads back whatever the service added to its WindowManager. The geometry
 * asserts assume Robolectric's default 320 by 470 px screen at one pixel per dp, with a 74 px orb.
 * Idling the main looper lets posted animations, long-press checks and bubble timeouts run.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtinFloatingServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the service reads, so values committed before start decide where the
     * orb first appears.
     */
    final SharedPreferences prefs = IoUtils.getPrefs(app);
    ArtinFloatingService s;

    ArtinFloatingService start() {
        IoUtils.startFloatingService(app);
        Intent started = shadowOf(app).getNextStartedService();
        // Hands the intent IoUtils queued to a real service instance, so the test starts exactly
        // what the app asked to start.
        return s = Robolectric.buildService(ArtinFloatingService.class, started).create().startCommand(0, 1).get();
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(s.windowManager)).getViews();
    }

    void touch(View view, int action, float x, float y) {
        // Actions 0, 1 and 2 are down, up and move, and the coordinates double as raw screen
        // coordinates, which drag placement follows.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    void tap() {
        // Press and release at one point with no idling in between, so no long-press delay passes
        // and the gesture counts as a tap.
        touch(s.orbIcon, 0, 280, 200);
        touch(s.orbIcon, 1, 280, 200);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        s.dockLayout.findViewById(id).performClick();
    }

    String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startShowsNotificationAndOrbAtSavedPlace() {
        prefs.edit().putBoolean("orb_edge_right", false).putFloat("orb_y_ratio", 0.5f).commit();
        start();
        assertEquals("آیکون شناور فعال است", notificationText());
        assertEquals("artin_floating", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertEquals(List.of(s.dockLayout), windows());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) s.dockLayout.getLayoutParams();
        // 2038 is TYPE_APPLICATION_OVERLAY, and an x of -2 leaves the orb 2 px past the left edge,
        // mirroring the right-edge overhang.
        assertEquals(2038, params.type);
        assertEquals(-2, params.x);
        assertEquals(235, params.y); // half of the 470 px screen
    }

    @Test
    public void orbDragsSnapsAndTapTogglesDock() {
        start();
        WindowManager.LayoutParams p = s.dockParams;
        assertEquals(248, p.x); // right edge by default: 320 - 74 + 2
        touch(s.orbIcon, 0, 280, 200);
        // Pressing shrinks the orb's pulse to 0.93 before any move or release.
        assertEquals(0.93f, s.dockLayout.getOrbPulseScale(), 0f);
        touch(s.orbIcon, 2, -900, 900);
        assertEquals(-4, p.x); // held within the screen: 4 dp overhang, 104 dp above the bottom
        assertEquals(366, p.y);
        touch(s.orbIcon, 1, -900, 900);
        // Releasing starts a snap to the nearer edge. After 300 ms the snap is done, and the left
        // side and the height ratio 366 / 470 (about 0.779) have been saved.
        idle(300);
        assertEquals(-2, p.x);
        assertFalse(prefs.getBoolean("orb_edge_right", true));
        assertEquals(366f / 470, prefs.getFloat("orb_y_ratio", 0), 1e-4);

        tap();
        assertTrue(s.dockVisible);
        assertEquals(View.VISIBLE, s.actionRow.getVisibility());
        // Opening the dock lifts the orb from the 366 it was dropped at to y 194, which is 470 -
        // 276.
        assertEquals(470 - 276, p.y);
        tap();
        // The second tap closes the dock with an animation, so the flag and the row's GONE state
        // only show after 500 ms.
        idle(500);
        assertFalse(s.dockVisible);
        assertEquals(View.GONE, s.actionRow.getVisibility());
        tap();
        // A touch outside the window closes an open dock at once, with no idling.
        touch(s.dockLayout, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertFalse(s.dockVisible);
    }

    @Test
    public void longPressOpensCompactControls() {
        start();
        touch(s.orbIcon, 0, 280, 200);
        // Holding the press for 520 ms without moving or releasing counts as a long press.
        idle(520);
        View overlay = s.overlayView;
        assertTrue(windows().contains(overlay));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(8388661, params.gravity); // left of the right-hand orb, measured from the right
        // With the orb at x 248, the controls sit 74 px from the right edge, which is 320 - 248 +
        // 2.
        assertEquals(320 - 248 + 2, params.x);
        touch(s.orbIcon, 1, 280, 200);
        // Releasing after a long press does not also toggle the dock.
        assertFalse(s.dockVisible);
        overlay.findViewById(R.id.compactClose).performClick();
        assertFalse(windows().contains(overlay));

        touch(s.orbIcon, 0, 280, 200);
        idle(520);
        touch(s.orbIcon, 1, 280, 200);
        overlay = s.overlayView;
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertFalse(windows().contains(overlay));

        touch(s.orbIcon, 0, 280, 200);
        // Moving 80 px while held turns the press into a drag, so no compact controls appear even
        // after 600 ms.
        touch(s.orbIcon, 2, 200, 200);
        idle(600);
        assertNull(s.overlayView);
        touch(s.orbIcon, 1, 200, 200);
        // Lets the drag's snap settle before the next long press.
        idle(300);

        touch(s.orbIcon, 0, 280, 200);
        idle(520);
        s.overlayView.findViewById(R.id.compactRecord).performClick();
        // This button turns the floating icon off: the preference is set to false, every window is
        // removed and the service stops itself.
        assertFalse(prefs.getBoolean("floating_enabled", true));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void dockButtons() {
        start();
        click(R.id.dockOpenApp);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(R.id.dockMute);
        // Mute shows in three places: the engine flag, a bubble and the button's label.
        assertTrue(s.voiceEngine.muted.get());
        assertEquals("میکروفن روی حالت میوت", s.bubble.getText().toString());
        assertEquals("میکروفن قطع", s.muteButton.getText().toString());

        String signIn = "ابتدا در اپ وارد حساب شوید (لمس کنید)";
        click(R.id.dockShare);
        assertEquals(signIn, s.bubble.getText().toString());
        // Clears the first bubble so the voice check reads a fresh one.
        s.removeBubble();
        click(R.id.dockVoice);
        assertEquals(signIn, s.bubble.getText().toString());

        // With a token stored, share and voice go ahead instead of showing the signIn bubble.
        prefs.edit().putString("auth_token", "token").commit();
        stubserver.StubServer.reset(); // the live voice started below connects and stays up
        click(R.id.dockShare);
        assertEquals("screen_share", shadowOf(app).getNextStartedActivity().getStringExtra("mode"));
        // A share started from the dock while no voice is running is marked as a share without
        // voice.
        assertTrue(s.screenShareWithoutVoice);
        // Forcing the active flag makes the next click take the stop branch, which clears the flag
        // and restores the share label.
        s.screenShareActive = true;
        click(R.id.dockShare);
        assertFalse(s.screenShareActive);
        assertEquals("اشتراک صفحه", s.shareButton.getText().toString());

        // RECORD_AUDIO is not granted yet, so the service passes the request to
        // FloatingPermissionActivity instead of starting voice.
        click(R.id.dockVoice);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingPermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("mic_for_voice", asked.getStringExtra("mode"));

        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.dockVoice);
        assertEquals("ویس چت فعال است", notificationText());
        // Live voice moves the foreground service to type 128 and shows the glow on the orb.
        assertEquals(128, s.getForegroundServiceType()); // microphone
        assertTrue(s.dockLayout.liveActive);
        assertEquals(View.VISIBLE, s.liveGlow.getVisibility());
        shadowOf(Looper.getMainLooper()).runOneTask(); // the state the session set first
        assertEquals(LiveState.CONNECTING, s.voiceState);
        assertEquals("در حال اتصال...", s.bubble.getText().toString());

        // A second voice click ends the session, which restores the idle notification and clears
        // the foreground type to 0.
        click(R.id.dockVoice);
        assertEquals("آیکون شناور فعال است", notificationText());
        assertEquals(0, s.getForegroundServiceType());
    }

    @Test
    public void bubbleFollowsOrbHidesAfterItsTimeAndOpensApp() {
        start();
        // A duration of 0 keeps the bubble up until something removes it, as the 10 s idle below
        // shows.
        s.showBubble("a", false, 0);
        WindowManager.LayoutParams params = s.bubbleParams;
        assertTrue(windows().contains(s.bubble));
        // 8388661 is TOP | END, so while the orb is on the right the bubble is placed from the
        // right edge.
        assertEquals(8388661, params.gravity);
        // A bubble that is not clickable lets touches pass through it.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        touch(s.orbIcon, 0, 280, 200);
        touch(s.orbIcon, 2, 0, 300);
        // Dragging the orb to the left switches the bubble to TOP | START (8388659) and places it
        // 78 px right of and 16 px below the orb, updated during the move.
        assertEquals(8388659, params.gravity);
        assertEquals(s.dockParams.x + 78, params.x);
        assertEquals(s.dockParams.y + 16, params.y);
        touch(s.orbIcon, 1, 0, 300);
        idle(10_000);
        assertTrue(windows().contains(s.bubble));

        s.showBubble("b", false, 1000);
        s.showBubble("c", false, 2000);
        // Each new bubble replaces the last one and restarts the timeout: c stays until 2000 ms,
        // and the 1000 ms timer from b does not remove it early.
        idle(1999);
        assertEquals("c", s.bubble.getText().toString());
        idle(2);
        assertNull(s.bubble);
        assertEquals(List.of(s.dockLayout), windows());

        s.showBubble("d", true, 0);
        // A clickable bubble opens MainActivity and removes itself.
        s.bubble.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(s.bubble);
    }
}
