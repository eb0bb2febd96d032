/*
 * Self-reposting Runnable on the guard service's handler: code 0 refreshes every widget each 60
 * seconds, and any other code beeps every 500 ms while the service stays active.
 */
package unnamed;

import it.evmedex.turnigrgpg.GuardService;
import it.evmedex.turnigrgpg.WidgetProvider;

public final class WidgetTask implements Runnable {
    public final GuardService service;
    public final int action;
    public WidgetTask(GuardService service, int action) { this.action = action; this.service = service; }
    @Override
    public final void run() {
        switch (action) {
            case 0:
                WidgetProvider.updateAll(service);
                service.handler.postDelayed(this, 60000);
                return;
            default:
                // Once the service is inactive it stops the beep and does not repost, which ends
                // the loop.
                if (!service.isActive()) { service.stopBeep(); return; }
                // Tono ripetuto ogni 500 ms finché isActive() resta vero.
                float vol = ScheduleHelper.getVolume(service);
                if (vol > 0 && !SpeechManager.isBusy(service)) {
                    // The tone uses 35% of the configured volume; zero volume or busy speech skips
                    // the tone, but the loop still reposts.
                    SpeechManager.playTone(800, 50, vol * 0.35f, false);
                }
                service.handler.postDelayed(this, 500);
        }
    }
}
