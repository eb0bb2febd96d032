/*
 * Runs the fall alarm and the periodic check as one shared controller, reached through
 * getInstance. Accelerometer samples arrive in onSensorChanged, which looks for two patterns: free
 * fall, then an impact, then a still aftermath; or a long stretch lying flat and motionless.
 * Either pattern calls triggerPreAlarm, which sets the static stage to 2 with a 30 s deadline,
 * posts the ongoing notification, wakes the screen, raises the alarm volume and starts the sound
 * and the tick task. resetAlarm undoes all of this and returns stage to 0. scheduleControl arms
 * both an AlarmManager broadcast and a Handler post for the next check, and checkControlDue raises
 * the pre-alarm when a check goes unanswered; static helpers send the SMS with location, place the
 * speakerphone call, prepare WhatsApp messages, post result notices and keep a short event log.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.util.Log;

import it.evmedex.turnigrgpg.AlarmActivity;
import it.evmedex.turnigrgpg.AlarmReceiver;
import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.GuardService;
import it.evmedex.turnigrgpg.MainActivity;

import java.lang.ref.Reference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Gestisce l'uomo a terra + il CONTROLLO PERIODICO con timeout programmato.
 * Allarme = NOTIFICA (full-screen) + suoneria, visibili anche a schermo
 * spento. La app si apre a schermo spento solo se NON sei in chiamata.
 */
public final class FallAlarmController implements SensorEventListener {

    /**
     * Logcat tag shared by every log line here, including the lines written by logEvent.
     */
    private static final String TAG = "GRGPG-SIC";

    /**
     * When built through getInstance this is the application context, so the singleton holds no
     * Activity.
     */
    public final Context context;

    public FallAlarmController(Context ctx) {
        this.context = ctx;
    }

    /**
     * Instance handler on the main thread that runs control and preAlarmTask; removeCallbacks must
     * be called on this handler with those same Runnable objects.
     */
    public final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Static main-thread handler used only for timeoutTask, so static code such as stopAlarm can
     * cancel the timeout without an instance.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while a sending status is shown. stopAlarm returns at once when it is false, and
     * resetAlarm leaves AlarmActivity open while it is true.
     */
    public static volatile boolean alarmActive;
    /**
     * Latest status text, set by sendSmsNow and replaced by stopAlarm.
     */
    public static volatile String statusText;
    /**
     * One shared Runnable: every postDelayed is preceded by removeCallbacks, so at most one
     * timeout is pending.
     */
    public static final AlarmTask timeoutTask = new AlarmTask(0);

    /**
     * Se true, cancelNotifications lascia visibile la notifica 79.
     */
    public static volatile boolean keepAlarmNotification = false;
    /**
     * stopSensing unregisters this listener from it, and any failure there is swallowed.
     */
    public SensorManager sm;
    /**
     * Partial wake lock, created on the first pre-alarm, held for up to 180 s and released by
     * resetAlarm.
     */
    public PowerManager.WakeLock alarmWl;
    /**
     * Released by stopSensing, but only if it is held.
     */
    public PowerManager.WakeLock sensorWakeLock;
    /**
     * Screen wake lock, built lazily by acquireScreenWake and released by resetAlarm.
     */
    public PowerManager.WakeLock screenWl;
    /**
     * stopSensing does nothing unless this is true, and it clears the flag before unregistering.
     */
    public boolean sensing = false;

    /**
     * Accuracy changes are ignored; detection uses only the sample values.
     */
    @Override
    public final void onAccuracyChanged(Sensor s, int a) {
    }

	/**
	 * Alarm phase shared by all instances: 0 idle, 1 shows the check prompt, 2 the pre-alarm.
	 * onSensorChanged skips every sample while it is not 0.
	 */
	public static volatile int stage;
	/**
	 * Wall-clock end of the countdown, 30 s after triggerPreAlarm and 0 when idle.
	 * showOngoingNotification derives the seconds left from it.
	 */
	public static volatile long deadlineMillis;
	/**
	 * Cause of the current pre-alarm. showOngoingNotification compares it with the no-answer text
	 * to pick a title, and sendSmsNow falls back to the man-down text when it is null.
	 */
	public static volatile String reason;

	// --- Algoritmo pre-calcolato ---
	public double threshFall = 3.0;        // caduta libera (m/s²): accel < threshFall
	/**
	 * Both thresholds are compared with the length of the acceleration vector. A phone at rest
	 * reads about 9.8 m/s², which is above the free-fall limit and below this one.
	 */
	public double threshImpact = 25.0;     // urto netto: accel > threshImpact (~2.5g)
	public long freeFallMinMs = 200;       // durata minima della caduta libera
	/**
	 * Samples from the first 500 ms after the impact are skipped, so with 1500 ms about one second
	 * of data decides the outcome.
	 */
	public long impactMinMs = 1500;        // osservazione dopo l'urto
	public long immobilityMs = 60000;      // fermo: durata minima (60 s)

	// --- Stato macchina ---
	public int fallCount = 0;              // campioni raccolti dopo l'urto
	/**
	 * Sum and sum of squares of the post-impact magnitudes; together they give the mean and
	 * standard deviation when the window closes.
	 */
	public double varSum = 0;
	public double varSumSq = 0;
	/**
	 * Time the magnitude first dropped below threshFall; 0 means no free fall is being timed.
	 */
	public long freeFallStartMs = 0;
	/**
	 * Three-way marker. 0 means no fall is pending; a negative value is the negated time free fall
	 * ended while an impact is awaited; a positive value is the time of the impact.
	 */
	public long impactEndMs = 0;
	/**
	 * Start of the current still-and-flat stretch, 0 when there is none.
	 */
	public long immobileStartMs = 0;

