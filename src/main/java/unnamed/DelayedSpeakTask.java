package unnamed;

/**
 * Speaks a text later on the main thread; {@code kind} selects how.
 */
public final class DelayedSpeakTask implements Runnable {
    public final int kind;
    public final SpeechManager speech;
    public final String text;

    public DelayedSpeakTask(SpeechManager speech, String text, int kind) {
        this.kind = kind;
        this.speech = speech;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds: 0 after what is spoken, 1 alarm prompt, anything else cutting what is spoken.
            case 0 -> speech.enqueue(text, true);
            case 1 -> {
                // While the engine starts, only the latest prompt is kept; TtsInitListener speaks it.
                if (!speech.ready) {
                    speech.pendingPrompt = text;
                } else {
                    speech.speakNow(text);
                }
            }
            default -> speech.enqueue(text, false);
        }
    }
}
