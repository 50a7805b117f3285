package xyz.lorvevel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Delivers the link as a new intent to the running activity, then lets the main looper run
     * what that posted.
     */
    private void open(String url) {
        controller.newIntent(link(url));
        shadowOf(getMainLooper()).idle();
    }

    private ShadowWebView webView() {
        return shadowOf(bridge.getWebView());
    }

    @Test
    public void startRegistersPluginsAndLoadsTheSite() {
        launch();
        assertNotNull(bridge.getPlugin("MitrRecorder"));
        assertNotNull(bridge.getPlugin("MitrAccount"));
        assertEquals("https://clipstudio.example", webView().getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // WebView 120 is new enough
    }

    @Test
    public void oldWebViewAsksForAnUpdate() {
        // Version 90 is below what the app accepts, while the 120 used by the other tests passes.
        launch("90.0.4430.91", null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update needed", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.google.android.webview",
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void siteLinkIsLoaded() {
        launch();
        open("https://clipstudio.example/clips/42");
        assertEquals("https://clipstudio.example/clips/42", webView().getLastLoadedUrl());
    }

    @Test
    public void signInLinkClaimsTheTokenAndOtherLinksNothing() {
        launch();
        // The first lacks t, the second has another host and the third is not a mitr link. So none
        // of them runs a script, and the site stays loaded.
        open("mitr://auth");
        open("mitr://other?t=x");
        open("https://elsewhere.example/?t=x");
        assertNull(webView().getLastEvaluatedJavascript());
        assertEquals("https://clipstudio.example", webView().getLastLoadedUrl());

        // The token reaches the script still percent-encoded, so %27 stays encoded instead of
        // becoming a quote inside the script.
        launch("120.0.6099.230", link("mitr://auth?t=tok%2B1%27"));
        String js = webView().getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("fetch('/api/auth/claim?t=tok%2B1%27',")
                && js.contains("claim?t=tok%2B1%27';}") && js.contains("mitr-signed-in"));
    }
}
