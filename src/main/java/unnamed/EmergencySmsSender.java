/*
 * Builds the emergency text and delivers it to a list of phone numbers; it runs on the worker
 * thread that LocationFallbackTask starts. The message names the saved user and the alarm source,
 * and adds either a map link for the location or the current time. With viaIntent set, it prepares
 * a prefilled SMS in the messaging app, shows a notification that opens it and launches it through
 * IntentLauncher in mode 1. Otherwise it sends the SMS directly through SmsManager, reports which
 * numbers got it and stops the alarm. Both paths also pass the text to
 * FallAlarmController.sendWhatsApp and then run onDone if one was given.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import it.evmedex.turnigrgpg.AlarmActivity;
import it.evmedex.turnigrgpg.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class EmergencySmsSender implements Runnable {
    public final Context context;
    public final Location location;
    public final String source;
    /**
     * When true the user must press send in the messaging app; when false the messages go out with
     * no interaction.
     */
    public final boolean viaIntent;
    public final String[] recipients;
    /**
     * Optional. It runs on this thread at the end of either path, and on the direct path a null
     * value also sets sendWhatsApp's last argument to true.
     */
    public final Runnable onDone;

    public EmergencySmsSender(Context context, Location location, String source, boolean viaIntent, String[] recipients, Runnable onDone) {
        this.context = context;
        this.location = location;
        this.source = source;
        this.viaIntent = viaIntent;
        this.recipients = recipients;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context = this.context;
        Location location = this.location;
        String str = this.source;
        boolean z = this.viaIntent;
        String[] strArr = this.recipients;
        Runnable runnable = this.onDone;

        String dataString = ScheduleHelper.getDataString(context, "ugl_user");
        // A missing or blank stored name falls back to a generic one, so "  " becomes "La
        // guardia".
        if (dataString == null || dataString.trim().isEmpty()) {
            dataString = "La guardia";
        }
        // Locale.US keeps a dot as the decimal separator inside the URL. Accuracy is rounded to
        // whole metres, so 12.6 becomes ±13m, and the time shown is the time of the fix, not the
        // current time.
        String str2 = location != null
                ? String.format(Locale.US, "Posizione: https://maps.google.com/?q=%.6f,%.6f (precisione \u00b1%dm, ora %s)", Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()), Integer.valueOf(Math.round(location.getAccuracy())), ScheduleHelper.formatTime(location.getTime()))
                : "Posizione non disponibile (ora " + ScheduleHelper.formatTime(System.currentTimeMillis()) + ")";
        String str3 = "SOS Turni GRGPG \u2013 " + dataString.trim() + " potrebbe essere in pericolo (" + str + "). " + str2;
        if (z) {
            boolean z2 = location != null;
            // Recipients are joined with commas into one smsto: URI, so {"111","222"} gives
            // smsto:111,222, and an empty array gives a bare smsto: with no address.
            StringBuilder sb = new StringBuilder();
            sb.append("smsto:");
            StringBuilder sb2 = new StringBuilder();
            if (strArr.length > 0) {
                sb2.append(strArr[0]);
                for (int i = 1; i < strArr.length; i++) {
                    sb2.append(",");
                    sb2.append(strArr[i]);
                }
            }
            sb.append(sb2.toString());
            Uri parse = Uri.parse(sb.toString());
            Intent putExtra = new Intent(Intent.ACTION_SENDTO, parse).putExtra("sms_body", str3);
            putExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Because request code 11 is fixed and FLAG_UPDATE_CURRENT is set, a later emergency
            // replaces the extras of the same pending intent.
            PendingIntent openSms = PendingIntent.getActivity(context, 11, putExtra, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // Both channels are created first because on API 26 and later the builder posts to
                // the grgpg_sos channel. Any failure in this block only loses the notification;
                // the messaging app is still opened below.
                FallAlarmController.getInstance(context).createAlarmChannel();
                FallAlarmController.getInstance(context).createCallChannel();
                Notification.Builder newOreoBuilder = Build.VERSION.SDK_INT >= 26 ? ApiCompat.notificationBuilder(context, "grgpg_sos") : new Notification.Builder(context);
                // The displayed list uses a comma and a space, unlike the comma-only URI.
                StringBuilder recipientList = new StringBuilder();
                if (strArr.length > 0) {
                    recipientList.append(strArr[0]);
                    for (int i = 1; i < strArr.length; i++) {
                        recipientList.append(", ");
                        recipientList.append(strArr[i]);
                    }
                }
                newOreoBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("SMS di emergenza pronto: tocca e premi INVIA").setContentText("Destinatari: " + recipientList.toString()).setStyle(new Notification.BigTextStyle().bigText(str3)).setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setContentIntent(openSms).addAction(new Notification.Action.Builder(null, "APRI SMS", openSms).build());
                // When the alarm screen is already in front, the notification is demoted instead
                // of taking over the screen, and keepAlarmNotification records that choice for
                // FallAlarmController.
                boolean z3 = FallAlarmController.alarmActive && AlarmActivity.resumed;
                FallAlarmController.keepAlarmNotification = z3;
                if (!z3) {
                    newOreoBuilder.setFullScreenIntent(openSms, true);
                } else {
                    newOreoBuilder.setPriority(Notification.PRIORITY_LOW);
                    if (Build.VERSION.SDK_INT >= 26) {
                        ApiCompat.lowerChannelPriority(newOreoBuilder);
                    }
                }
                // Id 79 is fixed, so a new emergency notification replaces an earlier one.
                context.getSystemService(NotificationManager.class).notify(79, newOreoBuilder.build());
            } catch (Exception unused) {
            }
            Looper mainLooper = Looper.getMainLooper();
            // Runs on the main thread through IntentLauncher mode 1, which first ends an active
            // alarm and prefers to launch from the alarm screen.
            new Handler(mainLooper).post(new IntentLauncher(putExtra, context));
            StringBuilder sb3 = new StringBuilder();
            sb3.append("SMS di emergenza pronto in Messaggi: premi INVIA (");
            StringBuilder sb4 = new StringBuilder();
            if (strArr.length > 0) {
                sb4.append(strArr[0]);
                for (int i2 = 1; i2 < strArr.length; i2++) {
                    sb4.append(", ");
                    sb4.append(strArr[i2]);
                }
            }
            sb3.append(sb4.toString());
            sb3.append(")");
            String sb5 = sb3.toString();
            // The log entry notes a missing location, while the status text reaches the UI through
            // sendSicMessage.
            FallAlarmController.logEvent(context, str + ": " + sb5 + (z2 ? "" : " \u2013 posizione non disponibile"));
            MainActivity.sendSicMessage(sb5);
            // The intent path always passes false here, whereas the direct path passes true when
            // there is no onDone.
            FallAlarmController.sendWhatsApp(context, strArr, str3, false);
            // Without onDone the method ends here; otherwise control falls through to runnable.run
            // at the end.
            if (runnable == null) {
                return;
            }
        } else {
            // From API 31 the SmsManager comes from the system service; older releases use the
            // default instance.
            SmsManager smsManager = Build.VERSION.SDK_INT >= 31 ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
            ArrayList<String> sent = new ArrayList<>();
            ArrayList<String> failed = new ArrayList<>();
            // Each recipient is tried on its own, so one failing number does not stop the others.
            // A number counts as sent once the send call returns without throwing; this does not
            // confirm delivery.
            for (String str4 : strArr) {
                try {
                    // Text too long for one SMS is split and sent as a multipart message.
                    ArrayList divideMessage = smsManager.divideMessage(str3);
                    if (divideMessage.size() > 1) {
                        smsManager.sendMultipartTextMessage(str4, null, divideMessage, null, null);
                    } else {
                        smsManager.sendTextMessage(str4, null, str3, null, null);
                    }
                    sent.add(str4);
                } catch (Exception e) {
                    failed.add(str4);
                    Log.w("GRGPG-SIC", "SMS fallito", e);
                }
            }
            StringBuilder sb6 = new StringBuilder();
            // The status reads "NON inviato" when no number succeeded. Otherwise it lists the
            // successful numbers, and lists the failed ones in brackets only when at least one
            // succeeded: sent {111} and failed {222} give "SMS di emergenza inviato a 111 (errore:
            // 222)".
            if (sent.isEmpty()) {
                sb6.append("SMS di emergenza NON inviato");
            } else {
                sb6.append("SMS di emergenza inviato a ");
                StringBuilder sb7 = new StringBuilder();
                Iterator<String> it = sent.iterator();
                if (it.hasNext()) {
                    while (true) {
                        sb7.append(it.next());
                        if (!it.hasNext()) {
                            break;
                        }
                        sb7.append(", ");
                    }
                }
                sb6.append(sb7.toString());
            }
            if (!failed.isEmpty() && !sent.isEmpty()) {
                sb6.append(" (errore: ");
                StringBuilder sb8 = new StringBuilder();
                Iterator<String> it2 = failed.iterator();
                if (it2.hasNext()) {
                    while (true) {
                        sb8.append(it2.next());
                        if (!it2.hasNext()) {
                            break;
                        }
                        sb8.append(", ");
                    }
                }
                sb6.append(sb8.toString());
                sb6.append(")");
            }
            String sb9 = sb6.toString();
            FallAlarmController.logEvent(context, str + ": " + sb9 + (location == null ? " \u2013 posizione non disponibile" : ""));
            FallAlarmController.showAlert(context, sb9, str3);
            MainActivity.sendSicMessage(sb9);
            // The alarm stops with a check mark when at least one send succeeded and with a cross
            // when none did.
            FallAlarmController.stopAlarm((sent.isEmpty() ? "\u274c " : "\u2705 ") + sb9);
            FallAlarmController.sendWhatsApp(context, strArr, str3, runnable == null);
            if (runnable == null) {
                return;
            }
        }
        // Reached only when onDone is non-null, from either path, and it runs on this worker
        // thread.
        runnable.run();
    }
}
