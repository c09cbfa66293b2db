/*
 * The answer card's buttons, by kind: 0 a tap outside the card and 1 the close button finish the
 * activity; 2 copies the answer; 3 hands the selected text to MainActivity as a share and finishes.
 */
package R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.galratro.app.MainActivity;
import com.galratro.app.ProcessTextActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final ProcessTextActivity activity;
    public final int kind;

    public ActionClickListener(ProcessTextActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 2:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("answer", activity.answer));
                Toast.makeText(activity, "پاسخ کپی شد", Toast.LENGTH_SHORT).show();
                return;
            case 3:
                // MainActivity's handleIntent delivers a text/plain share to the page.
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, activity.selectedText));
                activity.finish();
                return;
            default:
                activity.finish();
        }
    }
}
