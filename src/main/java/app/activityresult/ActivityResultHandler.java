/*
 * Receives the parsed result of one launch (ActivityResult, permission map or Boolean).
 */
package app.activityresult;

public interface ActivityResultHandler {
    void onActivityResult(Object result);
}
