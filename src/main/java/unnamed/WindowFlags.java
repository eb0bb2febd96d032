/*
 * Static wrappers around the Activity methods setShowWhenLocked and setTurnScreenOn, both from API
 * 27, for the alarm, quick bodycam and main activities. Only MainActivity has methods that also
 * switch the flags off, so its flags can be set and later cleared.
 */
package unnamed;

import it.evmedex.turnigrgpg.AlarmActivity;
import it.evmedex.turnigrgpg.BodycamQuickActivity;
import it.evmedex.turnigrgpg.MainActivity;

/**
 * Classe accessoria con solo metodi static: imposta i flag di finestra
 * showWhenLocked e turnScreenOn sulle activity.
 */
public abstract class WindowFlags {

	public static void enableShowWhenLockedAlarm(AlarmActivity activity) {
		// setShowWhenLocked(true) lets the activity appear above the lock screen without unlocking
		// it.
		activity.setShowWhenLocked(true);
	}

	public static void enableShowWhenLockedBodycam(BodycamQuickActivity activity) {
		activity.setShowWhenLocked(true);
	}

	public static void enableShowWhenLockedMain(MainActivity activity) {
		activity.setShowWhenLocked(true);
	}

	public static void enableTurnScreenOnAlarm(AlarmActivity activity) {
		activity.setTurnScreenOn(true);
	}

	public static void enableTurnScreenOnBodycam(BodycamQuickActivity activity) {
		activity.setTurnScreenOn(true);
	}

	public static void disableShowWhenLockedMain(MainActivity activity) {
		activity.setShowWhenLocked(false);
	}

	public static void disableTurnScreenOnMain(MainActivity activity) {
		activity.setTurnScreenOn(false);
	}

	public static void enableTurnScreenOnMain(MainActivity activity) {
		activity.setTurnScreenOn(true);
	}
}
