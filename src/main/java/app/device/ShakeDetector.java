/*
 * Detects shakes with the accelerometer. The detector registers itself at game rate when
 * constructed, samples at most every 70 ms and estimates movement speed from the change between
 * samples. A fast enough change plays feedback and calls listener, which must be set before the
 * first shake.
 */
package app.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.telvinex.datingcool.MainApplication;

public class ShakeDetector implements SensorEventListener {

    private static final int UPDATE_INTERVAL_TIME = 70;
    public SensorManager sensorManager;
    public Sensor sensor;
    public long lastTime;
    public float lastX;
    public float lastY;
    public float lastZ;
    public Context context;
    public ShakeCallback listener;


    public ShakeDetector(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // lastTime starts at 0, so the first event's interval is very large and its speed near
        // zero; that event only seeds the last values.
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - lastTime;

        if (timeInterval < UPDATE_INTERVAL_TIME)
            return;

        lastTime = currentUpdateTime;

        // 监测摇动
        float currentX = sensorEvent.values[0];
        float currentY = sensorEvent.values[1];
        float currentZ = sensorEvent.values[2];

        float deltaX = currentX - lastX;
        float deltaY = currentY - lastY;
        float deltaZ = currentZ - lastZ;

        lastX = currentX;
        lastY = currentY;
        lastZ = currentZ;

        // The speed is the length of the change divided by the elapsed milliseconds, times 10000.
        // A change of 30 over 70 ms gives 30 / 70 × 10000 ≈ 4286, which counts as a shake; a
        // change of 5 over 100 ms gives 500, which does not.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

        if (speed >= 4000) {
            shake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void shake() {
        FeedbackPlayer.create(true, true, MainApplication.instance.currentActivity).play();

        listener.onShaked();
    }

    public interface ShakeCallback {
        void onShaked();
    }

}
