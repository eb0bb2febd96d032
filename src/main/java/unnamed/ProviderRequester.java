/*
 * Registers the shared listener with the location providers and schedules LocationFallbackTask as
 * the deadline for getting a fix.
 */
package unnamed;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

// Chiede aggiornamenti a GPS (se consentito) e rete; se nessun provider è attivo il timeout parte subito
public final class ProviderRequester implements Runnable {
    public final boolean gpsAllowed;
    public final LocationManager locationManager;
    public final LocationListener[] listeners;
    public final Handler handler;
    public final Runnable timeoutTask;

    public ProviderRequester(boolean z, LocationManager locationManager, LocationListener[] locationListenerArr, Handler handler, LocationFallbackTask locationFallbackTask) {
        this.gpsAllowed = z;
        this.locationManager = locationManager;
        this.listeners = locationListenerArr;
        this.handler = handler;
        this.timeoutTask = locationFallbackTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LocationManager locationManager = this.locationManager;
        LocationListener[] locationListenerArr = this.listeners;
        String[] strArr = {"gps", "network"};
        int requested = 0;
        for (int i = 0; i < 2; i++) {
            String provider = strArr[i];
            // GPS is skipped unless gpsAllowed is set, while network is always tried; a provider
            // that is disabled or throws is silently left out.
            if (!"gps".equals(provider) || this.gpsAllowed) {
                try {
                    if (locationManager.isProviderEnabled(provider)) {
                        // Asks for updates every 1000 ms with no minimum distance, delivered on
                        // the main looper rather than on the handler passed in.
                        locationManager.requestLocationUpdates(provider, 1000L, 0.0f, locationListenerArr[0], Looper.getMainLooper());
                        requested++;
                    }
                } catch (Exception unused) {
                }
            }
        }
        // requested counts registered providers. With GPS and network both enabled requested is 2
        // and the task waits 15000 ms; with none it gets 0 ms and goes straight to last-known
        // locations.
        long timeout = requested == 0 ? 0L : 15000L;
        this.handler.postDelayed(this.timeoutTask, timeout);
    }
}
