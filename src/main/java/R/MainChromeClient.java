// SKELETON
package R;
public final class MainChromeClient extends android.webkit.WebChromeClient {
    public MainChromeClient(com.galratro.app.MainActivity activity) { }
}
