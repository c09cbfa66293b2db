// SKELETON
package app.common;
public abstract class FontCallback { public abstract void applyFont(android.graphics.Typeface typeface); }
