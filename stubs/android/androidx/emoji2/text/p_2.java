// SKELETON
package androidx.emoji2.text;
public final class p_2 {
    public final Object d = new Object();
    public java.util.concurrent.ThreadPoolExecutor f;
    public void k(k_2 callback) { throw new UnsupportedOperationException("SKELETON"); }
}
