package unnamed;

import android.webkit.WebView;
import android.widget.Toast;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * Runnable capturing MainActivity and a string:
 * kind 0 shows the string as a toast, otherwise it is evaluated as JavaScript in the WebView.
 */
public final class MainActivityTextTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public MainActivityTextTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 shows a long toast. Every other kind treats text as JavaScript.
            case 0: {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                WebView webView = webView();
                // The WebView is null before setup or after teardown, and the script is then
                // dropped. No result callback is registered.
                if (webView != null) {
                    webView.evaluateJavascript(text, null);
                }
                break;
            }
        }
    }

    /**
     * Returns the activity's WebView, or null.
     */
    private WebView webView() {
        return activity.webView;
    }
}
