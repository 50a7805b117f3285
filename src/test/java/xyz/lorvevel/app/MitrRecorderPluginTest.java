/*
 * Drives the MitrRecorder plugin through a recording's life. start() answers the permission prompt
 * and the consent screen as the system would, then runs the RecorderService the plugin asked for.
 * Other tests cover pause, resume, stop, reading and discarding files under the cache directory,
 * and saving a clip into MediaStore in chunks. RecorderService keeps its recorder in a static
 * field, so a test that starts one stops it before ending.
 */
package xyz.lorvevel.app;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

public class MitrRecorderPluginTest extends AppTest {

    private Answer recorder(String method, Object... args) {
        return send("MitrRecorder", method, args).await();
    }

    /** The consent screen's answer: a projection token, as the system hands it. */
    private static Intent consent() {
        // The Binder yields a proxy IMediaProjection whose boolean methods answer false and all
        // others null. That is enough for getMediaProjection to build a MediaProjection from this
        // intent.
        Binder token = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[] { IMediaProjection.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
            }
        };
        Bundle b = new Bundle();
        // Without this extra, as in the bare Intent a test below sends, getMediaProjection gives
        // null and the service rejects with "Screen capture was not granted".
        b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(b);
    }

    /** start(): the host answers the consent screen and starts the service the plugin asked for. */
    private Answer start(int result, Intent data) {
        // With the microphone already granted, the plugin goes straight to the consent screen.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Answer started = send("MitrRecorder", "start");
        ShadowActivity screen = shadowOf(activity);
        // The consent request may come after send returns, so the test waits until the activity
        // has launched it.
        waitFor(() -> screen.peekNextStartedActivityForResult() != null);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, result, data);
        // Null when the plugin started no service, as after a cancelled consent.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric only queues started services, so the service is built here and given one
        // start command with the plugin's intent.
        if (service != null) Robolectric.buildService(RecorderService.class, service).create().startCommand(0, 1);
        return started.await();
    }

    @Test
    public void availableAnswersItsVersion() {
        launch();
        assertEquals("{\"ok\":true,\"version\":1}", recorder("available").data.toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-xhdpi")
    public void startRecordsTheScreenAndLayoutPlacesTheWebView() {
        launch();
        JSObject o = start(Activity.RESULT_OK, consent()).data;
        assertEquals("{\"width\":1920,\"height\":1080,\"screenW\":2560,\"screenH\":1440,\"audio\":true}", o.toString());
        assertTrue(RecorderService.current.isRunning());
        assertEquals("{\"x\":0,\"y\":0,\"w\":" + bridge.getWebView().getWidth() + ",\"h\":" + bridge.getWebView().getHeight()
            + ",\"screenW\":2560,\"screenH\":1440}", recorder("layout").data.toString());
        // Stops the recording so the static current does not carry into other tests.
        RecorderService.finish(activity);
    }

    @Test
    public void startRejectsAndGivesTheScreenBack() {
        launch();
        // Audio is not granted here, so start asks for it first.
        Answer denied = send("MitrRecorder", "start");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Takes the permission screen off the queue, so start() below waits for the consent screen
        // instead.
        shadowOf(activity).getNextStartedActivityForResult();   // the system's permission screen
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("mitr needs the audio permission to record the clip's sound.", denied.await().error);

        // A cancelled consent starts no service, and the plugin returns the orientation to
        // unspecified.
        assertEquals("NotAllowed: screen capture was cancelled", start(Activity.RESULT_CANCELED, null).error);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // RESULT_OK with an empty intent does start the service, which gets no projection and
        // rejects with its own message.
        assertEquals("Screen capture was not granted", start(Activity.RESULT_OK, new Intent()).error);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void pauseResumeAndStopGiveTheClip() throws Exception {
        launch();
        // Before any start there is no recorder, so resume and stop are both rejected.
        assertEquals("Recording stopped.", recorder("resume").error);
        assertEquals("Nothing was recorded.", recorder("stop").error);
        start(Activity.RESULT_OK, consent());
        assertNull(recorder("pause").error);
        assertNull(recorder("resume").error);
        File clip = RecorderService.current.file;
        // finish() returns the file only when it is not empty, so three bytes are written where
        // encoded video would be.
        Files.write(clip.toPath(), new byte[] { 1, 2, 3 });   // the encoder's bytes
        JSObject stopped = recorder("stop").data;
        assertEquals(clip.getPath(), stopped.getString("path"));
        assertEquals(3, (int) stopped.getInteger("size"));
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals("Recording stopped.", recorder("resume").error);
    }

    @Test
    public void readAndDiscardStayInTheCache() throws Exception {
        launch();
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "abcdef".getBytes());
        // Offset 2 with length 3 of "abcdef" gives "cde"; one byte remains, so eof is false.
        JSObject part = recorder("read", "path", clip.getPath(), "offset", 2, "length", 3).data;
        assertEquals("cde", new String(Base64.decode(part.getString("data"), 0)));
        assertFalse(part.getBool("eof"));
        assertTrue(recorder("read", "path", clip.getPath(), "offset", 3).data.getBool("eof"));

        // The .. leads out of the cache directory, so read refuses the path and discard leaves
        // that file in place.
        File outside = new File(activity.getCacheDir(), "../outside.mp4");
        Files.write(outside.toPath(), "x".getBytes());
        assertEquals("not allowed", recorder("read", "path", outside.getPath()).error);
        recorder("discard", "path", outside.getPath());
        recorder("discard", "path", clip.getPath());
        assertTrue(outside.exists());
        assertFalse(clip.exists());
    }

    @Test
    public void saveStreamsTheClipIntoMovies() {
        launch();
        ShadowContentResolver store = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The resolver's first inserted video row gets id 1, so the plugin's writes to that URI
        // land in saved.
        store.registerOutputStream(Uri.parse("content://media/external_primary/video/media/1"), saved);
        String id = recorder("saveBegin", "name", "my clip?.mp4").data.getString("id");
        recorder("saveChunk", "id", id, "data", Base64.encodeToString("clip".getBytes(), 0));
        assertNull(recorder("saveEnd", "id", id).error);
        assertEquals("clip", saved.toString());
        assertEquals("my clip_.mp4", store.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // saveEnd publishes the row by setting IS_PENDING to 0.
        assertEquals(0, (int) store.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The id is no longer known after saveEnd, so a later chunk for it is refused.
        assertEquals("unknown save", recorder("saveChunk", "id", id, "data", "").error);
    }
}
