// SKELETON
package app.voice;
public final class DelayedTask implements Runnable {
    public DelayedTask(android.content.Context context, int kind) { }
    public void run() { throw new UnsupportedOperationException("SKELETON"); }
}