	/**
	 * Set after an immobility alarm and by resetAlarm, and cleared by the first non-still window.
	 * A phone left lying after STO BENE therefore does not alarm again until it is moved.
	 */
	public boolean alarmFired = false;     // evita allarmi ripetuti senza spostamento

	// ---- buffer leggero per la "rolling variance" (dev.std sugli ultimi campioni) ----
	private static final int SAMPLE_WINDOW = 20;
	/**
	 * Ring buffer of the last 20 magnitudes. bufIdx is the next slot to write; bufCount grows to
	 * 20 and then stays there.
	 */
	public final double[] buf = new double[SAMPLE_WINDOW];
	public int bufIdx = 0, bufCount = 0;

	// =====================================================================
	//  CONTROLLO PERIODICO con timeout
	// =====================================================================

	public final UiTask control = new UiTask(this, 5);

	/**
	 * Cleared by resetAlarm together with the other alarm state.
	 */
	public volatile boolean testCheckRunning = false;

	/**
	 * Alarm-stream volume saved before raiseVolume changed it. -1 means there is nothing to
	 * restore, and it stops a second raise from saving the already raised level.
	 */
	public int savedVolume = -1;
	public int sequence = 0;

	/**
	 * Both are zeroed at every new pre-alarm.
	 */
	public long nextPromptTime = 0;
	public long tonesMutedUntil = 0;
	public final AlarmUiRunnable preAlarmTask = new AlarmUiRunnable(this, 1);
	/**
	 * Lets showOngoingNotification clear the alarm notifications only once while AlarmActivity
	 * stays resumed.
	 */
	public boolean alarmChannelCleared = false;
	/**
	 * Limits the full-screen permission check to once per controller instance.
	 */
	public boolean fullScreenChecked = false;

	/**
	 * Assigned only by getInstance.
	 */
	public static FallAlarmController instance;

	public static String[] getSmsNumbers(Context ctx) {
		// Reads the two stored SMS slots, keeps only digits and plus signs, and accepts a result
		// of at least 6 characters. For example, "333 12-34" becomes "3331234" and is kept. Unset
		// slots are skipped, so the array may be empty.
		ArrayList<String> n = new ArrayList<String>();
		String[] c = {"ugl_sms1", "ugl_sms2"};
		for (int i = 0; i < c.length; i++) {
			String v = ScheduleHelper.getDataString(ctx, c[i]);
			if (v == null) {
				continue;
			}
			String d = v.replaceAll("[^0-9+]", "");
			if (d.length() >= 6) n.add(d);
		}
		return n.toArray(new String[0]);
	}

	/**
	 * LOG VISIBILE delle azioni intraprese durante un allarme: status, notifiche
	 * mancanti, SMS/posizione esito, chiamata. Salvato nelle preferenze locali
	 * (ultime 30 righe).
	 */
	public static void logEvent(Context ctx, String event) {
		Log.i(TAG, event);
		SharedPreferences sp = ctx.getSharedPreferences("grgpg", Context.MODE_PRIVATE);
		String ts = new SimpleDateFormat("dd/MM HH:mm", Locale.ITALY)
				.format(new Date());
		// The new timestamped entry is placed before the old text, so the newest line comes first.
		StringBuilder sb = new StringBuilder(ts + " " + event);
		String old = sp.getString("sic_log", "");
		if (!old.isEmpty()) sb.append("\n").append(old);

		// Trimming splits on newlines, so an event that contains newlines takes up several of the
		// 30 kept lines; lines beyond 30 are dropped.
		String[] lines = sb.toString().split("\n");
		if (lines.length > 30) {
			StringBuilder t = new StringBuilder();
			// The last kept line gets no trailing newline, matching the untrimmed format.
			for (int i = 0; i < 30; i++) t.append(lines[i]).append(i < 30 - 1 ? "\n" : "");
			sb = t;
		}
		sp.edit().putString("sic_log", sb.toString()).apply();
	}

	/**
	 * Chiama in vivavoce il primo numero valido, in ordine di priorità
	 * (co / sms2 / sms1, con fallback).
	 */
	public static void callEmergencyNumber(Context ctx, String fromLabel) {
		// Switching to the application context keeps the retries, posted up to 12 s later, from
		// holding the caller's context.
		ctx = ctx.getApplicationContext();
		String[] order = {"ugl_sms1", "ugl_sms2"};
		ArrayList<String> seq = new ArrayList<String>();
		String operationsCentreKey = "ugl_telCO";
		// With choice "co" the keys are tried in the order ugl_telCO, ugl_sms1, ugl_sms2,
		// ugl_telCO. With "sms2" the order is ugl_sms2, ugl_sms1, ugl_telCO. Any other value gives
		// ugl_sms1, ugl_sms2, ugl_telCO.
		String choice = ScheduleHelper.getDataString(ctx, "ugl_sic_call");
		if ("co".equals(choice)) {
			seq.add(operationsCentreKey);
			for (int i = 0; i < order.length; i++) seq.add(order[i]);
		} else if ("sms2".equals(choice)) {
			seq.add("ugl_sms2");
			for (int i = 0; i < order.length; i++) {
				if (!"ugl_sms2".equals(order[i])) seq.add(order[i]);
			}
		} else {
			seq.add("ugl_sms1");
			seq.add("ugl_sms2");
		}

		// Appended in every branch, so ugl_telCO is always the last fallback.
		seq.add(operationsCentreKey);

		String num = null;
		// The first key whose digits-and-plus form has at least 3 characters wins; a shorter value
		// such as "12" is passed over.
		for (int i = 0; i < seq.size(); i++) {
			String v = ScheduleHelper.getDataString(ctx, seq.get(i));
			if (v == null) continue;
			String d = v.replaceAll("[^0-9+]", "");
			if (d.length() >= 3) {
				num = d;
				break;
			}
		}
		String res;
		boolean ok;
		if (num == null) {
			logEvent(ctx, fromLabel + ": chiamata automatica NON partita – nessun numero");
			showAlert(ctx, "Chiamata NON partita", "Nessun numero da chiamare: apri l'app → Impostazioni → Numeri rapidi");
			return;
		}
		// Checked before any attempt, so a missing permission is logged and shown without trying
		// to place the call.
		if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			logEvent(ctx, fromLabel + ": chiamata automatica NON partita – permesso Telefono mancante");
			showAlert(ctx, "Chiamata NON partita", "Manca il permesso Telefono: apri l'app → Impostazioni → Sicurezza → Chiamata automatica");
			return;
		}

