/*
 * Runs as a foreground service that keeps one live instance in a static field. Each "ev" alarm
 * speaks the time signal and the end-of-shift warning; the service then re-arms a single alarm and
 * drives the repeating beep and fall and control monitoring. The static entry points (sendAction,
 * start, stop, refresh) either call straight into that instance or start the service with the
 * action as the intent action. onStartCommand then handles the same actions. Every path first
 * checks the "logged" flag in the "grgpg" preferences and shuts everything down when it is false.
 * Once-only announcements are kept apart by the "slot" and "fine_last" preference keys.
 */
package it.evmedex.turnigrgpg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import unnamed.ApiCompat;
import unnamed.FallAlarmController;
import unnamed.GuardTask;
import unnamed.NotificationHelper;
import unnamed.AlarmSound;
import unnamed.ScheduleHelper;
import unnamed.ServiceNotifier;
import unnamed.Shift;
import unnamed.SpeechManager;
import unnamed.WidgetTask;
import unnamed.WidgetUpdateReceiver;

public class GuardService extends Service {
    /**
     * Set true in onCreate and false in onDestroy.
     */
    public static volatile boolean running = false;

    /**
     * All tasks of this service (init, beep and each GuardTask) are posted to this main-thread
     * handler. onDestroy removes every one of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while beepTask has been posted, so scheduleNext posts it only once.
     */
    public boolean beepActive = false;
    /**
     * Created on first use in scheduleNext and held for at most 14 hours while beeping. stopBeep
     * releases it.
     */
    public PowerManager.WakeLock wakeLock;
    public final WidgetTask initTask = new WidgetTask(this, 0);
    public final WidgetTask beepTask = new WidgetTask(this, 1);
    public final WidgetUpdateReceiver screenReceiver = new WidgetUpdateReceiver();

    /**
     * Set in onCreate and cleared in onDestroy. While it is non-null, the static methods act on
     * the service directly instead of starting it.
     */
    public static GuardService instance = null;

