/*
 * Dialog button listener whose kind picks the action: kind 0 finishes the target as a CieActivity,
 * and any other kind cancels it as a JsPromptResult, so the target's type must fit the kind.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import it.evmedex.turnigrgpg.CieActivity;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogCancelListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (this.kind) {
            case 0:
                ((CieActivity) this.target).finish();
                return;
            default:
                ((JsPromptResult) this.target).cancel();
                return;
        }
    }
}
