/*
 * Runs the beep-then-speak sequence for a SpeechManager. Both modes lower other audio, beep at the
 * given volume and speak the text 550 ms later on the main handler. The default mode also posts
 * SpeechActionTask mode 4 at 500 ms, so it runs about 50 ms before the speech.
 */
package unnamed;

public final class SpeakTask implements Runnable {
    public final int mode;
    public final SpeechManager speech;
    public final float volume;
    public final String text;
    public SpeakTask(SpeechManager speech, float volume, String text, int mode) {
        this.mode = mode;
        this.speech = speech;
        this.volume = volume;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final SpeechManager s = speech;
        s.duckVolume();
        SpeechManager.playBeep(volume);
        SpeechManager.mainHandler.postDelayed(new DelayedSpeakTask(s, text, 2), 550);
        return;
            }

            default: {
                final SpeechManager s = speech;
        s.duckVolume();
        SpeechManager.playBeep(volume);
        SpeechManager.mainHandler.postDelayed(new SpeechActionTask(s, 4), 500);
        SpeechManager.mainHandler.postDelayed(new DelayedSpeakTask(s, text, 0), 550);
            }
        }
    }
}
