// SKELETON
package R
import android.app.AlertDialog
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import update.AppState
class ApkInstallCallback(val state: AppState, val result: Result<File>, val statusView: TextView, val button: Button, val dialog: AlertDialog, val bar: ProgressBar, val kind: Int) : Runnable {
    override fun run() { TODO() }
}
