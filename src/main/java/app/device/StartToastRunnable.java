/*
 * Shows a short toast in the adapter's context; RecorderCallbackAdapter posts it to the UI thread
 * once recording has started.
 */
package app.device;

import android.widget.Toast;

import app.device.ScreenRecorder.RecorderCallbackAdapter;

public class StartToastRunnable implements Runnable {
    public final RecorderCallbackAdapter adapter;

    public StartToastRunnable(RecorderCallbackAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        Toast.makeText(adapter.context, "", Toast.LENGTH_SHORT).show();
    }
}
