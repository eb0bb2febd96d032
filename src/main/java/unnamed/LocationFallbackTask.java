/*
 * Runs once to finish a location lookup and start the emergency SMS. LocationUpdateListener posts
 * it when a fix is accurate enough, and ProviderRequester posts it as the timeout; the shared
 * flags[0] lets only the first run act. That run unregisters the listener and picks the best fix
 * collected so far, or else the newest last-known location. It then starts EmergencySmsSender on a
 * new thread with the stored SmsParams.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

// Fatto partire dal listener quando GPS/rete hanno trovato un fix, o allo scadere dell'attesa
public final class LocationFallbackTask implements Runnable {
    public final LocationManager locationManager;
    public final LocationListener[] listeners;
    public final boolean[] flags;
    public final Location[] locations;
    public final SmsParams params;

    public LocationFallbackTask(boolean[] z, LocationManager locationManager, LocationListener[] locationListenerArr, Location[] locationArr, SmsParams smsParams) {
        this.flags = z;
        this.locationManager = locationManager;
        this.listeners = locationListenerArr;
        this.locations = locationArr;
        this.params = smsParams;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LocationManager locationManager = this.locationManager;
        LocationListener[] locationListenerArr = this.listeners;
        // Both the accurate-fix post and the timeout post can reach here, so the flag is set
        // before any other work and a second run does nothing.
        if (!this.flags[0]) {
            boolean[] zArr = this.flags;
            zArr[0] = true;
            try {
                // Removing updates stops further callbacks to the listener; a failure is ignored
                // so the SMS still goes out.
                locationManager.removeUpdates(locationListenerArr[0]);
            } catch (Exception unused) {
            }
            Location bestProvider = this.locations[0];
            // Used only when no live fix arrived. The last-known locations of the three providers
            // are compared and the most recent by timestamp wins, whatever its accuracy. If none
            // is known the sender receives null and writes that the position is unavailable.
            if (bestProvider == null) {
                String[] strArr = {"gps", "network", "passive"};
                for (int i = 0; i < 3; i++) {
                    String provider = strArr[i];
                    try {
                        Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                        if (lastKnownLocation != null) {
                            if (bestProvider == null || lastKnownLocation.getTime() > bestProvider.getTime()) {
                                bestProvider = lastKnownLocation;
                            }
                        }
                    } catch (Exception unused2) {
                    }
                }
            }
            SmsParams smsParams = this.params;
            String[] recipients = smsParams.recipients;
            Runnable onDone = smsParams.onDone;
            Context context = smsParams.context;
            String source = smsParams.source;
            boolean viaIntent = smsParams.viaIntent;
            EmergencySmsSender sender = new EmergencySmsSender(context, bestProvider, source, viaIntent, recipients, onDone);
            // The sender runs on its own named thread, keeping SMS sending and notifications off
            // the thread that ran this task.
            new Thread(sender, "grgpg-sms").start();
        }
    }
}
