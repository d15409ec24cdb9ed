/*
 * Turns accelerometer readings into counted shake callbacks. Each reading becomes a g-force
 * magnitude, and only values above 3.2 g count as a shake. Hits less than 350 ms after the last
 * counted one are dropped, and a gap of more than 1 second restarts the count. Nothing is counted
 * until setListener supplies a listener.
 */
package app.map.geo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener
{
    private static final float SHAKE_SHRESHOLD = 3.2f;


    private static final int SHAKE_WAIT_TIME_MS = 350;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 1000;
    public ShakeListener listener;
    /**
     * Starts at 0, so the first shake passes the wait check and the reset check, and reports a
     * count of 1.
     */
    public long lastShakeTime;
    public int shakeCount;

    public void setListener(ShakeListener listener)
    {
        this.listener = listener;
    }


    @Override
    public void onSensorChanged(SensorEvent event)
    {

        if (listener == null)
            return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Dividing by standard gravity puts each axis in g. A device lying still reads (0, 0,
        // 9.81), which gives gForce 1.0; 35 m/s² on one axis gives about 3.57, which is over the
        // threshold.
        float gX = x / SensorManager.GRAVITY_EARTH;
        float gY = y / SensorManager.GRAVITY_EARTH;
        float gZ = z / SensorManager.GRAVITY_EARTH;

        // gForce will be close to 1 when there is no movement.
        float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce > SHAKE_SHRESHOLD)
        {
            long currentTime = System.currentTimeMillis();

            // ignore shake events too close to each other (350ms)
            if (lastShakeTime + SHAKE_WAIT_TIME_MS > currentTime)
            {
                return;
            }

            // reset the shake count after 1 second of no shakes
            if (lastShakeTime + SHAKE_COUNT_RESET_TIME_MS < currentTime)
            {
                shakeCount = 0;
            }


            lastShakeTime = currentTime;
            shakeCount++;
            listener.onShake(shakeCount);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    public interface ShakeListener
    {
        public void onShake(int count);
    }
}
