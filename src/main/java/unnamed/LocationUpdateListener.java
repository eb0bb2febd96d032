/*
 * Shares a one-element array with LocationFallbackTask to hold the best fix seen so far, and posts
 * that task once a fix is accurate enough. Only location changes are handled; provider and status
 * events do nothing.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

// Tiene la posizione più precisa ricevuta e avvia l'invio appena la precisione è entro 25 m
public final class LocationUpdateListener implements LocationListener {
    public final Location[] bestLocation;
    public final Handler handler;
    public final Runnable onAccurate;

    public LocationUpdateListener(Location[] locationArr, Handler handler, LocationFallbackTask locationFallbackTask) {
        this.bestLocation = locationArr;
        this.handler = handler;
        this.onAccurate = locationFallbackTask;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // A smaller accuracy value is a tighter fix: a 40 m fix replaces a 60 m one, but a 60 m
        // fix never replaces a 40 m one.
        if (this.bestLocation[0] == null || location.getAccuracy() < this.bestLocation[0].getAccuracy()) {
            this.bestLocation[0] = location;
        }
        // The test uses the new fix, not the stored best. Every fix within 25 m posts the task
        // again, and the task's own flag makes the later posts do nothing.
        if (location.getAccuracy() <= 25.0f) {
            this.handler.post(this.onAccurate);
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
