// SKELETON
package N;
public final class c extends RuntimeException {
    public c(Throwable cause) { super(cause); }
}
