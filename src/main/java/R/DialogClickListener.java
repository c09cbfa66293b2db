/*
 * Click handler whose behaviour is chosen by an integer action code, with owner and dialog held as
 * untyped objects that each branch casts for itself. Action 0 marks an AppState as cancelled and
 * closes its dialog. Action 1 closes a dialog and opens the system overlay-permission screen for
 * this package. Every other code hands an AiMode to ProcessTextActivity.startProcessing.
 */
package R;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galratro.app.MainActivity;
import com.galratro.app.ProcessTextActivity;

import update.AppState;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final Object dialog;
    public final Object owner;

    public DialogClickListener(Object owner, int action, Object dialog) {
        this.action = action;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Owner must be an AppState whose cancelled field holds an AtomicBoolean, and
                // dialog an AlertDialog; a mismatched pair throws ClassCastException here. The
                // flag is set before the dialog closes.
                ((AppState) this.owner).cancelled.set(true);
                ((AlertDialog) this.dialog).dismiss();
                return;
            case 1:
                AlertDialog dialog = (AlertDialog) this.dialog;
                dialog.dismiss();
                MainActivity mainActivity = (MainActivity) this.owner;
                // The package: URI limits the settings screen to this app, and the launch goes
                // through the activity's documentLauncher so the result returns there.
                mainActivity.documentLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                return;
            default:
                ((ProcessTextActivity) this.owner).startProcessing((AiMode) this.dialog);
                return;
        }
    }

    /**
     * Convenience constructor that always yields action 1, so the owner must be the MainActivity.
     */
    public DialogClickListener(AlertDialog alertDialog, MainActivity mainActivity) {
        this.action = 1;
        this.dialog = alertDialog;
        this.owner = mainActivity;
    }
}
