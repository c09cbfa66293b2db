// SKELETON
package androidx.emoji2.text;
public final class k_2 {
    public k_2(util.IoUtils callback, java.util.concurrent.ThreadPoolExecutor executor) { }
}
