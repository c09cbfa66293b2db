// SKELETON
package app.activityresult;
public interface ActivityResultHandler {
    void a(Object result);
}
