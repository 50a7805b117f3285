/*
 * Records the screen into an MP4 file. The constructor prepares a MediaRecorder, with microphone
 * sound when it can and video alone otherwise. It then mirrors the MediaProjection into a virtual
 * display drawn on the recorder's input surface, and starts encoding. The running flag is lowered
 * by stop() or when the projection stops, so isRunning() also turns false when capture ends
 * elsewhere. stop() ends the object's use.
 */
package xyz.lorvevel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import java.io.File;
import java.io.IOException;

/** One screen recording: the projection's virtual display drawn into a MediaRecorder. */
class Recorder {

    final int width, height;
    final boolean hasAudio;
    final File file;
    private final MediaProjection projection;
    private final MediaRecorder media = new MediaRecorder();
    private final VirtualDisplay display;
    private volatile boolean running;

    Recorder(Context ctx, MediaProjection projection, File file, int w, int h, int dpi) throws IOException {
        this.projection = projection;
        this.file = file;
        width = w;
        height = h;
        // Without the RECORD_AUDIO grant the audio attempt is skipped. If preparing with audio
        // throws, a second, video-only prepare follows; an exception from that one leaves the
        // constructor.
        boolean audio = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        try {
            if (audio) prepare(true);
        } catch (IOException | RuntimeException e) {
            audio = false; // no microphone: record the picture alone
        }
        if (!audio) prepare(false);
        hasAudio = audio;
        // The system stops the projection when the user revokes it.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { running = false; }
        }, null);
        // MediaRecorder hands out its input surface only between prepare() and start(), so the
        // display has to be created at this point.
        display = projection.createVirtualDisplay("mitr", w, h, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, media.getSurface(), null, null);
        media.start();
        running = true;
    }

    private void prepare(boolean audio) throws IOException {
        // Clears the half-built audio setup left behind when the first prepare threw.
        media.reset();
        if (audio) media.setAudioSource(MediaRecorder.AudioSource.MIC);
        media.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        media.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (audio) media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        media.setVideoSize(width, height);
        media.setVideoFrameRate(30);
        media.setVideoEncodingBitRate(8_000_000);
        media.setOutputFile(file.getAbsolutePath());
        media.prepare();
    }

    void pause() { media.pause(); }

    void resume() { media.resume(); }

    boolean isRunning() { return running; }

    /** Ends the recording and frees the encoder, the display and the projection. */
    void stop() {
        running = false;
        try {
            media.stop();
        } catch (RuntimeException e) {
            // stopped before any frame: the file holds nothing usable
        }
        media.release();
        display.release();
        projection.stop();
    }
}
