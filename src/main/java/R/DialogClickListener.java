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

import java.util.concurrent.atomic.AtomicBoolean;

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
                Object openDialog = this.dialog;
                Object state = this.owner;
                ((AtomicBoolean) ((AppState) state).cancelled).set(true);
                ((AlertDialog) openDialog).dismiss();
                return;
            case 1:
                Object dialogObject = this.dialog;
                Object ownerObject = this.owner;
                AlertDialog dialog = (AlertDialog) dialogObject;
                int ignored = MainActivity.defaultFlag;
                dialog.dismiss();
                MainActivity mainActivity = (MainActivity) ownerObject;
                // The package: URI limits the settings screen to this app, and the launch goes
                // through the activity's documentLauncher so the result returns there.
                mainActivity.documentLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                return;
            default:
                int p = ProcessTextActivity.defaultFlag;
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
