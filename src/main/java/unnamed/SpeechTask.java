/*
 * Runnable whose kind picks the action on target, with payload and flag as arguments. Kind 0 arms
 * a quick start on the bridge's activity. Kind 1 speaks text through a SpeechManager, with ducking
 * and a retry queue. Kind 2 passes text to a SpeechHolder's manager. Kind 3 and above show the
 * update dialog. The first constructor always sets kind 0, the second sets kind 3 with a JSON
 * payload and flag true, and the third accepts any kind.
 */
package unnamed;

import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import it.evmedex.turnigrgpg.MainActivity;

import org.json.JSONObject;

/**
 * Runnable whose {@code kind} selects the action performed on {@code target}.
 */
public final class SpeechTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * A String for kinds 0 to 2 and a JSONObject for kind 3 and above.
     */
    public final Object payload;

    /**
     * For kind 1, true appends to the speech queue and false flushes it. For kind 2, true calls
     * speakNow.
     */
    public final boolean flag;

    public SpeechTask(JsBridge bridge, String text, boolean queue) {
        this.kind = 0;
        this.target = bridge;
        this.payload = text;
        this.flag = queue;
    }

    public SpeechTask(MainActivity activity, JSONObject json) {
        this.kind = 3;
        this.target = activity;
        this.payload = json;
        this.flag = true;
    }

    public SpeechTask(Object target, boolean flag, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                ((JsBridge) target).activity.armQuickStart((String) payload, flag);
            }
            case 1 -> actionSpeak();

            case 2 -> {
                SpeechManager manager = ((SpeechHolder) target).manager;
                String text = (String) payload;
                if (flag) {
                    manager.speakNow(text);
                } else {
                    manager.speak(text);
                }
            }

            default -> showDialog((MainActivity) target);
        }
    }

    private void actionSpeak() {
        SpeechManager speechManager = (SpeechManager) target;
        int queueMode = flag ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;

        String nodes = (String) payload;

        // When the manager reports busy, the text is dropped and not added to the pending queue.
        if (SpeechManager.isBusy(speechManager.context)) {
            return;
        }

        // Flush mode: drop what is queued or being spoken
        if (queueMode == TextToSpeech.QUEUE_FLUSH) {
            // Raising the generation, zeroing duckDepth and cancelling the pending restore keep
            // the volume logic of the interrupted speech from acting on the new utterance.
            speechManager.utteranceGeneration++;
            speechManager.duckDepth = 0;
            SpeechManager.mainHandler.removeCallbacks(speechManager.restoreVolumeTask);
            try {
                TextToSpeech tts = speechManager.tts;
                if (tts != null)
                    tts.stop();
            } catch (Exception e) {
            }
        }

        speechManager.duckVolume();
        // Read after any increment. For generation 5 the utterance id is "g5".
        int generation = speechManager.utteranceGeneration;
        Bundle params = new Bundle();
        // The alarm stream, played at full utterance volume.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0F);
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
        // On failure keep the text for a retry after reinitialising the engine
        if (speechManager.tts.speak(nodes, queueMode, params, "g" + generation) != TextToSpeech.SUCCESS) {
            speechManager.releaseDuck(generation);
            synchronized (speechManager) {
                speechManager.pendingQueue.add(new String[]{nodes, "1"});
            }
            speechManager.initTts();
        }
    }

    private void showDialog(MainActivity activity) {
        // The dialog is shown only while the activity is not finishing.
        if (!activity.isFinishing()) {
            UpdateChecker.showUpdateDialog(activity, (JSONObject) payload, flag);
        }
    }

}
