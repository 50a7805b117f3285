/*
 * Base for the Robolectric tests. launch() starts MainActivity with a chosen WebView version and
 * keeps its Capacitor Bridge. send() calls a plugin method through a MessageHandler that records
 * the reply in an Answer. waitFor() alternately idles the main looper and sleeps, so work that
 * plugin threads post there runs until the condition holds.
 */
package xyz.lorvevel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Starts the app as its host does and calls its plugins as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;

    /** A plugin's answer: the resolved data, or the reject's message. */
    class Answer {
        /**
         * Volatile because a plugin thread may write the reply while the test thread polls; data
         * and error are set before this flag.
         */
        volatile boolean done;
        JSObject data;
        String error;

        Answer await() {
            waitFor(() -> done);
            return this;
        }
    }

    /**
     * Robolectric then reports this package and version as the installed WebView, so each test
     * picks an old or a new one.
     */
    void launch(String webViewVersion, Intent intent) {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(wv);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        shadowOf(getMainLooper()).idle();
    }

    void launch() { launch("120.0.6099.230", null); }

    /** The UI thread runs what plugin threads hand it while the test waits. */
    void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of idling plus 10 ms of sleep, about ten seconds, before the last
        // check fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Calls a plugin as the page does, with the arguments as key, value, key, value... */
    Answer send(String plugin, String method, Object... args) {
        JSObject data = new JSObject();
        // Arguments are read in pairs by position: an odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < args.length; i += 2) data.put((String) args[i], args[i + 1]);
        Answer answer = new Answer();
        MessageHandler page = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
                try {
                    // A reject carries no ok result, so data becomes an empty object and error
                    // takes the reject's message.
                    answer.data = new JSObject(ok == null ? "{}" : ok.toString());
                    answer.error = err == null ? null : new JSObject(err.toString()).getString("message");
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                answer.done = true;
            }
        };
        bridge.callPluginMethod(plugin, method, new PluginCall(page, plugin, "cb", method, data));
        return answer;
    }
}
