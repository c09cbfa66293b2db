// SKELETON
package androidx.emoji2.text;
public final class q_2 { public p_2 a; }
