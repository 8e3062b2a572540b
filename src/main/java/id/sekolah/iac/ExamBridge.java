/*
 * Exposes methods to WebView JavaScript that report the bridge as available, pass detection muting
 * and notification-access checks straight to MainActivity, and move exam-mode entry and exit onto
 * the UI thread. Muting and exam-mode entry and exit act only for a page from the app's origin.
 * The bridge holds only the activity it was constructed with.
 */
package id.sekolah.iac;

import android.webkit.JavascriptInterface;

/**
 * Jembatan JS <-> native.
 *
 * Method di sini dipanggil dari thread WebView (bukan UI), jadi method yang
 * mengubah tampilan Activity pindah ke UI thread lewat activity.runOnUiThread.
 */
public class ExamBridge {
    private final MainActivity activity;

    ExamBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Bukti ke JS bahwa bridge benar-benar tersambung. */
    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    @JavascriptInterface
    public void muteDetection(int durasiMs) {
        // Called directly on the JavaScript call thread with no runOnUiThread hop, and durasiMs is
        // passed on unchanged.
        if (activity.halamanAplikasi()) activity.muteNativeDetection(durasiMs);
    }

    @JavascriptInterface
    public void enterExamMode(boolean lockTask) {
        if (activity.halamanAplikasi()) activity.runOnUiThread(() -> activity.enterExamMode(lockTask));
    }

    @JavascriptInterface
    public void exitExamMode() {
        if (activity.halamanAplikasi()) activity.runOnUiThread(activity::exitExamMode);
    }

    /** Izin Akses Notifikasi aktif atau belum? */
    @JavascriptInterface
    public boolean notificationAccessEnabled() {
        return ExamNotificationListener.aksesAktif(activity);
    }
}
