/*
 * The self-updater's state, one per MainActivity: the thread that checks and downloads, the flags
 * and the prompt dialog the update screens share, the APK waiting for the install-unknown-apps
 * grant, and the install itself through the framework's PackageInstaller.
 */
package update;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.galratro.app.MainActivity;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppState {
    public final MainActivity activity;
    private final Function1 launchIntent;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelled = new AtomicBoolean(), checkStarted = new AtomicBoolean(), promptShown = new AtomicBoolean();
    public AlertDialog promptDialog;
    public File apkFile;

    public AppState(MainActivity activity, Function1 launchIntent) {
        this.activity = activity;
        this.launchIntent = launchIntent;
    }

    /**
     * Without the grant the APK is kept and this app's "install unknown apps" screen opens (its
     * result comes back to MainActivityCallbacks kind 4); with it the APK goes into an install
     * session whose status comes back to a receiver that starts the system's confirmation.
     */
    public void install(File apk) {
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            apkFile = apk;
            launchIntent.invoke(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    ByteStreamsKt.copyTo(in, out, 65536);
                    session.fsync(out);
                }
                String action = activity.getPackageName() + ".UPDATE_INSTALL_STATUS";
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            activity.startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        } else {
                            activity.unregisterReceiver(this);
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(receiver, new IntentFilter(action));
                }
                Intent status = new Intent(action).setPackage(activity.getPackageName());
                session.commit(PendingIntent.getBroadcast(activity, id, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            Toast.makeText(activity, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
