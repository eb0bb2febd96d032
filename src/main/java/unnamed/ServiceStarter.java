package unnamed;

import android.widget.Toast;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.MainActivity;

/**
 * Runnable with two behaviours picked by the constructor. Kind 0 quick-starts the bodycam with the
 * fixed text "riquadro". Kind 1 shows the text as a long toast on the service's application
 * context, then pushes the bodycam state.
 */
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
                BodycamService bodycamService = this.service;
                String str = this.text;
                boolean z = BodycamService.recording;
                bodycamService.triggerQuickStart(str);
                return;
            default:
                BodycamService bodycamService2 = this.service;
                String str2 = this.text;
                boolean z2 = BodycamService.recording;
                Toast.makeText(bodycamService2.getApplicationContext(), str2, 1).show();
                MainActivity.sendBodycamState();
                return;
        }
    }

    public ServiceStarter(BodycamService bodycamService, String str) {
        this.kind = 1;
        this.service = bodycamService;
        this.text = str;
    }
}
