/*
 * Accelerometer listener that feeds the controller two things: the device rotation, snapped to 0,
 * 90, 180 or 270 while the device is nearly still, and a shake trigger after three strong hits in
 * a short window. It writes the controller's rotation and shake fields directly and posts the
 * trigger to the controller's main-thread handler.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeListener implements SensorEventListener {
    public final MediaKeyController controller;
    public ShakeListener(MediaKeyController controller) { this.controller = controller; }
    @Override public final void onSensorChanged(final SensorEvent event) {
            // Accelerometro: rotazione (direzione della gravità nel piano del device) + shake.
            final float ax = event.values[0];
            final float ay = event.values[1];
            final float az = event.values[2];
            // Total acceleration in g; a device at rest reads about 1.
            final double g = Math.sqrt(ax * ax + ay * ay + az * az) / SensorManager.GRAVITY_EARTH;
            if (g < 1.3) { // rotazione solo a device quasi fermo (niente gravità scossa)
                // Solo se la gravità nel piano del device prevale sull'asse z.
                final float along = (ax * ax + ay * ay) * 4.0f;
                final float cross = az * az;
                if (!(along < cross)) {
                    final int angle = Math.round(
                            (float) Math.toDegrees(Math.atan2(ay, -ax)));
                    int top = 90 - angle;
                    while (top >= 360) top -= 360;
                    while (top < 0) top += 360;
                    // Rounds to the nearest quadrant: top 44 gives 89/90 = 0, top 46 gives 91/90 =
                    // 1 so 90, top 350 gives 395/90 = 4 then mod 4 = 0.
                    controller.rotation = (top + 45) / 90 % 4 * 90;
                }
            }
            final long now = System.currentTimeMillis();
            if (g < controller.shakeThreshold) return;
            // Hits within 150 ms of the last counted one are skipped, so one jolt over several
            // samples counts once.
            if (now - controller.lastShakeTime < 150) return;
            controller.lastShakeTime = now;
            // A hit over 1500 ms after the series began starts a new series.
            if (controller.shakeCount == 0 || now - controller.firstShakeTime > 1500) {
                controller.shakeCount = 0;
                controller.firstShakeTime = now;
            }
            controller.shakeCount++;
            // Three hits reset the count and post shake task code 4 on the main thread.
            if (controller.shakeCount >= 3) {
                controller.shakeCount = 0;
                controller.handler.post(new UiTask(this, 4));
            }
        }
    @Override public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {}
}
