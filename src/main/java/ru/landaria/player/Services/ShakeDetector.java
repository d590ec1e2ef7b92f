/*
 * Turns accelerometer readings into a shake callback. start keeps the action and registers for
 * updates at UI rate. Each reading updates a decaying sum of changes in acceleration magnitude,
 * and when that sum crosses a threshold the action runs, at most once per 500 ms. The "sensor"
 * preference sets the initial enabled flag, and update changes it and starts or stops listening.
 */
package ru.landaria.player.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class ShakeDetector implements SensorEventListener {

   private final Context context;
   private SensorManager sensorManager;
   private Runnable shakeAction;
   private boolean enabled;
   private long lastShakeTime = 0L;
   /**
    * Starts at standard gravity so that a first reading from a device at rest gives a change near
    * zero rather than a jump of about 9.8.
    */
   private double previousMagnitude = SensorManager.GRAVITY_EARTH;
   private double smoothedDelta = 0.0;

   public ShakeDetector(Context context, SharedPreferences preferences) {
      this.context = context;
      this.enabled = preferences.getBoolean("sensor", false);
   }

   public void start(Runnable onShake) {
      // Nothing happens while disabled, without an action, or when already listening, so repeated
      // calls never register twice.
      if (!enabled || onShake == null || shakeAction != null) return;
      shakeAction = onShake;
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_UI);
   }

   public void stop() {
      if (shakeAction != null) {
         sensorManager.unregisterListener(this);
         shakeAction = null;
         sensorManager = null;
      }
   }

   public void update(boolean nowEnabled, Runnable onShake, boolean shouldRun) {
      enabled = nowEnabled;
      // Enabling with shouldRun false leaves the current registration as it is, and disabling
      // stops only when a sensor manager is held.
      if (enabled) {
         if (shouldRun) start(onShake);
      } else if (sensorManager != null) {
         stop();
      }
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      double magnitude = Math.sqrt((double) event.values[0] * event.values[0]
            + (double) event.values[1] * event.values[1]
            + (double) event.values[2] * event.values[2]);
      double deltaSign = magnitude - previousMagnitude;
      previousMagnitude = magnitude;
      // Decaying sum of magnitude changes; a shake is a large accumulated change
      smoothedDelta = smoothedDelta * 0.9f + deltaSign;
      // Example: a steady rise of 2 per reading gives sums of 2, 3.8, 5.42, 6.88, 8.19, 9.37,
      // 10.43, so the action fires on the seventh reading; a single jump of 12 fires at once.
      if (smoothedDelta > 10) {
         long now = SystemClock.elapsedRealtime();
         // Readings still above the threshold within 500 ms of the last shake are ignored, so one
         // shake runs the action once.
         if (now - lastShakeTime > 500) {
            lastShakeTime = now;
            shakeAction.run();
         }
      }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
}
