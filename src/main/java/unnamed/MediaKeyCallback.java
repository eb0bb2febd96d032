/*
 * Media session callback that turns a hardware media button press into a trigger on the controller
 * it was built with.
 */
package unnamed;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

public final class MediaKeyCallback extends MediaSession.Callback {

    public final MediaKeyController controller;

    public MediaKeyCallback(final MediaKeyController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onMediaButtonEvent(final Intent intent) {
        final KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first key-down of the configured key counts: key-up and auto-repeat events are
        // dropped, so holding the button triggers once.
        if (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0
                && event.getKeyCode() == controller.triggerKeyCode) {
            controller.postTrigger();
        }
        return true; // evento consumato: non passa oltre
    }
}