    /**
     * When logged out, everything is stopped instead. "ev" and "ctrl" get their own handling, and
     * every action, including unknown ones, ends with scheduleNext.
     */
    public static void sendAction(Context c, String action) {
        if (c == null)
            return;
        if (!c.getSharedPreferences("grgpg", 0).getBoolean("logged", false)) {
            stop(c);
            return;
        }
        GuardService s = instance;
        if (s != null) {
            if ("ev".equals(action))
                s.handleEvent();
            if ("ctrl".equals(action))
                FallAlarmController.getInstance(s).checkControlDue();
            s.scheduleNext();
        } else {
            // When no instance exists, the service is started with the action so that
            // onStartCommand can run it. If starting throws, a "ctrl" check still runs with the
            // caller's context; other actions are dropped.
            try {
                Intent intent = new Intent(c, GuardService.class).setAction(action);
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundServiceCompat(c, intent);
                } else {
                    c.startService(intent);
                }
            } catch (Exception ignored) {
                if ("ctrl".equals(action))
                    FallAlarmController.getInstance(c).checkControlDue();
            }
        }
    }

    /**
     * Does nothing when the service is not running; otherwise GuardTask 0 runs on the main thread.
     */
    public static void refresh() {
        GuardService s = instance;
        if (s != null) {
            s.handler.post(new GuardTask(s, 0));
        }
    }

    public static void start(Context c) {
        if (c == null)
            return;
        if (!c.getSharedPreferences("grgpg", 0).getBoolean("logged", false))
            return;
        try {
            // onStartCommand has no branch for "rf", so this start only brings up the notification
            // and calls scheduleNext.
            Intent i = new Intent(c, GuardService.class).setAction("rf");
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundServiceCompat(c, i);
            } else {
                c.startService(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancelling needs the same request code (7), action and flags used in scheduleNext, so that
     * the PendingIntent matches the pending alarm. When no instance exists, the widgets are
     * refreshed here, since no GuardTask can run.
     */
    public static void stop(Context c) {
        try {
            ((AlarmManager) c.getSystemService(AlarmManager.class)).cancel(PendingIntent.getBroadcast(c, 7,
                    new Intent(c, AlarmReceiver.class).setAction("ev"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception ignored) {
        }
        FallAlarmController.getInstance(c).stopAll();
        GuardService s = instance;
        if (s != null) {
            s.handler.post(new GuardTask(s, 2));
        } else {
            WidgetProvider.updateAll(c);
        }
    }

    /**
     * Creates the service channel only on Android 8+ and only when ApiCompat finds none. Errors
     * are ignored.
     */
    public final void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        try {
            NotificationManager mgr = this.getSystemService(NotificationManager.class);
            if (ApiCompat.getChannel(mgr) == null) {
                NotificationChannel channel = ApiCompat.createServiceChannel();
                NotificationHelper.hideChannelBadge(channel);
                mgr.createNotificationChannel(channel);
            }
        } catch (Exception ignored) {
        }
    }

    public final void startAsForeground() {
        ensureChannel();
        // Tapping the ongoing notification opens MainActivity in a new task.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = (Build.VERSION.SDK_INT >= 26 ? ApiCompat.newNotificationBuilder(this)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_stat_grgpg).setContentTitle("Turni ACME attivo")
                .setContentText("Segnale orario e avvisi di servizio attivi").setOngoing(true)
                .setContentIntent(pi).build();
        // On Android 14+ the service type is passed explicitly. If the typed start throws, it is
        // retried through the untyped helper, and a second failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Con uomo a terra, controllo o numeri SMS e il permesso di posizione serve
            // anche il tipo LOCATION.
            int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            // Location is added only when at least one of these features is configured and fine
            // location is already granted.
            boolean smsNeedsLoc = FallAlarmController.isEnabled(this, "uat") || FallAlarmController.isEnabled(this, "ctrl")
                    || FallAlarmController.getSmsNumbers(this).length > 0;
            if (smsNeedsLoc && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }
            try {
                ServiceNotifier.startGuardForegroundWithType(this, n, serviceType);
            } catch (Exception ignored2) {
                try {
                    ServiceNotifier.startGuardForeground(this, n);
                } catch (Exception e) {
                    Log.w("ACME", "startForeground", e);
                }
            }
        } else {
            try {
                startForeground(1, n);
            } catch (Exception e) {
                Log.w("ACME", "startForeground", e);
            }
        }
    }

    /**
     * The partial wake lock expires by itself after 20 s and is never released explicitly.
     */
    public final void handleEvent() {
        if (!getSharedPreferences("grgpg", 0).getBoolean("logged", false))
            return;
        this.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:ev")
                .acquire(20000L);
        // "now" is compared against shift bounds in milliseconds, while cal gives the wall-clock
        // fields for the time signal.
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        // At 14:37, r = 7 and slotStart = 30, so the key ends "-14-30".
        int min = cal.get(Calendar.MINUTE), r = min % 30;
        SharedPreferences p = getSharedPreferences("grgpg", 0);
        // Segnale orario nei primi 10 minuti di ogni mezz'ora, una sola volta per slot.
        if (ScheduleHelper.isOptionEnabled(this, "segnale") && r < 10) {
            int slotStart = min - r;
            // The key is year, day of year, hour and slot start. Events at 14:31 and 14:38 share
            // "…-14-30", so only the first one speaks. The key is saved before speaking.
            String m = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.DAY_OF_YEAR) + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-" + slotStart;
            if (!m.equals(p.getString("slot", ""))) {
                p.edit().putString("slot", m).apply();
                SpeechManager.getInstance(this).speakIfEnabled(timeAnnouncement(cal, r, slotStart));
            }
        }
        // Avviso di fine servizio (solo turni oltre 30 min), una volta per turno.
        if (ScheduleHelper.isOptionEnabled(this, "avviso_fine")) {
            // Only the first shift that is running, has at most 30 minutes plus 5 s left and lasts
            // over 30 minutes is considered. The 5 s lets an alarm that fires slightly before the
            // 30-minute mark still count. For a 08:00–14:00 shift, an event at 13:30:03 leaves
            // 29:57, so it warns once, keyed by the end time in "fine_last".
            ArrayList<Shift> slots = ScheduleHelper.getSlotsAroundToday(this);
            for (Shift s : slots) {
                long remaining = s.endMillis - now;
                if (now >= s.startMillis && remaining > 0 && remaining <= 30 * 60 * 1000L + 5000
                        && s.endMillis - s.startMillis > 30 * 60 * 1000L) {
                    String key = String.valueOf(s.endMillis);
                    if (!key.equals(p.getString("fine_last", ""))) {
                        p.edit().putString("fine_last", key).apply();
                        // Al :00 e al :30 l'avviso vocale viene rinviato di qualche secondo
                        boolean segnaleInOnda = min == 0 || min == 30;
                        handler.postDelayed(new GuardTask(this, 1),
                                segnaleInOnda ? 4500L : 0L);
                    }
                    break;
                }
            }
        }
    }

    // Frase del segnale orario: level 0 = inizio esatto dello slot, altrimenti con i minuti.
    private static String timeAnnouncement(Calendar c, int level, int slotStart) {
        String hours;
        int h = c.get(Calendar.HOUR_OF_DAY);
        String hw = ScheduleHelper.NUMBER_WORDS[h];
        // Adds " e trenta" when the slot starts at :30. For example, 13:30 with level 0 gives
        // "Sono le ore " plus the word for 13 plus " e trenta".
        String half = slotStart != 0 ? " e trenta" : "";
        if (level == 0) {
            if (h == 0) hours = "È mezzanotte" + (slotStart != 0 ? " e trenta" : "");
            else if (h == 1) hours = "È l'una" + half;
            else hours = "Sono le ore " + hw + half;
            return hours;
        }
        // Minute words come from the table only below 24. From 24 onward, the minutes are
        // written as digits.
        String r = c.get(Calendar.MINUTE) == 1 ? " e un minuto"
                : c.get(Calendar.MINUTE) < 24 ? " e " + ScheduleHelper.NUMBER_WORDS[c.get(Calendar.MINUTE)]
                        : " e " + c.get(Calendar.MINUTE);
        if (h == 0) hours = "È mezzanotte" + r;
        else if (h == 1) hours = "È l'una" + r;
        else hours = "Sono le ore " + hw + r;
        return hours;
    }

    public final void scheduleNext() {
        if (!getSharedPreferences("grgpg", 0).getBoolean("logged", false)) {
            stop(this);
            return;
        }
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int min = cal.get(Calendar.MINUTE);
        // Prossima sveglia al prossimo :00 o :30.
        cal.set(Calendar.MINUTE, min < 30 ? 30 : 0);
        if (min >= 30)
            cal.add(Calendar.HOUR_OF_DAY, 1);
        long next = cal.getTimeInMillis();
        // anticipa la sveglia all'avviso di fine turno (30 minuti prima della fine)
        if (ScheduleHelper.isOptionEnabled(this, "avviso_fine")) {
            // The wake-up is moved earlier to 30 minutes before a shift ends, if that moment lies
            // over 1 s ahead and before the half-hour mark. For a shift ending 14:50, checked at
            // 14:05, the alarm becomes 14:20, where handleEvent finds exactly 30 minutes left.
            ArrayList<Shift> wake = ScheduleHelper.getSlotsAroundToday(this);
            wake.addAll(ScheduleHelper.getSlotsForDay(ScheduleHelper.loadData(this), 1));
            for (Shift s : wake) {
                long t = s.endMillis - 30 * 60 * 1000L;
                if (t > now + 1000 && t < next && s.endMillis - s.startMillis > 30 * 60 * 1000L)
                    next = t;
            }
        }
        AlarmManager am = ((AlarmManager) this.getSystemService(AlarmManager.class));
        // Request code 7 with FLAG_UPDATE_CURRENT replaces the previous alarm, so only one "ev"
        // alarm is ever pending.
        PendingIntent pi = PendingIntent.getBroadcast(this, 7,
                new Intent(this, AlarmReceiver.class).setAction("ev"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Sveglia esatta se il permesso c'è, altrimenti setAndAllowWhileIdle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } catch (SecurityException e) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
        } else {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } catch (SecurityException e) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
        }
        // The beep starts once: the flag is set, the wake lock is created if needed and taken with
        // a 14-hour timeout, and beepTask is posted. If the beep is already on and still wanted,
        // nothing changes.
        if (isActive() && !beepActive) {
            beepActive = true;
            if (wakeLock == null)
                wakeLock = this.getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:beep");
            if (!wakeLock.isHeld())
                wakeLock.acquire(14 * 60 * 60 * 1000L);
            handler.post(beepTask);
        } else if (!isActive()) {
            stopBeep();
        }
        // (Ri)aggiorna uomo a terra e controllo in base a impostazioni, accesso e turno.
        FallAlarmController fc = FallAlarmController.getInstance(this);
        // sensibilità uomo a terra → impulso / tempo di conferma (fermo)
        String sens = ScheduleHelper.getDataString(fc.context, "ugl_uat_sens");
        // "alta" gives the lowest impact threshold and shortest times (17.5 and 30000). "bassa"
        // gives the highest (32.5 and 120000). Any other or missing value gets the middle values
        // (25.0 and 60000).
        if ("alta".equals(sens)) {
            fc.threshFall = 3.5;
            fc.freeFallMinMs = 120;
            fc.threshImpact = 17.5;
            fc.impactMinMs = 1000;
            fc.immobilityMs = 30000;
        } else {
            fc.threshFall = 3.0;
            if ("bassa".equals(sens)) {
                fc.freeFallMinMs = 300;
                fc.threshImpact = 32.5;
                fc.impactMinMs = 2000;
                fc.immobilityMs = 120000;
            } else {
                fc.freeFallMinMs = 200;
                fc.threshImpact = 25.0;
                fc.impactMinMs = 1500;
                fc.immobilityMs = 60000;
            }
        }
        // Both monitors need a login and a current shift, so they stop by themselves outside shift
        // hours.
        boolean onDuty = ScheduleHelper.getPrefs(fc.context).getBoolean("logged", false)
                && ScheduleHelper.getCurrentSlot(fc.context) != null;
        boolean wantUat = onDuty && FallAlarmController.isEnabled(fc.context, "uat");
        boolean wantCtrl = onDuty && FallAlarmController.isEnabled(fc.context, "ctrl");
        if (wantUat) {
            // The accelerometer is registered only once, using the `sensing` flag, with a 50000 µs
            // sampling period on the controller's handler. With no accelerometer, `sensing` stays
            // false and registration is tried again on the next call.
            if (!fc.sensing) {
                Context ctx = fc.context;
                fc.sm = ctx.getSystemService(SensorManager.class);
                Sensor accel = fc.sm == null ? null : fc.sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (accel != null) {
                    fc.sm.registerListener(fc, accel, 50000, fc.h);
                    if (fc.sensorWakeLock == null) {
                        fc.sensorWakeLock = ctx.getSystemService(PowerManager.class)
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:uat");
                        // Without reference counting, repeated acquire calls do not stack, and one
                        // release frees the lock.
                        fc.sensorWakeLock.setReferenceCounted(false);
                    }
                    fc.sensorWakeLock.acquire(14 * 60 * 60 * 1000L);
                    fc.sensing = true;
                    // The fall-detection timers and the sample buffer are cleared, so a new
                    // session starts from empty.
                    fc.freeFallStartMs = 0;
                    fc.impactEndMs = 0;
                    fc.immobileStartMs = 0;
                    fc.bufIdx = 0;
                    fc.bufCount = 0;
                    System.currentTimeMillis();
                    Log.i("ACME-SIC", "Uomo a terra attivo");
                }
            }
        } else {
            fc.stopSensing();
        }
        if (wantCtrl) {
            fc.scheduleControl(false);
        } else {
            // The stored next-control time is removed along with the scheduled control.
            fc.cancelScheduledControl();
            fc.context.getSharedPreferences("grgpg", 0).edit().remove("ctrl_next").apply();
        }
        // Con il controllo disattivato, un allarme allo stadio 1 ancora in attesa viene chiuso.
        if (FallAlarmController.stage == 1 && !wantCtrl && !fc.testCheckRunning)
            fc.resetAlarm(false);
        WidgetProvider.updateAll(this);
    }

    /**
     * The beep runs only when logged in, "home" is set, the "bip" option is on and
     * ScheduleHelper.mainResumed is false.
     */
    public final boolean isActive() {
        return ScheduleHelper.getPrefs(this).getBoolean("logged", false)
                && !ScheduleHelper.mainResumed
                && this.getSharedPreferences("grgpg", 0).getBoolean("home", false)
                && ScheduleHelper.isOptionEnabled(this, "bip");
    }

    /**
     * Each step checks the current state, so the method can be called when no beep is running.
     */
    public final void stopBeep() {
        beepActive = false;
        handler.removeCallbacks(beepTask);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    public final int onStartCommand(Intent i, int f, int id) {
        // Runs first on every start, so the notification is up before any other work.
        startAsForeground();
        // Conferma "tutto a posto" dalla notifica
        if (i != null && "sic_ok".equals(i.getAction()))
            FallAlarmController.getInstance(this).resetAlarm(true);
        // Invio immediato dell'SMS, solo con un allarme in corso
        if (i != null && "sic_sms".equals(i.getAction()) && FallAlarmController.stage != 0)
            FallAlarmController.getInstance(this).sendSmsNow();
        // When logged out, the "ev" alarm is cancelled, the beep and the notification are removed,
        // and START_NOT_STICKY keeps the system from recreating the service.
        if (!getSharedPreferences("grgpg", 0).getBoolean("logged", false)) {
            try {
                ((AlarmManager) this.getSystemService(AlarmManager.class)).cancel(PendingIntent.getBroadcast(this, 7,
                        new Intent(this, AlarmReceiver.class).setAction("ev"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception ignored) {
            }
            stopBeep();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // With START_STICKY the system may restart the service with a null intent. In that case
        // only scheduleNext runs.
        if (i != null && "ev".equals(i.getAction()))
            handleEvent();
        if (i != null && "ctrl".equals(i.getAction()))
            FallAlarmController.getInstance(this).checkControlDue();
        scheduleNext();
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent i) {
        // Binding is not supported; clients use the static methods.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // instance and running are set before anything else, so static calls made during the
        // remaining setup already reach this object.
        instance = this;
        running = true;
        ensureChannel();
        startAsForeground();
        SpeechManager.getInstance(this);
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_TIME_CHANGED);
        f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // The receiver is registered for screen-on, unlock and clock or timezone changes. On
        // Android 13+ this goes through the compat helper.
        if (Build.VERSION.SDK_INT >= 33)
            ApiCompat.registerReceiverCompat(this, screenReceiver, f);
        else
            this.registerReceiver(screenReceiver, f);
        // il resto dell'inizializzazione gira fuori dall'onCreate
        handler.post(initTask);
    }

    @Override
    public final void onDestroy() {
        // The flags are cleared before the cleanup, so static calls stop routing here. Removing
        // every handler message also drops pending GuardTasks, delayed warnings and beepTask. The
        // widgets are updated last, after running is false.
        AlarmSound.reset();
        running = false;
        instance = null;
        stopBeep();
        FallAlarmController.getInstance(this).stopAll();
        handler.removeCallbacksAndMessages(null);
        try {
            this.unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        WidgetProvider.updateAll(this);
        super.onDestroy();
    }
}
