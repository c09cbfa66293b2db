// SKELETON
package app.support;
public final class CallbackRunner { public void release() { throw new UnsupportedOperationException("SKELETON"); } }
