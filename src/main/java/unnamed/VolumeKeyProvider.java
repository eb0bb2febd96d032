/*
 * Turns volume presses on a remote-controlled session into the controller's trigger. The provider
 * is relative (control type 1), with a maximum of 100 and a current level of 50, and the code
 * shown never changes that level. Only the direction that matches the controller's chosen volume
 * key calls postTrigger.
 */
package unnamed;

import android.media.VolumeProvider;
import android.view.KeyEvent;

public final class VolumeKeyProvider extends VolumeProvider {
    public final MediaKeyController controller;

    public VolumeKeyProvider(MediaKeyController controller) {
        super(1, 100, 50);
        this.controller = controller;
    }

    public final void onAdjustVolume(int direction) {
        MediaKeyController keys = controller;
        // A direction of 0, or a trigger key other than the two volume keys, does nothing.
        if ((direction > 0 && keys.triggerKeyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                (direction < 0 && keys.triggerKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            keys.postTrigger();
        }
    }
}
