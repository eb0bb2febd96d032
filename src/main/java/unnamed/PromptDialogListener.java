/*
 * Routes a dialog click by kind, with target and payload stored untyped: kind 0 expects a
 * JsPromptResult and an EditText, every other kind a MainActivity and a String, and a mismatched
 * pair fails with ClassCastException when clicked.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import it.evmedex.turnigrgpg.MainActivity;

/** Listener dei dialoghi: conferma del prompt JS oppure avvio del download sull'activity. */
public final class PromptDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public PromptDialogListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // The text is read at click time, so it is whatever the user typed into the
                // dialog's field.
                String text = ((EditText) payload).getText().toString();
                ((JsPromptResult) target).confirm(text);
                break;
            default:
                UpdateChecker.startDownload((MainActivity) target, (String) payload);
                break;
        }
    }
}
