/*
 * Stand-in for AndroidX emoji2's font-request config: holds the loader for the provider found.
 */
package androidx.emoji2.text;

public final class q_2 {
    public final p_2 a;

    public q_2(p_2 loader) {
        this.a = loader;
    }
}
