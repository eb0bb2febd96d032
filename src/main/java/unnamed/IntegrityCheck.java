package unnamed;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * Posted once the page has loaded: reads the page's text back through EvalCallback mode 1, which
 * checks it for the author's marker.
 */
public final class IntegrityCheck implements Runnable {
    public final MainActivity activity;

    public IntegrityCheck(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.webView != null) {
            activity.webView.evaluateJavascript("document.body?document.body.innerText:''",
                    new EvalCallback(this, 1));
        }
    }
}
