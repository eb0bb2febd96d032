/*
 * Backs a Quick Settings tile that starts a bodycam recording. onClick checks the "tile" setting
 * and BodycamService's static state. It then either hands the tap to an already armed service on
 * that service's main handler, or launches BodycamQuickActivity with src "riquadro". refreshTile
 * mirrors the same setting and the recording flag into the tile's subtitle and state.
 */
package it.evmedex.turnigrgpg;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import unnamed.MediaKeyController;
import unnamed.ServiceStarter;

/**
 * Il riquadro "Bodycam" del pannello rapido di Android: toccalo per avviare
 * la registrazione della bodycam.
 */
public class BodycamTileService extends TileService {

    public static final int IDLE_CODE = 0;

    @Override
    public final void onStartListening() {
        // Runs each time the tile becomes visible, so its state follows the latest settings and
        // recording flag.
        refreshTile();
    }

    @Override
    public final void onClick() {
        boolean enabled = MediaKeyController.loadSettings(this).optBoolean("tile");
        if (!enabled) {
            Toast.makeText(this, "Attiva il riquadro in Turni GRGPG \u203a Impostazioni \u203a Bodycam",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (BodycamService.recording) {
            Toast.makeText(this, "Bodycam gi\u00e0 in registrazione", Toast.LENGTH_SHORT).show();
            return;
        }
        BodycamService service = BodycamService.instance;
        // When a service instance exists and is armed, the tap is passed to it through
        // ServiceStarter and no activity is started.
        if (service != null && BodycamService.armed) {
            service.mainHandler.post(new ServiceStarter(service));
            refreshTile();
            return;
        }
        Intent intent = new Intent(this, BodycamQuickActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("src", "riquadro");
        try {
            // API 34+ uses the PendingIntent overload; earlier versions pass the Intent directly.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 45,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(intent);
            }
        } catch (Exception e) {
            // avvio dal riquadro non riuscito
            Toast.makeText(this, "Bodycam: apri l'app e premi BODYCAM", Toast.LENGTH_LONG).show();
        }
    }

    public final void refreshTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean enabled = MediaKeyController.loadSettings(this).optBoolean("tile");
        tile.setLabel("Bodycam");
        if (Build.VERSION.SDK_INT >= 29) {
            // Subtitles exist only on API 29+.
            String sub = !enabled ? "Disattivato"
                    : BodycamService.recording ? "In registrazione" : "Tocca per registrare";
            tile.setSubtitle(sub);
        }
        // Disabled gives unavailable, recording gives active, and anything else gives inactive.
        tile.setState(!enabled ? Tile.STATE_UNAVAILABLE
                : BodycamService.recording ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

}
