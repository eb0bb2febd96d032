/*
 * Runnable for BodycamService, picked by constructor. The one-argument form triggers a quick start
 * with the fixed label "riquadro". The two-argument form shows its text as a long toast and then
 * broadcasts the bodycam state to the main activity.
 */
package unnamed;

import android.widget.Toast;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.MainActivity;

public final class ServiceStarter implements Runnable {
    public final int kind;
    public final BodycamService service;
    public final String text;

    public ServiceStarter(BodycamService service) {
        this.kind = 0;
        this.service = service;
        this.text = "riquadro";
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                service.triggerQuickStart(text);
                return;
            default:
                Toast.makeText(service.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                MainActivity.sendBodycamState();
                return;
        }
    }

    /**
     * Passing a text argument selects mode 1; the text is shown as the toast.
     */
    public ServiceStarter(BodycamService service, String text) {
        this.kind = 1;
        this.service = service;
        this.text = text;
    }
}
