/*
 * Static helpers that build the app's notification channels, look them up, create
 * Notification.Builders bound to them, and start foreground services directly or through
 * PendingIntents. Channels and builders are paired only by matching id strings, so each builder's
 * id must equal that of a channel registered with NotificationManager. The setters for sound,
 * vibration, badge, description and lockscreen visibility act on a channel object and only matter
 * if called before that channel is registered.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

import it.evmedex.turnigrgpg.BodycamQuickActivity;

// Helper senza stato per canali di notifica, builder, PendingIntent e avvio di servizi in primo piano.
public abstract class NotificationHelper {

	public static Notification.Builder newCamWatchBuilder(Context context) {
		return new Notification.Builder(context, "grgpg_camwatch");
	}

	/**
	 * High importance lets notifications on this channel pop up on screen; the bodycam and watch
	 * channels use low importance, which shows them without sound or heads-up.
	 */
	public static NotificationChannel createCamWatchAlarmChannel() {
		return new NotificationChannel("grgpg_camwatch_al",
				"Allarme Radar / conducente", NotificationManager.IMPORTANCE_HIGH);
	}

	public static void muteChannelSound(NotificationChannel channel) {
		channel.setSound(null, null);
	}

	public static void setCalendarChannelDescription(NotificationChannel channel) {
		channel.setDescription("Promemoria dei corsi nel calendario");
	}

	public static Notification.Builder newAnnouncementsBuilder(Context context) {
		return new Notification.Builder(context, "grgpg_annunci");
	}

	public static NotificationChannel createAnnouncementsChannel() {
		return new NotificationChannel("grgpg_annunci",
				"Inizio e fine turno", NotificationManager.IMPORTANCE_HIGH);
	}

	/**
	 * Returns null while no channel with this id has been created.
	 */
	public static NotificationChannel getBodycamChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_bodycam");
	}

	public static PendingIntent createBodycamServicePendingIntent(Context context, Intent intent) {
		// Request code 44 keeps this PendingIntent apart from the quick-bodycam one with code 41;
		// FLAG_UPDATE_CURRENT swaps in the new extras on a matching existing intent, and
		// FLAG_IMMUTABLE stops the receiver from altering it.
		return PendingIntent.getForegroundService(context, 44, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static VibrationEffect createVibrationWaveform(long[] pat) {
		// Repeat index 0 loops the whole pattern from its start until the vibration is cancelled;
		// pat alternates off and on durations in milliseconds, starting with an off period.
		return VibrationEffect.createWaveform(pat, 0);
	}

	public static void setAnnouncementsDescription(NotificationChannel channel) {
		channel.setDescription("Annunci di inizio e fine turno");
	}

	public static void startForegroundServiceCompat(Context context, Intent intent) {
		// startForegroundService needs API 26 or later, and the started service must call
		// startForeground soon after or the system stops it with an error.
		context.startForegroundService(intent);
	}

	public static void startQuickBodycamService(BodycamQuickActivity activity, Intent intent) {
		activity.startForegroundService(intent);
	}

	public static Notification.Builder newQuickBodycamBuilder(Context context) {
		return new Notification.Builder(context, "grgpg_bodycam_rapida");
	}

	public static NotificationChannel createBodycamChannel() {
		return new NotificationChannel("grgpg_bodycam",
				"Bodycam", NotificationManager.IMPORTANCE_LOW);
	}

	public static NotificationChannel getQuickBodycamChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_bodycam_rapida");
	}

	public static PendingIntent createQuickBodycamPendingIntent(Context context, Intent intent) {
		return PendingIntent.getForegroundService(context, 41, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void enableChannelVibration(NotificationChannel channel) {
		channel.enableVibration(true);
	}

	public static void disableVibration(NotificationChannel channel) {
		channel.enableVibration(false);
	}

	public static Notification.Builder newBodycamBuilder(Context context) {
		return new Notification.Builder(context, "grgpg_bodycam");
	}

	public static NotificationChannel createQuickBodycamChannel() {
		return new NotificationChannel("grgpg_bodycam_rapida",
				"Avvio rapido bodycam", NotificationManager.IMPORTANCE_LOW);
	}

	public static NotificationChannel getCamWatchChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_camwatch");
	}

	public static void setLockscreenVisibilityPublic(NotificationChannel channel) {
		// 1 is Notification.VISIBILITY_PUBLIC, so the full notification content shows on the lock
		// screen.
		channel.setLockscreenVisibility(1);
	}

	public static Notification.Builder newCamWatchAlarmBuilder(Context context) {
		return new Notification.Builder(context, "grgpg_camwatch_al");
	}

	public static NotificationChannel createCamWatchChannel() {
		return new NotificationChannel("grgpg_camwatch",
				"Radar e Rilevatore conducente", NotificationManager.IMPORTANCE_LOW);
	}

	public static NotificationChannel getCamWatchAlarmChannel(NotificationManager nm) {
		return nm.getNotificationChannel("grgpg_camwatch_al");
	}

	public static void hideChannelBadge(NotificationChannel channel) {
		channel.setShowBadge(false);
	}

	/**
	 * Must run before the channel is passed to createNotificationChannel, because the app cannot
	 * change the sound of a channel that already exists.
	 */
	public static void prepareChannel(NotificationChannel channel) {
		// The alarm channels stay silent: the app plays its own alarm sound.
		muteChannelSound(channel);
	}

	public static void finishChannel(NotificationChannel channel) {
		setLockscreenVisibilityPublic(channel);
	}
}
