package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.VibrationEffect;

// Helper senza stato per le chiamate da Android 8 in poi: canali del servizio e dell'allarme, builder, PendingIntent, vibrazioni.
public abstract class ApiCompat {

	/**
	 * Returns null if the guard service channel was never created.
	 */
	public static NotificationChannel getChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_servizio");
	}

	public static NotificationChannel createServiceChannel() {
		// Low importance keeps the ongoing service notification silent.
		return new NotificationChannel("grgpg_servizio",
				"Servizio di turno", NotificationManager.IMPORTANCE_LOW);
	}

	public static Notification.Builder newNotificationBuilder(Context context) {
		return new Notification.Builder(context, "grgpg_servizio");
	}

	public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// Exported, because the side-key broadcasts come from other apps. The flag exists from
		// API 33.
		context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
	}

	public static VibrationEffect waveform(long[] pattern) {
		// Repeat index -1 plays the pattern once.
		return VibrationEffect.createWaveform(pattern, -1);
	}

	public static VibrationEffect createWaveform(long[] timings, int[] amplitudes) {
		return VibrationEffect.createWaveform(timings, amplitudes, -1);
	}

	/**
	 * Returns null if the channel was never created.
	 */
	public static NotificationChannel findAlarmChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_sos");
	}

	public static NotificationChannel newAlarmChannel() {
		return new NotificationChannel("grgpg_sos",
				"Allarme uomo a terra e controllo", NotificationManager.IMPORTANCE_HIGH);
	}

	public static NotificationChannel findCallChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_sos_q");
	}

	public static NotificationChannel newCallChannel() {
		// Low importance: used while AlarmActivity is already in front.
		return new NotificationChannel("grgpg_sos_q",
				"Allarme con schermata aperta", NotificationManager.IMPORTANCE_LOW);
	}

	public static void configureChannel(NotificationChannel channel) {
		channel.enableVibration(true);
	}

	public static void configureAlarmChannel(NotificationChannel channel) {
		// Lets the alarm through Do Not Disturb.
		channel.setBypassDnd(true);
	}

	public static Notification.Builder notificationBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}

	public static PendingIntent okActionIntent(Context context, Intent intent) {
		// Request codes 10 and 12 are the same as those of the getService branches before API 26.
		return PendingIntent.getForegroundService(context, 10, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static PendingIntent smsActionIntent(Context context, Intent intent) {
		return PendingIntent.getForegroundService(context, 12, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void lowerChannelPriority(Notification.Builder builder) {
		// Moves the notification to the quiet alarm channel.
		builder.setChannelId("grgpg_sos_q");
	}

	public static void setTimeoutAfter(Notification.Builder builder, long ms) {
		builder.setTimeoutAfter(ms);
	}
}
