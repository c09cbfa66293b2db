// SKELETON
package compat;
public final class TextTransform implements android.view.View.OnApplyWindowInsetsListener {
    public TextTransform(int kind) { }
    public android.view.WindowInsets onApplyWindowInsets(android.view.View v, android.view.WindowInsets insets) { throw new UnsupportedOperationException("SKELETON"); }
}
