package unnamed;

import android.speech.tts.UtteranceProgressListener;

/**
 * Tracks whether the engine speaks and releases the duck of each finished utterance.
 */
public final class SpeechProgressListener extends UtteranceProgressListener {
    public final SpeechManager manager;

    public SpeechProgressListener(SpeechManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStart(String utteranceId) {
        manager.speaking = true;
    }

    @Override
    public final void onDone(String utteranceId) {
        finished(utteranceId);
    }

    @Override
    public final void onError(String utteranceId) {
        finished(utteranceId);
    }

    private void finished(String utteranceId) {
        manager.speaking = false;
        // Speech ids are "g" plus the generation; the focus tickle's "w" ids release on a timer.
        if (utteranceId != null && utteranceId.startsWith("g")) {
            int generation = Integer.parseInt(utteranceId.substring(1));
            SpeechManager.mainHandler.post(new DelayedTask(manager, generation, 2));
        }
    }
}
