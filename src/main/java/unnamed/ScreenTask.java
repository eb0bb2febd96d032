/*
 * Runnable that applies a keep-screen-on choice and a brightness to MainActivity's window. Both
 * values are fixed when the task is built, so each change needs a new task.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * Keeps the screen on or lets it sleep, and sets the window brightness (-1 is the system default).
 */
public final class ScreenTask implements Runnable {
    public final MainActivity activity;
    public final boolean screenOn;
    public final float brightness;

    public ScreenTask(MainActivity activity, boolean screenOn, float brightness) {
        this.activity = activity;
        this.screenOn = screenOn;
        this.brightness = brightness;
    }

    @Override
    public final void run() {
        Window window = activity.getWindow();
        // The flag is set or cleared on every run, so running the same task twice leaves the
        // window in the same state.
        if (screenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Changing the returned attributes alone does not update the window; they take effect only
        // when passed back through setAttributes.
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }
}
