// SKELETON
package androidx.fragment.app;
public final class m_2 extends A.b_2 {
    public m_2(int kind) { }
}
