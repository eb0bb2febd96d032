/*
 * Immutable bundle of one pending SMS request; the recipients array is stored as given, so later
 * changes to that array show through.
 */
package unnamed;

import android.content.Context;

// Dati dell'SMS di emergenza in attesa della posizione, letti da LocationFallbackTask.
public final class SmsParams {
    public final Context context;
    public final String source;
    public final boolean viaIntent;
    public final String[] recipients;
    /**
     * Callback kept with the request so it can be run once the message has been handled.
     */
    public final Runnable onDone;

    public SmsParams(Context context, String source, boolean viaIntent, String[] recipients, Runnable onDone) {
        this.context = context;
        this.source = source;
        this.viaIntent = viaIntent;
        this.recipients = recipients;
        this.onDone = onDone;
    }
}
