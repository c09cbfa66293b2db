// SKELETON
package N;
public interface b_2 {
    java.util.List a();
    Object b(android.content.Context context);
}
