package xyz.lorvevel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins before the bridge starts.
        registerPlugin(MitrRecorderPlugin.class);
        registerPlugin(MitrAccountPlugin.class);

        super.onCreate(savedInstanceState);

        checkWebView();
    }

    /** Ask for an update when the installed Android System WebView is too old. */
    private void checkWebView() {
        try {
            PackageInfo wv = WebView.getCurrentWebViewPackage();
            if (wv == null || wv.versionName == null) return;
            int major = Integer.parseInt(wv.versionName.split("\\.")[0]);
            if (major >= 94) return;
            final String pkg = wv.packageName;
            new AlertDialog.Builder(this)
                .setTitle("Update needed")
                .setMessage("mitr needs a newer \"Android System WebView\" (you have version "
                    + major + "). Update it from the Play Store, then open mitr again.")
                .setCancelable(false)
                .setPositiveButton("Update", (d, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + pkg)));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + pkg)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
        } catch (Exception e) { /* best-effort check */ }
    }

    // Deep links land here: the start intent (BridgeActivity hands it on) and later ones.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Handles two deep-link shapes:
     *   https links on the site host — loaded into the WebView
     *   mitr://auth?t=… — claims the sign-in session for the page
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        boolean viaHttps = "https".equals(data.getScheme()) && "clipstudio.example".equals(data.getHost());
        if (viaHttps && bridge != null) {
            final String url = data.toString();
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
            return;
        }
        if (!"mitr".equals(data.getScheme())) return;
        if (!"auth".equals(data.getHost())) return;
        String t = data.getQueryParameter("t");
        if (t == null || bridge == null) return;
        // Claim the session cookie with a request, then tell the page it is
        // signed in; on failure navigate to the claim URL instead.
        // Uri.encode leaves ' alone, and the token sits inside '…' in the script.
        String claim = "/api/auth/claim?t=" + Uri.encode(t).replace("'", "%27");
        String js =
            "fetch('" + claim + "',{credentials:'include'})" +
            ".then(function(){window.dispatchEvent(new Event('mitr-signed-in'));})" +
            ".catch(function(){location.href='" + claim + "';});";
        bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
    }
}
