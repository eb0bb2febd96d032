/*
 * Settles the JsResult a page's JavaScript alert or confirm is waiting on, so the page's call
 * returns once a dialog button is pressed.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Answers the page's alert or confirm: kind 1 cancels, any other kind confirms.
 */
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The kind is fixed at construction, so each button gets its own listener; cancel() makes
        // a page's confirm() return false, and confirm() makes it return true.
        switch (kind) {
            case 1:
                result.cancel();
                break;
            default:
                result.confirm();
                break;
        }
    }
}
