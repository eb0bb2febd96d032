package unnamed;

/**
 * Holds the SpeechManager for SpeechTask kind 2.
 */
public final class SpeechHolder {
    public final SpeechManager manager;

    public SpeechHolder(SpeechManager manager) {
        this.manager = manager;
    }
}
