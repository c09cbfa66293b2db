/*
 * The four ways ProcessTextActivity can ask about a selection, one chip each.
 */
package R;

public enum AiMode {
    SMART,
    TRANSLATE_FA,
    EXPLAIN,
    SUMMARIZE
}
