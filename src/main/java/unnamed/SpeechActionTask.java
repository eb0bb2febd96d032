/*
 * Runnable acting on a SpeechManager, with run choosing the action by kind. The kinds are a
 * speaking watchdog, stopping speech, a silent focus tickle, engine initialisation, releasing the
 * duck for the current generation, and restoring the volume once ducking and speech are over. It
 * reads and changes the manager's utteranceGeneration, duckDepth, speaking flag and tts. Follow-up
 * work is posted with a delay on SpeechManager.mainHandler.
 */
package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Runnable for SpeechManager; {@code kind} selects the action.
 */
public final class SpeechActionTask implements Runnable {
    public final int kind;
    public final SpeechManager speaker;

    public SpeechActionTask(SpeechManager speaker, int kind) {
        this.kind = kind;
        this.speaker = speaker;
    }


    @Override
    public final void run() {

        switch (kind) {
            case 0 -> actionWatch();
            case 1 -> stopSpeaking();
            case 2 -> requestFocusTickle();
            case 3 -> speaker.initTts();
            // Reads the generation at run time, not when the task was created.
            case 4 -> speaker.releaseDuck(speaker.utteranceGeneration);
            default -> actionRestore();
        }
    }


    private void requestFocusTickle() {
        SpeechManager speaker = this.speaker;
        Context context = speaker.context;
        // Returns without ducking when the app volume setting is zero or less, or when the manager
        // reports busy.
        if (ScheduleHelper.getVolume(context) <= 0.0F) {
            return;
        }

        if (SpeechManager.isBusy(context)) {
            return;
        }

        // An engine that is not ready is only started here, with no silent utterance played.
        if (!speaker.ready) {
            speaker.initTts();
            return;
        }
        speaker.duckVolume();

        try {
            TextToSpeech tts = speaker.tts;
            if (tts != null) {
                // Plays 80 ms of silence in queue mode 1 (QUEUE_ADD), so nothing already queued is
                // cut off, with utterance id "w" plus the generation.
                tts.playSilentUtterance(80L, 1, "w" + speaker.utteranceGeneration);
            }
        } catch (Exception ignored) {
        }

        // The generation captured here goes to a DelayedTask of kind 2 that releases the duck 200
        // ms later, even if a flush increments the generation in the meantime.
        int generation = speaker.utteranceGeneration;
        SpeechManager.mainHandler.postDelayed(new DelayedTask(speaker, generation, 2), 200L);
    }

    private void stopSpeaking() {
        SpeechManager speaker = this.speaker;

        // Returns early when the speaking flag is not set. Otherwise the flag is cleared before
        // the engine is stopped.
        if (!speaker.speaking) {
            return;
        }

        speaker.speaking = false;
        try {
            TextToSpeech tts = speaker.tts;
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Se {@code duckDepth > 0} oppure il TTS sta parlando, riprogramma
     * {@code restoreVolumeTask} dopo 400 ms; altrimenti ripristina il volume.
     */
    private void actionRestore() {
        SpeechManager speaker = this.speaker;
        boolean needsReschedule;

        // Example: with duckDepth 1 the task reposts itself every 400 ms until the depth reaches 0
        // and the engine is no longer speaking.
        if (speaker.duckDepth > 0) {
            needsReschedule = true;
        } else {
            try {
                TextToSpeech tts = speaker.tts;
                needsReschedule = tts != null ? tts.isSpeaking() : false;
            } catch (Exception ignored) {
                needsReschedule = false;
            }
        }
        if (needsReschedule) {
            SpeechManager.mainHandler.postDelayed(speaker.restoreVolumeTask, 400L);
            return;
        }
        speaker.restoreVolume();
    }

    // Finché il TTS sta parlando ricontrolla ogni 5 s, poi ripristina il volume
    private void actionWatch() {
        SpeechManager speaker = this.speaker;
        boolean isSpeaking;
        try {
            TextToSpeech tts = speaker.tts;
            isSpeaking = tts != null && tts.isSpeaking();
        } catch (Exception ignored) {
            isSpeaking = false;
        }
        if (isSpeaking) {
            // Reposts watchdogTask every 5 s for as long as the engine is speaking. The volume is
            // restored only once it stops.
            SpeechManager.mainHandler.postDelayed(speaker.watchdogTask, 5000L);
            return;
        }
        speaker.restoreVolume();
    }


}
