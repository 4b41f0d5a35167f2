package app.device;

import android.widget.Toast;

import app.device.ScreenRecorder.RecorderCallbackAdapter;

public class StartToastRunnable implements Runnable {
    public final RecorderCallbackAdapter activity;

    public StartToastRunnable(RecorderCallbackAdapter activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity.context, "", Toast.LENGTH_SHORT).show();
    }
}
