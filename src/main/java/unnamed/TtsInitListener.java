/*
 * Finishes TextToSpeech setup for a SpeechManager once the engine reports its status. A failure
 * schedules a limited retry. Success sets the language, voice, rate, pitch and alarm audio, then
 * speaks the text that callers queued before the engine was ready.
 */
package unnamed;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechManager speech;

    public TtsInitListener(SpeechManager speech) {
        this.speech = speech;
    }
    @Override
    public final void onInit(int status) {
        final SpeechManager s = speech;
        if (status != TextToSpeech.SUCCESS) {
            // n is the count before this failure, so retries wait 4, 8, 12, 16 and 20 s, and the
            // sixth failure stops retrying.
            int n = s.initRetries++;
            if (n < 5)
                SpeechManager.mainHandler.postDelayed(new SpeechActionTask(s, 3), (n + 1) * 4000L);
            return;
        }
        s.initRetries = 0;
        s.tts.setLanguage(Locale.ITALY);
        // sceglie la voce italiana col punteggio migliore: offline e femminile in testa
        try {
            // Starting bs at -1 means a voice must score at least 0 to be picked. An offline voice
            // named male scores 2-10=-8 and is skipped, leaving the engine default if nothing
            // better exists.
            Voice best = null; int bs = -1;
            for (Voice v : s.tts.getVoices()) {
                if (v.getLocale() == null || !"it".equals(v.getLocale().getLanguage())) continue;
                String nm = v.getName().toLowerCase(Locale.ROOT);
                int sc = v.isNetworkConnectionRequired() ? 0 : 2;
                if (nm.contains("female") || nm.contains("femmin")) sc += 10;
                if (nm.contains("itb") || nm.contains("itc")) sc += 6;
                // The female check is needed because the word female contains male.
                if (nm.contains("male") && !nm.contains("female")) sc -= 10;
                if (nm.contains("itd") || nm.contains("ite")) sc -= 5;
                if (sc > bs) { bs = sc; best = v; }
            }
            if (best != null) s.tts.setVoice(best);
        } catch (Exception ignored) {}
        s.tts.setSpeechRate(0.95f);
        s.tts.setPitch(1.10f);
        s.tts.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());
        s.tts.setOnUtteranceProgressListener(new SpeechProgressListener(s));
        // ready is set and the queue is drained under the lock on s. Each item is a text plus a
        // flag, where "1" means true.
        synchronized (s) {
            s.ready = true;
            for (String[] item : s.pendingQueue) {
                s.speakAsync(item[0], "1".equals(item[1]));
            }
            s.pendingQueue.clear();
        }
        // pronuncia il testo rimasto in attesa durante l'inizializzazione
        String prompt = s.pendingPrompt;
        s.pendingPrompt = null;
        if (prompt != null) {
            prompt = SpeechManager.normalizeText(prompt);
            if (!prompt.isEmpty()) SpeechManager.mainHandler.post(new DelayedSpeakTask(s, prompt, 1));
        }
    }
}
