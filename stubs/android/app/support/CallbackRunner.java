/*
 * Stand-in for the library runner VoiceTask kind 7 releases after a task; no path of this app
 * builds that task. It counts the tasks still holding it.
 */
package app.support;

import java.util.concurrent.atomic.AtomicInteger;

public final class CallbackRunner {
    public final AtomicInteger holders = new AtomicInteger(1);

    public void release() {
        holders.decrementAndGet();
    }
}
