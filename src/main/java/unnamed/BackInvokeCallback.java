/*
 * Answers the system back gesture. With no WebView the task moves to the background. Otherwise the
 * page hook window.__grgpgBack runs, the script yields 'background' when that hook is undefined,
 * and EvalCallback mode 0 acts on the result.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import it.evmedex.turnigrgpg.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity a = activity;
        // il back lo gestisce la pagina; senza WebView l'app va in background
        if (a.webView == null) a.moveTaskToBack(true);
        else a.webView.evaluateJavascript(
            "window.__grgpgBack?window.__grgpgBack():'background'",
            new EvalCallback(a, 0));
    }
}
