package unnamed;

import android.media.Ringtone;

// Helper senza stato per le suonerie.
public abstract class RingtoneHelper {

	public static void setRingtoneLooping(Ringtone ringtone) {
		// setLooping exists only from API 28. The ringtone repeats until stop is called.
		ringtone.setLooping(true);
	}
}
