/*
 * Checks AppInitializer and the emoji font loader. Bundle keys whose value is "androidx.startup"
 * name initializers, which are created dependencies first and only once. Cycles and unknown
 * classes come back as the cause of a StartupException. The emoji loader, run as BackgroundTask2
 * on a one-thread executor, must report exactly one outcome whether or not a font provider
 * answers. First and Second append to the shared static list, so the ordering test clears it
 * first.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.emoji2.text.MetadataRepoLoaderCallback;

import R.BackgroundTask2;
import compat.DockHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Static because AppInitializer creates the initializers itself by class, so the test cannot
     * hand them a list.
     */
    static final List<String> created = new ArrayList<>();

    public static class First implements Initializer {
        public List dependencies() { return Collections.emptyList(); }
        public Object create(Context c) { created.add("first"); return "first"; }
    }

    public static class Second implements Initializer {
        public List dependencies() { return Collections.singletonList(First.class); }
        public Object create(Context c) { created.add("second"); return "second"; }
    }

    /**
     * Depends on itself, which gives the smallest possible cycle.
     */
    public static class Loop implements Initializer {
        public List dependencies() { return Collections.singletonList(Loop.class); }
        public Object create(Context c) { return null; }
    }

    static Bundle names(String... classes) {
        Bundle bundle = new Bundle();
        for (String name : classes) {
            bundle.putString(name, "androidx.startup");
        }
        // Appending "x" makes a class name that does not exist. The ordering test only passes if
        // entries whose value is not "androidx.startup" are never loaded.
        bundle.putString(Loop.class.getName() + "x", "other value");
        return bundle;
    }

    /**
     * Returns the cause of the StartupException and fails the test when discovery succeeds.
     */
    static Throwable failure(Bundle bundle) {
        try {
            new AppInitializer(RuntimeEnvironment.getApplication()).discoverAndInitialize(bundle);
        } catch (StartupException e) {
            return e.getCause();
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void providerRunsTheManifestInitializerAtStart() {
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        // Creating the provider runs the initializer declared in the manifest. The initialized map
        // then holds TRUE for EmojiCompatInitializer.
        assertEquals(Boolean.TRUE, AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initialized.get(EmojiCompatInitializer.class));
    }

    @Test
    public void initializersRunOnceDependenciesFirstAndFailuresAreWrapped() {
        created.clear();
        AppInitializer startup = new AppInitializer(RuntimeEnvironment.getApplication());
        // Second is listed before First, yet First is created first because Second depends on it.
        startup.discoverAndInitialize(names(Second.class.getName(), First.class.getName()));
        assertEquals(List.of("first", "second"), created);
        // A class that is already initialized returns its stored result without running create
        // again, so the list stays unchanged.
        assertEquals("second", startup.doInitialize(Second.class, new java.util.HashSet()));
        assertEquals(List.of("first", "second"), created);

        Throwable cycle = failure(names(Loop.class.getName()));
        assertTrue(cycle.getMessage(), cycle.getMessage().contains("Cycle detected"));
        assertTrue(failure(names("no.such.Initializer")) instanceof ClassNotFoundException);
    }

    /**
     * Records the first selection argument of the query and returns an empty cursor with the
     * requested columns, so the loader finds no font files.
     */
    public static class FontProvider extends android.content.ContentProvider {
        static String asked;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] args, String o) {
            asked = args[0];
            return new android.database.MatrixCursor(p);
        }
    }

    @Test
    public void emojiLoaderFetchesFromAnInstalledProvider() throws Exception {
        android.content.pm.PackageInfo fonts = new android.content.pm.PackageInfo();
        fonts.packageName = "com.example.fonts";
        fonts.applicationInfo = new android.content.pm.ApplicationInfo();
        fonts.applicationInfo.packageName = fonts.packageName;
        // The provider's package is flagged as a system app and given a signature. It is found
        // through an intent filter for the LOAD_EMOJI_FONT action under its own authority.
        fonts.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        fonts.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0102")};
        Context app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(fonts);
        android.content.ComponentName component = new android.content.ComponentName(fonts.packageName, FontProvider.class.getName());
        android.content.pm.ProviderInfo provider = pm.addProviderIfNotPresent(component);
        provider.authority = "com.example.fonts.emoji";
        provider.applicationInfo = fonts.applicationInfo;
        pm.addOrUpdateProvider(provider);
        pm.addIntentFilterForProvider(component, new android.content.IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"));
        Robolectric.setupContentProvider(FontProvider.class, provider.authority);
        outcomeOfLoading();
        assertEquals("emojicompat-emoji-font", FontProvider.asked);
    }

    static List<Throwable> outcomeOfLoading() throws Exception {
        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        MetadataRepoLoaderCallback callback = new MetadataRepoLoaderCallback() {
            // A success is also recorded as one entry, so the size check counts outcomes of either
            // kind.
            @Override public void onLoaded(Typeface typeface) { errors.add(new Throwable("loaded")); }
            @Override public void onError(Throwable throwable) { errors.add(throwable); }
        };
        // Zero core threads, at most one thread, 15 s keep-alive. awaitTermination succeeds only
        // if the loader shuts the executor down itself.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        new BackgroundTask2(new DockHolder(1, RuntimeEnvironment.getApplication()), callback, executor, 6).run();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1, errors.size());
        return errors;
    }

    @Test
    public void emojiLoaderWithoutProviderReportsTheFailureAndStopsItsExecutor() throws Exception {
        // With no provider installed, the single outcome is an error naming the missing font
        // provider.
        assertTrue(outcomeOfLoading().get(0).getMessage().contains("font provider not available"));
    }
}
