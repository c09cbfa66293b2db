// The end of an update download, posted by ApkDownloadTask to the UI thread: a verified APK goes to
// AppState.install, a refusal shows its message in the dialog and gives the update button back for
// another try, and after "later" (state.cancelled) nothing more is shown.
package R

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import update.AppState

class ApkInstallCallback(val state: AppState, val result: Result<File>, val statusView: TextView, val button: Button, val dialog: AlertDialog, val bar: ProgressBar, val kind: Int) : Runnable {
    override fun run() {
        if (state.cancelled.get()) return
        result.fold({ file ->
            statusView.text = "در حال نصب بروزرسانی..."
            state.install(file)
        }, { error ->
            bar.visibility = View.GONE
            statusView.text = error.message ?: error.toString()
            button.text = "بروزرسانی با یک کلیک"
            button.isEnabled = true
        })
    }
}
