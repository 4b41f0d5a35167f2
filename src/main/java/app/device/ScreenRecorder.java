/*
 * Records the screen and microphone to a 3GP file with H.264 video through a process-wide
 * singleton. requestPermission opens the system capture consent screen and installs a callback
 * that shows toasts. startRecording then takes a MediaProjection, configures a MediaRecorder,
 * mirrors the display into its surface and starts a HandlerThread whose RecorderHandler drives
 * start, pause, resume and stop. stopRecording releases everything and clears the flags, and it is
 * also the recovery path after any exception.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import app.util.PermissionUtil;

import com.telvinex.datingcool.MainApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder {
    public static ScreenRecorder instance;
    public MediaRecorder mediaRecorder;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public File outputFile;
    public String outputPath;
    public HandlerThread handlerThread;
    public RecorderHandler handler;
    public RecorderCallback callback;
    public AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Set once START is queued and cleared by stopRecording; while it is true, requestPermission
     * does nothing.
     */
    public AtomicBoolean started = new AtomicBoolean(false);
    public MediaProjectionManager projectionManager;

    public static ScreenRecorder getInstance() {
        if (instance == null) {
            instance = new ScreenRecorder();
        }
        return instance;
    }

    /**
     * context must be an Activity: it is cast here to launch the consent screen, which returns its
     * result to that Activity under request code 3, and cast again later to run callbacks on its
     * UI thread.
     */
    public void requestPermission(Context context){
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP){
            Toast.makeText(context,"安卓版本低于5.0不支持录屏",Toast.LENGTH_SHORT).show();
            return;
        }

        if(!started.get()){
            projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            //请求录屏授权
            Intent permissionIntent = projectionManager.createScreenCaptureIntent();
            ((Activity)context).startActivityForResult(permissionIntent, 3);

            this.callback = new RecorderCallbackAdapter(context);
        }


    }

    /**
     * Runs only when the garbage collector finalizes the object. A virtual display that is still
     * alive means stopRecording was never called, so resources are released here.
     */
    @Override
    public void finalize() {
        if (virtualDisplay != null) {
            Log.e("ScreenRecorder", "release() not called!");
            stopRecording();
        }
    }

    /**
     * Builds the recorder only when none exists, so a call while one is set up does nothing. Any
     * failure during setup tears everything down through stopRecording.
     */
    public void startRecording(Context context, MediaProjection mediaProjection, String recordingsFolder) {
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP){
            Log.i("","安卓版本低于5.0不支持录屏");
            return;
        }

        try {
            this.mediaProjection = mediaProjection;

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metrics);

            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();

                String fileName;
                // MediaRecorder needs this order: sources, then output format, then file, size and
                // encoders, then prepare. Calls made out of order throw IllegalStateException.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                //输出格式
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                // The name follows the pattern year-month-day-hour-minute-second with no
                // extension, so two recordings started in the same second get the same name.
                fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis())).replace(" ", "") + "";

                File videoFolder = new File(Environment.getExternalStorageDirectory(), recordingsFolder);
                if (!videoFolder.exists()) {
                    videoFolder.mkdir();
                }
                outputFile = new File(videoFolder, fileName);
                // outputPath is relative to external storage and is the value that callbacks
                // report. outputFile holds the absolute location used for writing and for reading
                // metadata.
                outputPath = recordingsFolder + "/" + fileName;
                mediaRecorder.setOutputFile(outputFile.getAbsolutePath());

                mediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
                //编码格式
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // This is five bits per pixel per second: a 1080 by 2340 screen gives 5 × 1080 ×
                // 2340 = 12,636,000 bits per second.
                mediaRecorder.setVideoEncodingBitRate(5 * metrics.widthPixels * metrics.heightPixels);
                mediaRecorder.setVideoFrameRate(60);

                mediaRecorder.prepare();

                // The recorder's surface exists only after prepare, which is why the virtual
                // display is created here. AUTO_MIRROR copies the default display's content into
                // the recorder.
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder",
                        metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);

                if (handlerThread == null) {
                    handlerThread = new HandlerThread("ScreenRecorder");
                    handlerThread.start();
                    handler = new RecorderHandler(handlerThread.getLooper());
                    handler.sendEmptyMessage(Messages.START);
                    started.set(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
        }
    }

    /**
     * Releases in dependency order: first the virtual display, detached and released before the
     * projection that owns it is stopped, then the recorder, then the thread. Every step is
     * null-guarded, so a second call or a call after a failed setup is allowed. outputFile and
     * outputPath are kept, and the STOP case relies on that.
     */
    @SuppressLint("NewApi")
    public final void stopRecording() {
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        handler = null;
        recording.set(false);
        started.set(false);
    }

    /**
     * Runs on handlerThread's looper. An exception in any case is printed and ends the session
     * through stopRecording.
     */
    public class RecorderHandler extends Handler {
        public RecorderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case Messages.RESUME:
                        // MediaRecorder pause and resume exist only from Android 7.0. Below that,
                        // resume is skipped and pause only reports a message.
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                            mediaRecorder.resume();
                            if (callback != null)
                                callback.onResume();
                        }
                        break;
                    case Messages.PAUSE:
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                            mediaRecorder.pause();
                            if (callback != null)
                                callback.onMessage("");
                        }else{
                            if(callback!=null)
                                callback.onMessage("安卓版本低于7.0不支持暂停功能");
                        }
                        break;

                    case Messages.START:
                        mediaRecorder.start();
                        if (callback != null)
                            callback.onStart();
                        break;

                    case Messages.STOP:

                        // stop must come before stopRecording, which releases the recorder; after
                        // stop the file is complete, so its duration in milliseconds and its size
                        // can be read. The metadata read and the gallery save happen only when a
                        // callback is set. A null duration makes Long.parseLong throw, which lands
                        // in the catch.
                        mediaRecorder.stop();
                        stopRecording();
                        if (callback != null) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(outputFile.getAbsolutePath());
                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            retriever.release();
                            long fileSize = outputFile.length();
                            callback.onSaved(outputPath, duration, PermissionUtil.formatSize(fileSize));

                            MediaSaver.saveToGallery(MainApplication.instance.currentActivity,outputFile.getAbsolutePath(),0, Long.parseLong(duration));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopRecording();
            }
        }
    }

    public interface RecorderCallback {
        void onStart();

        void onResume();

        void onSaved(String path, String time, String filesize);

        void onMessage(String message);
    }


    /**
     * Holds the Activity context given to requestPermission. Each method reposts its toast through
     * runOnUiThread, because RecorderHandler invokes the callbacks on its background thread.
     */
    class RecorderCallbackAdapter implements RecorderCallback{

        final Context context;
        RecorderCallbackAdapter(Context context){
            this.context = context;
        }

        public void onStart() {
            Log.i("ScreenRecorder","");
            ((Activity)context).runOnUiThread(new StartToastRunnable(this));

        }

        public void onResume() {
            Log.i("ScreenRecorder","");
            ((Activity)context).runOnUiThread(new ResumeToastRunnable(this));
        }

        public void onMessage(final String message) {
            if(message!=null && message.length()>0){
                Log.i("ScreenRecorder",""+message+"");
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, ""+message+"", Toast.LENGTH_SHORT).show();
                    }
                });

            }else{
                Log.i("ScreenRecorder","");
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                    }
                });

            }

        }

        public void onSaved(String path, String time, String filesize) {
            Log.i("ScreenRecorder",""+path+""+time+""+filesize);
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the outer recorder's outputPath, which is the same value that STOP
                    // passes as path.
                    Toast.makeText(context, ""+outputPath, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }


    public interface Messages {
        int START = 0;
        int PAUSE = 3;
        int RESUME = 4;
        int STOP = 1;
    }

}
