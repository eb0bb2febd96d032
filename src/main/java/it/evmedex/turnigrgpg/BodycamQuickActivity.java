/*
 * A short-lived activity that can open over the lock screen, hands a trigger to BodycamService and
 * closes. On its first resume it checks the camera and microphone permissions. It then does
 * nothing if the service is already recording, or starts an existing armed service through its
 * main handler, or sends a trigger intent tagged with a source. After that first resume, the
 * activity finishes on every branch.
 */
package it.evmedex.turnigrgpg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import unnamed.NotificationHelper;
import unnamed.ServiceStarter;
import unnamed.WindowFlags;

public class BodycamQuickActivity extends Activity {
    /**
     * onResume can run more than once for each instance; this flag limits the start logic to the
     * first call.
     */
    public boolean started = false;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 and later use the WindowFlags helpers, while older versions fall back to the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.enableShowWhenLockedBodycam(this);
            WindowFlags.enableTurnScreenOnBodycam(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (started) return;
        started = true;
        // Both permissions must already be granted. This activity does not request them; it only
        // shows a hint and closes.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Bodycam: apri Turni GRGPG e consenti Fotocamera e Microfono", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (BodycamService.recording) {
            finish();
            return;
        }
        BodycamService service = BodycamService.instance;
        // An existing armed instance is started on its own main handler instead of through a new
        // intent.
        if (service != null && BodycamService.armed) {
            service.mainHandler.post(new ServiceStarter(service));
            finish();
            return;
        }
        // The src extra is passed through; without one, the source tag defaults to riquadro.
        String source = getIntent() == null ? null : getIntent().getStringExtra("src");
        Intent intent = new Intent(this, BodycamService.class)
                .setAction("trigger")
                .putExtra("src", source == null ? "riquadro" : source);
        try {
            // On API 26 and later the start goes through NotificationHelper. A failure from either
            // start call is shown in a toast, and the activity still finishes.
            if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startQuickBodycamService(this, intent);
            else startService(intent);
        } catch (Exception failure) {
            Toast.makeText(this, "Bodycam non disponibile: " + failure.getMessage(), Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
