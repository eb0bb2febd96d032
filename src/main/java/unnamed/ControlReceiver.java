/*
 * Sends each broadcast to one of two targets, chosen by the type given at construction: types 0
 * and 1 treat the target as a MediaKeyController, and any other type treats it as MainActivity.
 * Type 0 fires the controller's trigger when the action equals its custom key action. Type 1
 * refreshes the session's active state. The default passes the action to the activity's key
 * learning, but only while the activity is learning.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import it.evmedex.turnigrgpg.MainActivity;

public final class ControlReceiver extends BroadcastReceiver {
    public final int type;
    /**
     * onReceive casts target according to type, so a type paired with the wrong kind of object
     * fails with ClassCastException.
     */
    public final Object target;

    public ControlReceiver(Object target, int type) {
        super();
        this.type = type;
        this.target = target;
    }

    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0:
                String action = intent.getAction();
                if (action != null) {
                    MediaKeyController controller = (MediaKeyController) target;
                    String pending = controller.customKeyAction;
                    if (pending != null && action.equals(pending)) {
                        KeyEvent ev = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                        // A missing key event counts as a press; otherwise only action 0, a
                        // key-down, fires, so the matching key-up does not trigger a second time.
                        if (ev == null || ev.getAction() == 0) {
                            controller.postTrigger();
                        }
                    }
                }
                break;

            case 1:
                ((MediaKeyController) target).updateSessionActive();
                break;

            default:
                String act = intent.getAction();
                if (act != null && ((MainActivity) target).learning) {
                    KeyEvent ke = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                    // The same key-down filter as type 0; -1 goes with the action string because
                    // only the action identifies this key.
                    if (ke == null || ke.getAction() == 0) {
                        ((MainActivity) target).handleLearnKey(-1, act);
                    }
                }
        }
    }
}
