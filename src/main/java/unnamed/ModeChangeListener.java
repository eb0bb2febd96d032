package unnamed;

import android.media.AudioManager;

/**
 * Stops speech when the audio mode changes while SpeechManager reports busy.
 */
public final class ModeChangeListener implements AudioManager.OnModeChangedListener {
    public final SpeechManager speaker;

    public ModeChangeListener(SpeechManager manager) {
        this.speaker = manager;
    }

    @Override
    public final void onModeChanged(int mode) {
        SpeechManager manager = speaker;
        // Mode changes while not busy are ignored. The listener only stops speech and never
        // restarts it.
        if (SpeechManager.isBusy(manager.context)) {
            manager.stopSpeaking();
        }
    }
}
