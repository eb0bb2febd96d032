package unnamed;

import android.content.Context;
import android.media.AudioManager;

// Ripristina il vivavoce durante la chiamata di emergenza (postato a 2,5, 6 e 12 s dall'avvio).
public final class SpeakerphoneRestoreTask implements Runnable {
    public final int kind;
    public final Context context;

    public SpeakerphoneRestoreTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        // Kind 2 turns the speakerphone on again, in case the dialer started the call on the
        // earpiece. Any failure is ignored.
        if (kind == 2) {
            try {
                context.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
            } catch (Exception ignored) {
            }
        }
    }
}
