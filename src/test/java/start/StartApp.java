/*
 * The start command: runs one start point of the app under Robolectric (its host here), lets the
 * main looper run, prints what the screen shows (the texts of the visible views, the WebView's
 * loaded URL, dialogs, toasts and every window added) and writes a PNG of the screen to
 * target/start-<start>.png. Kept out of the normal test run; see the README for the commands:
 *   -Dstart=main [-Daction=...] [-Ddata=...] [-Dextra.NAME=VALUE ...]   MainActivity
 *   -Dstart=process -Dtext="..."                                        ProcessTextActivity
 *   -Dstart=service                                                     ArtinFloatingService
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.galratro.app.ArtinFloatingService;
import com.galratro.app.MainActivity;
import com.galratro.app.ProcessTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * NATIVE graphics mode makes Robolectric rasterise real pixels, so window.draw renders into the
 * bitmap written out as the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system creates the manifest's start-up provider when the process starts.
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        // Defaults to main; any value other than "service" or "process" also starts MainActivity.
        String start = System.getProperty("start", "main");
        if (start.equals("service")) {
            // Overlay permission is granted first so the service can add its floating window;
            // startCommand(0, 1) passes flags 0 and start id 1.
            ShadowSettings.setCanDrawOverlays(true);
            Robolectric.buildService(ArtinFloatingService.class).create().startCommand(0, 1);
        } else {
            // Action defaults to ACTION_MAIN; every system property named extra.NAME becomes
            // string extra NAME, e.g. -Dextra.q=hi adds "q" with "hi".
            Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
            if (System.getProperty("data") != null) {
                intent.setData(Uri.parse(System.getProperty("data")));
            }
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("extra.")) {
                    // substring(6) drops the six-character "extra." prefix.
                    intent.putExtra(name.substring(6), System.getProperty(name));
                }
            }
            Class<?> activity = MainActivity.class;
            if (start.equals("process")) {
                activity = ProcessTextActivity.class;
                // For process the action is replaced by ACTION_PROCESS_TEXT whatever -Daction
                // says, data and extras still apply, and a missing -Dtext gives an empty
                // selection.
                intent.setAction(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, System.getProperty("text", ""));
            }
            // asSubclass is needed because activity is typed Class<?>; setup drives it through to
            // resumed and visible.
            Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), intent).setup();
        }
        // Runs main-looper tasks due within the next second of simulated time, so delayed startup
        // posts have run before the screen is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Areas no window covers stay dark grey in the PNG.
        canvas.drawColor(Color.DKGRAY);
        int n = 0;
        // Windows are drawn in the order the shadow window manager lists them, so later ones paint
        // over earlier ones.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("window " + (++n) + ": type " + lp.type + ", " + window.getClass().getSimpleName()
                    + " at " + lp.x + "," + lp.y);
            print(window, "  ");
            draw(canvas, window, lp, screen);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File png = new File("target/start-" + start + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree
        // prints nothing.
        if (!view.isShown()) {
            return;
        }
        // A WebView prints its last loaded URL; any TextView, Buttons included, prints only when
        // it has text.
        if (view instanceof WebView) {
            System.out.println(indent + "WebView " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        // Children keep the same indent, so each window's output is a flat list under its heading.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    static void draw(Canvas canvas, View window, WindowManager.LayoutParams lp, DisplayMetrics screen) {
        // A window never laid out (width 0) or not full-width is measured and laid out here
        // against the screen size; a laid-out full-width window keeps its layout.
        if (window.getWidth() == 0 || lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            window.measure(spec(lp.width, screen.widthPixels), spec(lp.height, screen.heightPixels));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        // Resolved as left-to-right, so START acts as LEFT and END as RIGHT.
        int gravity = Gravity.getAbsoluteGravity(lp.gravity, View.LAYOUT_DIRECTION_LTR);
        // For RIGHT, lp.x counts in from the right edge, for CENTER_HORIZONTAL it shifts from
        // centre, otherwise from the left; e.g. a 200-wide window on a 1080 screen, RIGHT, x 16,
        // lands at 1080-200-16 = 864.
        int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? screen.widthPixels - window.getWidth() - lp.x
                : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? (screen.widthPixels - window.getWidth()) / 2 + lp.x : lp.x;
        // Same rule vertically: BOTTOM with y 40, a 300-high window and a 1920 screen gives
        // 1920-300-40 = 1580.
        int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? screen.heightPixels - window.getHeight() - lp.y
                : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (screen.heightPixels - window.getHeight()) / 2 + lp.y : lp.y;
        // save and restore stop one window's translation from carrying over to the next.
        canvas.save();
        canvas.translate(x, y);
        window.draw(canvas);
        canvas.restore();
    }

    static int spec(int size, int max) {
        // MATCH_PARENT becomes exactly the screen size, a size of 0 or more is used exactly, and
        // any other negative, such as WRAP_CONTENT, may take up to the screen size.
        return size == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY)
                : size >= 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
    }
}
