/*
 * Records the screen for the web page and hands the finished file back to it. start gets the audio
 * permission, then screen-capture consent, locks landscape and hides the system bars. It then
 * starts RecorderService with the consent and a target size and settles the page's call through
 * RecorderService.pending. pause, resume and stop act on RecorderService.current and
 * RecorderService.finish, and stop gives the UI back. The page pulls the file out in base64 chunks
 * with read, then removes it with discard or copies it into Movies/mitr through saveBegin,
 * saveChunk and saveEnd, which share the saving and streams maps keyed by one id.
 */
package xyz.lorvevel.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * The "audio" alias maps to RECORD_AUDIO for the permission checks and requests below.
 */
@CapacitorPlugin(
    name = "MitrRecorder",
    permissions = { @Permission(alias = "audio", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class MitrRecorderPlugin extends Plugin {

    // Long and short side of the real display, set in afterCapture; both stay 0 until a capture
    // has been granted, so layout reports 0 before that.
    private int screenW, screenH;
    // Open MediaStore entries keyed by save id; the keys match streams, and saveEnd removes an id
    // from both maps together.
    private final Map<String, Uri> saving = new HashMap<>();
    private final Map<String, OutputStream> streams = new HashMap<>();

    @PluginMethod
    public void available(PluginCall call) {
        JSObject o = new JSObject();
        o.put("ok", true);
        o.put("version", 1); // bump when the plugin changes
        call.resolve(o);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // When audio is not granted, the request's answer comes back in afterAudio with this same
        // call.
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            requestPermissionForAlias("audio", call, "afterAudio");
            return;
        }
        askCapture(call);
    }

    @PermissionCallback
    private void afterAudio(PluginCall call) {
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            call.reject("mitr needs the audio permission to record the clip's sound.");
            return;
        }
        askCapture(call);
    }

    private void askCapture(PluginCall call) {
        // Go landscape before capture starts, so the whole session records
        // horizontally. Hiding the system bars keeps them out of the capture.
        // Both are restored in restoreUi.
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // Swiping still shows the bars for a moment, then they hide again.
            c.hide(WindowInsetsCompat.Type.systemBars());
        });

        MediaProjectionManager mpm = (MediaProjectionManager)
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The user's answer to the capture consent screen arrives in afterCapture with the saved
        // call.
        startActivityForResult(call, mpm.createScreenCaptureIntent(), "afterCapture");
    }

    @ActivityCallback
    private void afterCapture(PluginCall call, ActivityResult result) {
        // With no call left there is nothing to settle.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            restoreUi(); // cancelled — give back the orientation we took
            call.reject("NotAllowed: screen capture was cancelled");
            return;
        }
        Activity activity = getActivity();
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // Max and min make the sizes landscape whatever the rotation is at this moment: a
        // 1080x2400 reading gives screenW 2400 and screenH 1080.
        screenW = Math.max(m.widthPixels, m.heightPixels);
        screenH = Math.min(m.widthPixels, m.heightPixels);

        // Landscape now (locked above); cap the long side at 1920 and keep
        // dimensions even for the encoder.
        double scale = Math.min(1.0, 1920.0 / screenW);
        // Trace for 2400x1080: scale is 1920/2400 = 0.8, so w is 1920 and h is 864. The & ~1
        // clears the lowest bit, so an odd result such as 865 becomes 864.
        int w = ((int) Math.round(screenW * scale)) & ~1;
        int h = ((int) Math.round(screenH * scale)) & ~1;

        // The service calls this with either a recorder or an error. On error the UI is given back
        // and the call rejected. Otherwise the page gets the encoder size and the landscape screen
        // size.
        RecorderService.pending = (rec, err) -> {
            if (err != null) {
                restoreUi();
                call.reject(err.getMessage() == null ? "Couldn't start recording" : err.getMessage());
                return;
            }
            JSObject o = new JSObject();
            o.put("width", rec.width);
            o.put("height", rec.height);
            o.put("screenW", screenW);
            o.put("screenH", screenH);
            o.put("audio", rec.hasAudio);
            call.resolve(o);
        };
        Intent svc = new Intent(activity, RecorderService.class);
        // The consent result code and data go to the service, which uses them for the capture.
        svc.putExtra("code", result.getResultCode());
        svc.putExtra("data", result.getData());
        svc.putExtra("w", w);
        svc.putExtra("h", h);
        svc.putExtra("dpi", m.densityDpi);
        // Screen capture on recent Android versions must run from a foreground service.
        activity.startForegroundService(svc);
    }

    /** The WebView's screen position + size, in device pixels. */
    @PluginMethod
    public void layout(PluginCall call) {
        // The view is measured on the UI thread, and the call resolves from there.
        getActivity().runOnUiThread(() -> {
            WebView wv = getBridge().getWebView();
            int[] loc = new int[2];
            // The position on screen, together with screenW and screenH, lets the page map the
            // WebView onto the captured frame.
            wv.getLocationOnScreen(loc);
            JSObject o = new JSObject();
            o.put("x", loc[0]);
            o.put("y", loc[1]);
            o.put("w", wv.getWidth());
            o.put("h", wv.getHeight());
            o.put("screenW", screenW);
            o.put("screenH", screenH);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // With nothing recording, pause still resolves.
        Recorder r = RecorderService.current;
        if (r != null) r.pause();
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        Recorder r = RecorderService.current;
        // Rejects when no recorder exists or when it is no longer running.
        if (r == null || !r.isRunning()) { call.reject("Recording stopped."); return; }
        r.resume();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // finish runs on a new thread, so the plugin's thread is not held while it completes.
        new Thread(() -> {
            File out = RecorderService.finish(getContext());
            restoreUi();
            // The UI is given back even when finish returns no file.
            if (out == null) { call.reject("Nothing was recorded."); return; }
            JSObject o = new JSObject();
            o.put("path", out.getAbsolutePath());
            o.put("size", out.length());
            call.resolve(o);
        }).start();
    }

    /** Give back the orientation lock and the system bars. */
    private void restoreUi() {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());
        });
    }

    @PluginMethod
    public void read(PluginCall call) {
        String path = call.getString("path", "");
        long offset = call.getData().optLong("offset", 0L); // the page's numbers arrive as Integer or Long
        // Chunks default to 2 MiB.
        int length = call.getInt("length", 2 * 1024 * 1024);
        new Thread(() -> {
            try {
                File f = new File(path);
                // The canonical path resolves ".." and symlinks, so only files under the app's
                // cache directory are read; any other path is rejected with "not allowed".
                if (!f.getCanonicalPath().startsWith(getContext().getCacheDir().getCanonicalPath()))
                    throw new Exception("not allowed");
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    // Read up to `length` bytes starting at `offset`.
                    long avail = Math.max(0, raf.length() - offset);
                    int n = (int) Math.min(length, avail);
                    byte[] buf = new byte[n];
                    raf.seek(offset);
                    raf.readFully(buf);
                    JSObject o = new JSObject();
                    // NO_WRAP keeps the string free of line breaks.
                    o.put("data", Base64.encodeToString(buf, Base64.NO_WRAP));
                    o.put("eof", offset + n >= raf.length());
                    call.resolve(o);
                }
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void discard(PluginCall call) {
        try {
            File f = new File(call.getString("path", ""));
            // Uses the same cache-directory check; other paths are skipped silently, and the call
            // always resolves.
            if (f.getCanonicalPath().startsWith(getContext().getCacheDir().getCanonicalPath())) f.delete();
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** Stream a recording into Movies/mitr via MediaStore, in chunks. */
    @PluginMethod
    public void saveBegin(PluginCall call) {
        try {
            // Any character other than a word character, dot, hyphen or space becomes "_": "my
            // clip/1.mp4" becomes "my clip_1.mp4".
            String name = call.getString("name", "mitr-clip.mp4").replaceAll("[^\\w.\\- ]", "_");
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/mitr");
            // While IS_PENDING is 1, other apps cannot see the entry; saveEnd sets it to 0.
            cv.put(MediaStore.Video.Media.IS_PENDING, 1);
            ContentResolver cr = getContext().getContentResolver();
            Uri uri = cr.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            if (uri == null) throw new Exception("Couldn't create the file");
            // The page must pass this id back to saveChunk and saveEnd.
            String id = String.valueOf(System.nanoTime());
            saving.put(id, uri);
            streams.put(id, cr.openOutputStream(uri));
            JSObject o = new JSObject();
            o.put("id", id);
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void saveChunk(PluginCall call) {
        try {
            OutputStream out = streams.get(call.getString("id", ""));
            if (out == null) throw new Exception("unknown save");
            // Each chunk is decoded and appended in the order it arrives, so the page must send
            // the chunks one after another.
            out.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void saveEnd(PluginCall call) {
        String id = call.getString("id", "");
        try {
            // The stream is closed before IS_PENDING is cleared, so the file is complete when it
            // shows up. An unknown id changes nothing and still resolves.
            OutputStream out = streams.remove(id);
            if (out != null) out.close();
            Uri uri = saving.remove(id);
            if (uri != null) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, cv, null, null);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
