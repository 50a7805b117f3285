/*
 * Runs a screen recording inside a foreground service and hands the outcome back to whoever
 * started it. The caller puts a Started callback in pending and starts the service with the
 * consent result ("code", "data") plus size and density. onStartCommand takes that callback once,
 * builds the projection and a Recorder, stores the recorder in current, and answers with it or
 * with the error. finish() later takes current, stops the service and the recording, and returns
 * the clip, or null for an empty file.
 */
package xyz.lorvevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import java.io.File;

/** Foreground service that holds the screen recording while it runs. */
public class RecorderService extends Service {

    /** Told once whether the recording started. */
    interface Started { void done(Recorder rec, Exception err); }

    static volatile Started pending;
    static volatile Recorder current;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Started answer = pending;
        // Cleared at once so a later start command never answers the same caller twice.
        pending = null;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("recording", "Recording",
                NotificationManager.IMPORTANCE_LOW));
            // Foreground status comes before the projection is requested, which recent Android
            // versions require for screen capture.
            startForeground(1, new Notification.Builder(this, "recording")
                .setContentTitle("mitr is recording")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build());
            MediaProjection projection = getSystemService(MediaProjectionManager.class)
                .getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            if (projection == null) throw new IllegalStateException("Screen capture was not granted");
            File file = new File(getCacheDir(), "mitr-" + System.currentTimeMillis() + ".mp4");
            current = new Recorder(this, projection, file,
                intent.getIntExtra("w", 0), intent.getIntExtra("h", 0), intent.getIntExtra("dpi", 0));
            if (answer != null) answer.done(current, null);
        } catch (Exception e) {
            stopSelf();
            if (answer != null) answer.done(null, e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** Stops the current recording; its file, or null when nothing was recorded. */
    static File finish(Context ctx) {
        Recorder rec = current;
        current = null;
        ctx.stopService(new Intent(ctx, RecorderService.class));
        if (rec == null) return null;
        rec.stop();
        return rec.file.length() > 0 ? rec.file : null;
    }
}
