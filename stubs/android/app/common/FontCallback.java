/*
 * Stand-in for the library's font-loaded callback that VoiceTask kinds 8 and up hand a typeface
 * to; no path of this app builds such a task.
 */
package app.common;

import android.graphics.Typeface;

public abstract class FontCallback {
    public abstract void applyFont(Typeface typeface);
}
