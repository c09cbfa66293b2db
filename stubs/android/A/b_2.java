// SKELETON
package A;
public class b_2 {
    public Object y(android.content.Intent data, int resultCode) { throw new UnsupportedOperationException("SKELETON"); }
}