		Uri tel = Uri.fromParts("tel", num, null);
		ok = false;

		// TelecomManager.placeCall is tried first with the speakerphone extra. Only if it throws
		// does an ACTION_CALL activity start as a fallback.
		try {
			Bundle bb = new Bundle();
			bb.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
			ctx.getSystemService(TelecomManager.class).placeCall(tel, bb);
			ok = true;
		} catch (Exception e) {
			Log.w(TAG, "placeCall fallita", e);
		}
		if (!ok) {
			try {
				Intent c = new Intent(Intent.ACTION_CALL, tel)
						.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(c);
				ok = true;
			} catch (Exception e) {
				Log.w(TAG, "ACTION_CALL fallita", e);
			}
		}
		// After a call has started, the same SpeakerphoneRestoreTask runnable is posted at 2.5, 6 and 12 s.
		// Nothing is posted when both attempts failed.
		Handler bhReplay = new Handler(Looper.getMainLooper());
		Runnable replay = new SpeakerphoneRestoreTask(ctx, 2);
		if (ok) {
			bhReplay.postDelayed(replay, 2500);
			bhReplay.postDelayed(replay, 6000);
			bhReplay.postDelayed(replay, 12000);
		}
		// The same result text goes to the event log, to notification 78 and to the MainActivity
		// status.
		res = ok ? "Chiamata automatica in vivavoce a " + num
				: "Chiamata automatica NON partita (" + num + ")";
		logEvent(ctx, fromLabel + ": " + res);
		showAlert(ctx, ok ? "Chiamata di emergenza partita" : "Chiamata NON partita", res);
		MainActivity.sendSicMessage(res);
	}

	/**
	 * Pulisce le notifiche dell'allarme; la 79 resta se keepAlarmNotification.
	 */
	public static void cancelNotifications(Context ctx) {
		// Cancels the fixed alarm ids in order. Id 79 is skipped only while keepAlarmNotification
		// is set, and triggerPreAlarm clears that flag.
		try {
			NotificationManager nm = ctx.getSystemService(NotificationManager.class);
			int[] alarmNotifIds = {77, 78, 79, 81, 82, 83, 84};
			for (int i = 0; i < alarmNotifIds.length; i++) {
				if (alarmNotifIds[i] == 79 && keepAlarmNotification) continue;
				nm.cancel(alarmNotifIds[i]);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Synchronized lazy singleton. The first caller's context is reduced to the application
	 * context; later calls ignore their argument.
	 */
	public static synchronized FallAlarmController getInstance(Context ctx) {
		if (instance == null) instance = new FallAlarmController(ctx.getApplicationContext());
		return instance;
	}

	/**
	 * Intent che apre WhatsApp (pacchetto dato) con numero e testo già compilati.
	 */
	public static Intent buildWhatsAppIntent(String pkg, String phone, String message) {
		// The message is URL-encoded, but the phone is inserted as given, so callers pass it
		// through normalizePhone first. setPackage sends the intent to the chosen installed app.
		String dp = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(message);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(dp)).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Normalizza un numero per WhatsApp: solo cifre, con indicativo paese
	 * (se al massimo 10 cifre senza prefisso -> 39). null se fuori da 8-15 cifre.
	 */
	public static String normalizePhone(String raw) {
		// Example traces: "333 1234567" has 10 digits and no prefix, so it becomes "393331234567".
		// "+41 12 345 67 89" keeps its 11 digits, and "0041 12 345 67 89" drops the leading 00 to
		// give the same 11 digits. Results under 8 or over 15 digits give null.
		if (raw == null) return null;
		String t = raw.trim();
		boolean intl = t.startsWith("+") || t.startsWith("00");
		String d = t.replaceAll("[^0-9]", "");
		if (t.startsWith("00")) d = d.substring(2);
		// Only numbers with no international prefix and at most 10 digits get 39; an 11-digit
		// local number is left as it is.
		if (!intl && d.length() <= 10) d = ("39" + d);
		if (d.length() < 8 || d.length() > 15) return null;
		return d;
	}

	public static void stopAlarm(String status) {
		// Returns at once when nothing is active, so a second stop keeps the first status text.
		if (!alarmActive) return;
		mainHandler.removeCallbacks(timeoutTask);
		alarmActive = false;
		statusText = status;
		// AlarmActivity is reached through a java.lang.ref.Reference. The UI update is skipped if
		// the activity is gone, finishing or destroyed, but alarmActive and statusText are already
		// set by then.
		Reference ref = AlarmActivity.instance;
		Activity activity = ref == null ? null : (AlarmActivity) ref.get();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
		activity.runOnUiThread(new ToastOrKeyPressTask(activity, status, 0));
	}

	/**
	 * Vibrazione con il pattern dato (nessun effetto se non disponibile).
	 */
	public static void vibrate(FallAlarmController controller, final long[] pattern) {
		try {
			// Android O and later use ApiCompat.waveform. Older versions use the legacy pattern
			// call with repeat -1, which plays the pattern once.
			Vibrator v = controller.context.getSystemService(Vibrator.class);
			if (v == null) return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				v.vibrate(ApiCompat.waveform(pattern));
			else v.vibrate(pattern, -1);
		} catch (Exception ignored) {
		}
	}

	public final void acquireScreenWake() {
		// Skipped while ringing, in a call or recording with the bodycam, so the screen is not
		// forced on at those times.
		if (isInCall(context)) return;
		try {
			if (screenWl == null) {
				screenWl = context.getSystemService(PowerManager.class)
						.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE, "grgpg:sicscr");
				// Not reference-counted, so repeated pre-alarms re-arm one lock instead of
				// stacking acquisitions; each acquire lasts 15 s.
				screenWl.setReferenceCounted(false);
			}
			screenWl.acquire(15_000);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Alza il volume SVEGLIA alla percentuale impostata (salva quello attuale,
	 * ripristinato alla risposta).
	 */
	public final void raiseVolume() {
		try {
			Context ctx = context;
			AudioManager am = ctx.getSystemService(AudioManager.class);
			// Only the first raise records the prior level. Example: a maximum of 7 at 50 percent
			// gives round(3.5f) = 4.
			if (savedVolume < 0) savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
			am.setStreamVolume(AudioManager.STREAM_ALARM,
					Math.round(am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
									* getVolumePercent(ctx) / 100f),
					0);
		} catch (Exception ignored) {
		}
	}

	/**
	 * true se l'azione di emergenza è abilitata in ugl_sic_azioni
	 * (senza azioni valide: solo sms).
	 */
	public static boolean isActionEnabled(Context ctx, String a) {
		// Empty or unset means only sms is enabled. "call, avviso" enables those two and disables
		// sms. "foo" has no recognized token, so again only sms is enabled; unknown tokens never
		// enable anything.
		String raw = ScheduleHelper.getDataString(ctx, "ugl_sic_azioni");
		if (raw == null || raw.trim().isEmpty()) return "sms".equals(a);
		String[] allowed = {"sms", "call", "avviso"};
		String[] p = raw.split(",");
		boolean any = false;
		for (int i = 0; i < p.length; i++) {
			String t = p[i].trim();
			boolean isAllowed = false;
			for (int j = 0; j < allowed.length; j++) {
				if (allowed[j].equals(t)) {
					isAllowed = true;
					break;
				}
			}
			if (isAllowed) {
				any = true;
				if (a.equals(t)) return true;
			}
		}
		return !any && "sms".equals(a);
	}

	/**
	 * Crea il canale di allarme se non esiste già.
	 */
	public final void createAlarmChannel() {
		// Channels exist only from Android O on. The lookup makes repeated calls return without
		// creating anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (ApiCompat.findAlarmChannel(nm) != null) return;
		NotificationChannel ch = ApiCompat.newAlarmChannel();

		// The channel is prepared, configured and finished in this order before it is registered;
		// the alarm channel also gets configureAlarmChannel.
		NotificationHelper.prepareChannel(ch);
		ApiCompat.configureChannel(ch);
		ApiCompat.configureAlarmChannel(ch);
		NotificationHelper.finishChannel(ch);
		nm.createNotificationChannel(ch);
	}

	public final void createCallChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (ApiCompat.findCallChannel(nm) != null) return;
		NotificationChannel ch = ApiCompat.newCallChannel();

		// Same sequence as the alarm channel, but without configureAlarmChannel.
		NotificationHelper.prepareChannel(ch);
		ApiCompat.configureChannel(ch);
		NotificationHelper.finishChannel(ch);
		nm.createNotificationChannel(ch);
	}

	public static boolean isEnabled(Context ctx, String key) {
		// Enabled only when the stored value is exactly "1"; null or any other value means off.
		return "1".equals(ScheduleHelper.getDataString(ctx, "ugl_opt_" + key));
	}

	public static void sendWhatsApp(Context context, String[] numbers, String message, boolean openNow) {
		try {
			String pack = null;
			// Does nothing unless ugl_wa_also is "1". It then uses the first of the two packages
			// that the package manager reports as installed.
			if (!"1".equals(ScheduleHelper.getDataString(context, "ugl_wa_also"))) return;
			String[] pkgs = {"com.whatsapp", "com.whatsapp.w4b"};
			for (int i = 0; i < pkgs.length; i++) {
				try {
					String p = pkgs[i];
					context.getPackageManager().getPackageInfo(p, 0);
					pack = p;
					break;
				} catch (Exception ignored) {
				}
			}
			if (pack == null) {
				String r = "WhatsApp non installato: inviato solo l'SMS";
				logEvent(context, r);
				MainActivity.sendSicMessage(r);
				return;
			}
			FallAlarmController.getInstance(context).createAlarmChannel();
			// shown offsets both the PendingIntent request code (21, 22, …) and the notification
			// id (81, 82, …), so each number keeps its own entry. Invalid numbers are skipped
			// without using up an offset.
			int shown = 0;
			Intent firstNow = null;
			for (int i = 0; i < numbers.length; i++) {
				String nr = normalizePhone(numbers[i]);
				if (nr == null) continue;
				Intent wa = buildWhatsAppIntent(pack, nr, message);
				if (firstNow == null) firstNow = wa;
				PendingIntent open = PendingIntent.getActivity(context, 21 + shown, wa,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification.Builder b;
				Context ctxFinal = context;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					FallAlarmController inst = FallAlarmController.getInstance(ctxFinal);
					inst.createAlarmChannel();
					inst.createCallChannel();

					// The quiet channel is used while AlarmActivity is in front.
					b = ApiCompat.notificationBuilder(ctxFinal, AlarmActivity.resumed ? "grgpg_sos_q" : "grgpg_sos");
				} else b = new Notification.Builder(ctxFinal);
				b.setSmallIcon(android.R.drawable.ic_dialog_email)
						.setContentTitle("Invia anche su WhatsApp: tocca e premi INVIA")
						.setContentText("A " + numbers[i])
						.setStyle(new Notification.BigTextStyle().bigText(message))
						.setPriority(Notification.PRIORITY_HIGH)
						.setVisibility(Notification.VISIBILITY_PUBLIC)
						.setAutoCancel(true)
						.setContentIntent(open)
						.addAction(new Notification.Action.Builder(null, "APRI WHATSAPP", open).build());
				context.getSystemService(NotificationManager.class).notify(81 + shown, b.build());
				shown++;
			}

			// Opening the first chat waits 1200 ms and happens only when ScheduleHelper.mainResumed is
			// true.
			if (openNow && firstNow != null) {
				Context ctxFinal = context;
				if (ScheduleHelper.mainResumed) new Handler(Looper.getMainLooper()).postDelayed(new IntentLauncher(ctxFinal, firstNow), 1200);
			}
			if (shown > 0) logEvent(context, "WhatsApp gia' compilato pronto (" + shown + "): premi INVIA");
		} catch (Exception e) {
			Log.w(TAG, "WhatsApp non disponibile", e);
		}
	}

	/**
	 * Percentuale del volume di allarme (0-100), settata nel foglio
	 * operatore. Default 100 = massimo.
	 */
	public static int getVolumePercent(Context ctx) {
		try {
			String v = ScheduleHelper.getDataString(ctx, "ugl_vol_sic");
			// Clamped to 0-100, so "150" gives 100 and "-5" gives 0. Empty, unset or non-numeric
			// values fall back to 100.
			if (v != null && !v.isEmpty()) return Math.max(0, Math.min(100, Integer.parseInt(v.trim())));
		} catch (Exception ignored) {
		}
		return 100;
	}

	/**
	 * Notifica di esito (SMS / chiamata) sul canale dell'allarme.
	 */
	public static void showAlert(Context ctx, String title, String text) {
		try {
			FallAlarmController inst = getInstance(ctx);
			inst.createAlarmChannel();
			inst.createCallChannel();
			// Always uses notification id 78, so a newer result replaces the previous one.
			String channel = AlarmActivity.resumed ? "grgpg_sos_q" : "grgpg_sos";
			Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? ApiCompat.notificationBuilder(ctx, channel)
					: new Notification.Builder(ctx);
			b.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setContentTitle(title)
					.setContentText(text)
					.setStyle(new Notification.BigTextStyle().bigText(text))
					.setAutoCancel(true);
			ctx.getSystemService(NotificationManager.class).notify(78, b.build());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Invia l'SMS di emergenza ai numeri impostati, con la posizione se
	 * i permessi di localizzazione lo consentono.
	 */
	public static void sendSmsAndLocation(Context ctx, String label, boolean viaIntent, Runnable done) {
		// Uses the application context because the location callbacks and the sending thread run
		// after this method returns.
		Context app = ctx.getApplicationContext();
		String[] numbers = getSmsNumbers(app);
		// With no numbers the alarm status is stopped and done still runs, so the caller is called
		// back on every early exit.
		if (numbers.length == 0) {
			logEvent(app, label + ": nessun numero SMS impostato");
			stopAlarm("Nessun numero SMS impostato");
			if (done != null) done.run();
			return;
		}
		// The SEND_SMS check applies only to direct sending; with viaIntent it is skipped.
		if (!viaIntent && app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			logEvent(app, label + ": permesso SMS mancante");
			stopAlarm("SMS NON inviato: manca il permesso SMS");
			showAlert(app, "SMS NON inviato", "Manca il permesso SMS: apri l'app → Impostazioni → Sicurezza");
			if (done != null) done.run();
			return;
		}
		SmsParams onLocation = new SmsParams(app, label, viaIntent, numbers, done);
		Handler handler = new Handler(Looper.getMainLooper());
		boolean fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		LocationManager lm = app.getSystemService(LocationManager.class);
		// Without either location permission, or without a LocationManager, the SMS goes out at
		// once on a background thread with a null location.
		if (!fine && !coarse || lm == null) {
			new Thread(new EmergencySmsSender(app, null, label, viaIntent, numbers, done), "grgpg-sms").start();
		} else {
			// One-element arrays let the listener, the finisher and the request task share the
			// best fix, the finished flag and the listener itself. The request is posted to the
			// main handler.
			Location[] best = {null};
			boolean[] finished = {false};
			LocationListener[] listeners = new LocationListener[1];
			LocationFallbackTask finish = new LocationFallbackTask(finished, lm, listeners, best, onLocation);
			listeners[0] = new LocationUpdateListener(best, handler, finish);
			handler.post(new ProviderRequester(fine, lm, listeners, handler, finish));
		}
	}

	public final void cancelScheduledControl() {
		Context ctx = context;
		try {
			AlarmManager am = ctx.getSystemService(AlarmManager.class);
			// Must build the same PendingIntent as scheduleControl (request code 8, AlarmReceiver,
			// action "ctrl") for the system to match and cancel it. The Handler copy of the check
			// is removed separately below.
			am.cancel(PendingIntent.getBroadcast(ctx, 8,
					new Intent(ctx, AlarmReceiver.class).setAction("ctrl"),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} catch (Exception ignored) {
		}
		h.removeCallbacks(control);
	}

	public final void checkControlDue() {
		// The saved deadline is dropped even before the early returns, so a skipped check leaves
		// no stale value.
		context.getSharedPreferences("grgpg", Context.MODE_PRIVATE)
				.edit().remove("ctrl_next").apply();

		// Checks run only while logged in, inside a current slot and with the ctrl option on.
		if (!ScheduleHelper.getPrefs(context).getBoolean("logged", false)) return;
		if (ScheduleHelper.getCurrentSlot(context) == null || !isEnabled(context, "ctrl")) return;

		// A check already at stage 1 or 2 is not restarted, but the next check is always
		// rescheduled.
		if (stage == 0) triggerPreAlarm("Nessuna risposta al controllo");
		scheduleControl(true);
	}

	public final void scheduleControl(boolean reset) {
		Context ctx = context;
		SharedPreferences p = ctx.getSharedPreferences("grgpg", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();

		long next = p.getLong("ctrl_next", 0);
		// Only 15 or 60 are accepted. Anything else, including an unset value that makes parseInt
		// throw, leaves 30.
		int minutes = 30;
		try {
			String v = ScheduleHelper.getDataString(ctx, "ugl_ctrl_min");
			int vnum = Integer.parseInt(v);
			if (vnum == 15 || vnum == 60) minutes = vnum;
		} catch (Exception ignored) {
		}
		long interval = minutes * 60000L;
		// Riarma se richiesto, se la scadenza salvata e' passata o se e'
		// oltre il periodo scelto.
		if (reset || next <= now || next > now + interval) {
			next = now + interval;
			p.edit().putLong("ctrl_next", next).apply();
		}
		AlarmManager am = ctx.getSystemService(AlarmManager.class);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 8,
				new Intent(ctx, AlarmReceiver.class).setAction("ctrl"),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			// From Android S on, without exact-alarm permission, an inexact while-idle alarm is
			// used. A SecurityException from the exact call falls back to the same inexact alarm.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
			else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
		} catch (SecurityException e) {
			am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
		}

		// A second trigger for the same deadline runs through the Handler, never sooner than 1 s
		// from now. cancelScheduledControl clears both triggers.
		h.removeCallbacks(control);
		h.postDelayed(control, Math.max(1000, next - now));
	}

	public final void sendSmsNow() {
		String motivo = reason == null ? "Uomo a terra" : reason;

		final String base = motivo + ", richiesta dalla guardia";

		logEvent(context, "Invio subito SMS e posizione (" + (reason != null ? reason : "Uomo a terra") + ")");
		// The 40 s status timeout starts only when numbers exist. alarmActive is set before
		// resetAlarm so that resetAlarm does not dismiss AlarmActivity, which then shows the
		// sending status.
		if (getSmsNumbers(context).length > 0) {
			mainHandler.removeCallbacks(timeoutTask);
			alarmActive = true;
			statusText = "Cerco la posizione e invio l'SMS…";
			mainHandler.postDelayed(timeoutTask, 40000L);
		}
		resetAlarm(false);
		// With viaIntent false, SEND_SMS is required. done is null, so nothing runs after sending.
		sendSmsAndLocation(context, base, false, null);
	}

	/**
	 * Chiude controllo / pre-allarme e ripristina volume, wake lock e notifica.
	 */
	public final void resetAlarm(boolean logResult) {
		// Idle means there is nothing to undo, so repeated calls return at once.
		if (stage == 0) return;
		if (logResult) {
			// Stage 1 is logged as a check answer; any other stage is logged as STO BENE.
			logEvent(context, (stage == 1 ? "Controllo: OK" : "STO BENE") + " (" + reason + ")");
		}
		stage = 0;
		deadlineMillis = 0L;
		testCheckRunning = false;
		alarmChannelCleared = false;
		h.removeCallbacks(preAlarmTask);
		// Clearing the detector state and setting alarmFired means the still-flat rule cannot fire
		// again until the phone moves.
		freeFallStartMs = 0L;
		impactEndMs = 0L;
		immobileStartMs = 0L;
		bufIdx = 0;
		bufCount = 0;
		System.currentTimeMillis();
		alarmFired = true;
		try {
			// Restores the level saved by raiseVolume, then marks it as restored with -1.
			if (savedVolume >= 0) {
				context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
			}
		} catch (Exception ignored) {
		}
		savedVolume = -1;
		AlarmSound.stop("sic");
		try {
			SpeechManager session = SpeechManager.getInstance(context);
			session.pendingPrompt = null;
			SpeechManager.mainHandler.post(new SpeechActionTask(session, 1));
		} catch (Exception ignored) {
		}
		if (screenWl != null && screenWl.isHeld()) {
			try {
				screenWl.release();
			} catch (Exception ignored) {
			}
		}
		try {
			context.getSystemService(NotificationManager.class).cancel(77);
		} catch (Exception ignored) {
		}
		// Wake locks are released only if held. AlarmActivity is closed only when no sending
		// status is being shown.
		if (alarmWl != null && alarmWl.isHeld()) alarmWl.release();
		if (!alarmActive) AlarmActivity.dismiss();
	}

	public final void showOngoingNotification() {
		createAlarmChannel();
		createCallChannel();
		final boolean resumed = AlarmActivity.resumed;
		Intent open = new Intent(context, AlarmActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

		PendingIntent pOpen = PendingIntent.getActivity(context, 9, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent ok = new Intent(context, GuardService.class).setAction("sic_ok");
		PendingIntent pOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? ApiCompat.okActionIntent(context, ok)
				: PendingIntent.getService(context, 10, ok, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Seconds left, clamped at 0; a deadline 29.6 s ahead shows 29 because of integer
		// division.
		long secLeft = Math.max(0, (deadlineMillis - System.currentTimeMillis()) / 1000);
		String title;
		if (stage == 1) title = "Controllo: tutto ok?";
		else if (stage == 2 && "Nessuna risposta al controllo".equals(reason)) title = "Controllo periodico: stai bene?";
		else title = "Uomo a terra! Stai bene?";
		Context ctx = context;
		final Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? ApiCompat.notificationBuilder(ctx, resumed ? "grgpg_sos_q" : "grgpg_sos")
				: new Notification.Builder(ctx);
		String text;
		if (stage == 1) {
			text = "Rispondi OK entro " + secLeft + " s";
		} else {
			// Call together with sms or avviso gives the combined text; call alone gives the call
			// text; sms alone gives the SMS text; avviso alone gives the ready text. With nothing
			// enabled, sms is assumed.
			boolean sms = isActionEnabled(context, "sms");
			boolean avviso = isActionEnabled(context, "avviso");
			boolean call = isActionEnabled(context, "call");
			if (!sms && !avviso && !call) sms = true;
			String summary;
			if (call) summary = (sms || avviso) ? "SMS + chiamata di emergenza" : "Chiamata di emergenza";
			else summary = sms ? "SMS di emergenza" : "SMS di emergenza pronto";
			text = summary + " tra " + secLeft + " s";
		}
		nb.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentTitle(title)
				.setContentText(text)
				.setCategory(Notification.CATEGORY_ALARM)
				.setPriority(resumed ? Notification.PRIORITY_LOW : Notification.PRIORITY_MAX)
				.setOngoing(true).setOnlyAlertOnce(true)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setContentIntent(pOpen)
				.addAction(new Notification.Action.Builder(null, stage == 1 ? "OK" : "STO BENE", pOk).build());

		// Full-screen intent and maximum priority apply only when AlarmActivity is not already in
		// front.
		if (!resumed) nb.setFullScreenIntent(pOpen, true);
		// Durante il pre-allarme, se ci sono numeri SMS: pulsante per
		// inviare subito l'SMS invece di attendere il countdown.
		if (stage == 2 && getSmsNumbers(context).length > 0) {
			Intent now = new Intent(context, GuardService.class).setAction("sic_sms");
			PendingIntent pNow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? ApiCompat.smsActionIntent(context, now)
					: PendingIntent.getService(context, 12, now, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			nb.addAction(new Notification.Action.Builder(null, "INVIA SMS ORA", pNow).build());
		}

		// Diagnostica SILENZIOSA: senza il permesso full-screen (Android 14+)
		// l'allarme finisce solo come notifica in tendina; lo annotiamo nel LOG.
		if (Build.VERSION.SDK_INT >= 34 && !fullScreenChecked) {
			fullScreenChecked = true;
			try {
				NotificationManager nm = context.getSystemService(NotificationManager.class);
				if (!nm.canUseFullScreenIntent())
					logEvent(context, "Schermo intero NON consentito da Android: allarme solo in notifica (Impostazioni → Permessi → Notifiche a schermo intero)");
			} catch (Throwable ignored) {
			}
		}

		// While AlarmActivity is resumed nothing is posted and the alarm notifications are cleared
		// once. The flag is reset below once the activity leaves the front, so the next resume
		// clears them again.
		if (resumed) {
			if (!alarmChannelCleared) {
				alarmChannelCleared = true;
				cancelNotifications(context);
			}
			return;
		}
		alarmChannelCleared = false;
		try {
			context.getSystemService(NotificationManager.class).notify(77, nb.build());
		} catch (Exception ignored) {
		}
		// The activity opens directly unless it is already in front. During a call or bodycam
		// recording it opens only when ScheduleHelper.mainResumed is true.
		if (!AlarmActivity.resumed && (ScheduleHelper.mainResumed || !isInCall(context))) {
			try {
				context.startActivity(open);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * true se il telefono squilla o e' in chiamata, o se la bodycam registra.
	 */
	public static boolean isInCall(Context ctx) {
		// Bodycam recording counts as busy before the audio mode is read; any failure reading the
		// mode counts as not busy.
		if (BodycamService.recording) return true;
		try {
			int mode = ctx.getSystemService(AudioManager.class).getMode();
			return mode == AudioManager.MODE_RINGTONE
					|| mode == AudioManager.MODE_IN_CALL
					|| mode == AudioManager.MODE_CALL_SCREENING;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rileva CADUTA LIBERA → IMPATTO → IMMOBILITÀ dall'accelerometro.
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// No detection runs while a check or pre-alarm is active.
		if (stage != 0) return;
		long now = System.currentTimeMillis();
		float[] values = event.values;
		float ax = values[0];
		float ay = values[1];
		float az = values[2];
		// Length of the acceleration vector; for example, values (0, 0, 9.8) give 9.8.
		double magnitude = Math.sqrt(az * az + (ay * ay + ax * ax));
		buf[bufIdx] = magnitude;
		bufIdx = (bufIdx + 1) % buf.length;
		if (bufCount < buf.length) bufCount++;

		// The standard deviation is recomputed over the whole buffer on every sample. The phone
		// counts as still only once 20 samples exist and the deviation is under 0.35.
		double sum = 0;
		for (int i = 0; i < bufCount; i++) sum += buf[i];
		double mean = sum / bufCount;
		double sq = 0;
		for (int i = 0; i < bufCount; i++) {
			double v = buf[i];
			sq = (v - mean) * (v - mean) + sq;
		}
		boolean still = bufCount == buf.length && Math.sqrt(sq / bufCount) < 0.35;
		// Any movement allows the immobility alarm again.
		if (!still && bufCount == buf.length) alarmFired = false;

		long freeFallStart = freeFallStartMs;
		if (magnitude < threshFall) {
			if (freeFallStart == 0) freeFallStartMs = now;
		} else {
			// Trace: magnitude 1 at t=0 starts the timer. A reading of 10 at t=250 ends a 250 ms
			// fall, longer than 200, so impactEndMs becomes -250, and the start time is cleared.
			if (freeFallStart != 0 && now - freeFallStart >= freeFallMinMs && impactEndMs == 0) {
				// caduta libera conclusa: in attesa dell'urto (valore negativo = inizio attesa)
				impactEndMs = -now;
			}
			// Any reading from threshFall up clears the timer, so a dip shorter than freeFallMinMs
			// is not counted as a fall.
			freeFallStartMs = 0;
		}

		long impact = impactEndMs;
		// impact + now equals the time since waiting began. With impactEndMs = -250, a sample at
		// t=1800 with no reading above 25 abandons the fall.
		if (impact < 0) {
			if (magnitude > threshImpact) {
				impactEndMs = now;
				freeFallStartMs = 0;
				fallCount = 0;
				varSum = 0;
				varSumSq = 0;
				Log.i(TAG, "Impatto rilevato");
			} else if (impact + now > 1500L) {
				impactEndMs = 0;
				freeFallStartMs = 0;
			}
		} else if (impact > 0) {
			// Samples from the first 500 ms after the impact are skipped, and later ones are
			// summed. Once 1500 ms have passed the deviation decides: under 2.5 m/s² starts the
			// pre-alarm; otherwise the fall is dropped.
			if (now - impact > 500) {
				fallCount++;
				varSum += magnitude;
				varSumSq = magnitude * magnitude + varSumSq;
			}
			if (now - impact > impactMinMs) {
				int count = fallCount;
				double avg = count > 0 ? varSum / count : 0.0;
				// Uses E[x²] minus mean², clamped at 0 against rounding. With fewer than two
				// samples the deviation counts as 0, which triggers the pre-alarm.
				double std = count > 1 ? Math.sqrt(Math.max(0.0, varSumSq / count - avg * avg)) : 0.0;
				impactEndMs = 0;
				if (std < 2.5) {
					triggerPreAlarm("Uomo a terra");
					return;
				}
			}
		}

		// Flat means gravity lies almost entirely on z, as when the phone lies face up or face
		// down.
		boolean flat = Math.abs(az) > 8.6 && Math.abs(ax) < 2.5 && Math.abs(ay) < 2.5;
		// The stretch restarts on any non-still or non-flat sample. After 60 s the pre-alarm fires
		// once, and alarmFired blocks repeats until the phone moves.
		if (still && flat && !alarmFired) {
			long immobileStart = immobileStartMs;
			if (immobileStart == 0) {
				immobileStartMs = now;
			} else if (now - immobileStart >= immobilityMs) {
				immobileStartMs = 0;
				alarmFired = true;
				triggerPreAlarm("Uomo a terra");
			}
		} else {
			immobileStartMs = 0;
		}
	}

	/**
	 * Stop completo: sensori, controllo periodico e allarme.
	 */
	public final void stopAll() {
		// Order: sensors off, scheduled checks cancelled, alarm reset, then the saved deadline
		// removed so no stale check is resumed.
		stopSensing();
		cancelScheduledControl();
		resetAlarm(false);
		context.getSharedPreferences("grgpg", Context.MODE_PRIVATE).edit().remove("ctrl_next").apply();
	}

	public final void stopSensing() {
		if (!sensing) return;
		sensing = false;

		try {
			sm.unregisterListener(this);
		} catch (Exception ignored) {
		}
		if (sensorWakeLock != null && sensorWakeLock.isHeld()) sensorWakeLock.release();
	}

	public final void triggerPreAlarm(String motivo) {
		// A second trigger during the pre-alarm is ignored, so the deadline is not pushed back; a
		// stage-1 check is replaced.
		if (stage == 2) return;
		// A new alarm lets cancelNotifications remove id 79 again.
		keepAlarmNotification = false;
		stage = 2;
		reason = motivo;
		deadlineMillis = System.currentTimeMillis() + 30000L;
		Log.i(TAG, "Pre-allarme: " + motivo);
		logEvent(context, "Pre-allarme: " + motivo);
		Context ctx = context;
		if (alarmWl == null) {
			alarmWl = ctx.getSystemService(PowerManager.class)
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "grgpg:sic");
			alarmWl.setReferenceCounted(false);
		}
		// Not reference-counted, so each trigger re-arms a single 180 s hold.
		alarmWl.acquire(180_000);
		nextPromptTime = 0;
		tonesMutedUntil = 0;
		// Stage, reason and deadline are set first because the notification reads them for its
		// title and countdown.
		showOngoingNotification();

		// Lo schermo acceso rende visibile il countdown + bottone "STO BENE".
		acquireScreenWake();
		raiseVolume();
		// Removing the task before posting it keeps a single tick chain running.
		h.removeCallbacks(preAlarmTask);
		h.post(preAlarmTask);
		AlarmSound.start(ctx, "sic", null);
	}
}
