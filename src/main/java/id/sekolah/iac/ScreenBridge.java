/*
 * Exposes to WebView JavaScript the start and stop of screen sharing. Starting moves onto the UI
 * thread, where MainActivity asks for the system's screen-capture consent; stopping stops
 * ScreenCaptureService. Both act only for a page from the app's origin. The bridge holds only the
 * activity it was constructed with.
 */
package id.sekolah.iac;

import android.webkit.JavascriptInterface;

/**
 * Jembatan JS <-> native untuk pembagian layar ke pengawas.
 */
public class ScreenBridge {
    private final MainActivity activity;

    ScreenBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void startCapture() {
        if (activity.halamanAplikasi()) activity.runOnUiThread(activity::requestScreenCapture);
    }

    @JavascriptInterface
    public void stopCapture() {
        if (activity.halamanAplikasi()) activity.stopScreenCapture();
    }
}
