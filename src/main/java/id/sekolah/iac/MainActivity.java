/*
 * Hosts the exam web app in one WebView and links page events to Android features while an exam
 * runs. onCreate sets up the WebView, registers two JavaScript bridges and the Chrome and
 * navigation clients, then loads the login page or restores saved state. enterExamMode and
 * exitExamMode switch examActive, and that flag then gates long-press, downloads, the back key,
 * action modes, obscured touches, new windows and off-app navigation. Lifecycle callbacks measure
 * time away through leaveSince, except inside a quiet window set by muteNativeDetection. Static
 * push methods find the live activity through a weak reference and call page JavaScript on the UI
 * thread.
 */
package id.sekolah.iac;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity: menampung WebView, izin media, unggah berkas, dan
 * jembatan ujian (notifikasi, pembagian layar, perisai UI).
 */
public class MainActivity extends Activity {

    /**
     * Serves as the login-page prefix, the origin that asalAplikasi compares against, the source
     * of the host and path limits used during an exam, and the cookie URL in simpanSesiCookie.
     */
    static final String APP_URL = "https://ujian-sekolah.example/dashboard/";
    private static final String HALAMAN_AWAL =
            APP_URL + "auth/login.php";

    /**
     * The distinct codes let onActivityResult and onRequestPermissionsResult tell which request a
     * result belongs to.
     */
    private static final int REQ_SCREEN = 4101;
    private static final int REQ_FILE = 4102;
    private static final int REQ_MEDIA = 4103;
    private static final int REQ_NOTIF = 4104;

    /**
     * 60 * 60 * 24 * 30 = 2,592,000 seconds, written as Max-Age on the session cookie.
     */
    private static final int UMUR_COOKIE_DETIK = 60 * 60 * 24 * 30;

    private WebView webView;
    /**
     * Pending file-chooser callback, at most one at a time; onShowFileChooser completes any older
     * one with null before replacing it.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Held only while the Android permission dialog for camera or microphone is open, then cleared
     * in onRequestPermissionsResult.
     */
    private PermissionRequest pendingMediaRequest;

    /**
     * Volatile because pushPerilaku reads it and may run off the main thread.
     */
    private volatile boolean examActive = false;
    private boolean examStrict = false;
    /**
     * Declared as Object so the field does not name Activity.ScreenCaptureCallback; it is only
     * cast after an SDK 34 check.
     */
    private Object screenCaptureCallback = null;
    /** Sampai kapan deteksi native diredam. */
    private volatile long deteksiDiredamSampai = 0L;
    /** Sejak kapan aplikasi ujian tak berada di layar (0 = berada di layar). */
    private long leaveSince = 0;
    /** Apakah PIN layar pernah aktif sejak masuk ujian. */
    private boolean pinPernahAktif = false;
    /** True setelah peserta membuka pengaturan akses notifikasi dari dialog selama ujian. */
    private boolean dariPengaturanNotif = false;
    /** Cegah pemicu akses-notifikasi berulang selama satu sesi aplikasi. */
    private boolean sudahPromptNotif = false;
    /** Batas host/jalur navigasi ujian, diturunkan dari APP_URL. */
    private String hostAplikasi;
    /**
     * After onCreate this always ends with "/", so prefix checks stop at a path-segment boundary.
     */
    private String jalurAplikasi;
    /** Halaman utama yang sedang dimuat WebView; bridge hanya melayani asal aplikasi. */
    private volatile Uri halamanSaatIni;

    /** Waktu overlay terakhir dicatat, agar log tidak dibanjiri ketukan beruntun. */
    private long overlayTerakhirDicatat = 0L;

    /**
     * Main-looper handler, so the delayed pin check in cobaPinLayar runs on the UI thread.
     */
    private final Handler penunda = new Handler(Looper.getMainLooper());

    /**
     * Weak so the static push methods can reach the current activity without keeping a destroyed
     * one alive.
     */
    private static volatile WeakReference<MainActivity> instance;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = new WeakReference<>(this);

        // Batas navigasi WebView selama ujian: hanya host dan jalur aplikasi ini.
        Uri uriApp = Uri.parse(APP_URL);
        hostAplikasi = uriApp.getHost();
        jalurAplikasi = uriApp.getPath();
        // Normalizes the path: null or empty becomes "/", and "/dashboard" becomes "/dashboard/",
        // so a request to "/dashboardx" (checked as "/dashboardx/") does not pass the prefix test.
        if (jalurAplikasi == null || jalurAplikasi.isEmpty()) jalurAplikasi = "/";
        if (!jalurAplikasi.endsWith("/")) jalurAplikasi = jalurAplikasi + "/";

        ImageButton tombolSegarkan = findViewById(R.id.tombol_segarkan);
        // Reloads whatever page is currently shown, in or out of an exam.
        tombolSegarkan.setOnClickListener(v -> {
            if (webView != null) webView.reload();
        });

        webView = findViewById(R.id.webview);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportMultipleWindows(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends a token to the default user agent, so every request from this WebView carries
        // it.
        ws.setUserAgentString(ws.getUserAgentString() + " IACNative/2.1");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // Each bridge gets a reference to this activity; halamanAplikasi is what lets them see the
        // current page's origin.
        webView.addJavascriptInterface(new ScreenBridge(this), "IACNativeScreen");
        webView.addJavascriptInterface(new ExamBridge(this), "IACNativeExam");
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new NavClient());

        // Returning examActive consumes the long click during an exam, so no selection or context
        // menu starts.
        webView.setOnLongClickListener(v -> examActive);
        // This listener never starts a download in either mode; during an exam it only reports the
        // blocked host.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (examActive) {
                pushPerilaku("unduh_diblokir", "Unduhan diblokir selama ujian: "
                        + Uri.parse(url).getHost(), 0);
            }
        });

        // When the activity is recreated, the WebView's saved history is restored instead of going
        // back to the login page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(HALAMAN_AWAL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the static push methods point at this activity.
        instance = new WeakReference<>(this);
        if (examActive) {
            // The early return skips both the time-away report and the unpinned check, since the
            // trip to settings was started from the app's own dialog.
            if (dariPengaturanNotif) {
                // Baru kembali dari pengaturan "Akses notifikasi": jangan dihitung
                // sebagai meninggalkan ujian; redam deteksi sesaat lalu pasang ulang PIN.
                dariPengaturanNotif = false;
                leaveSince = 0;
                muteNativeDetection(6000);
                cobaPinLayar();
                return;
            }
            // Aplikasi sempat ditinggalkan: laporkan lamanya dalam detik.
            if (leaveSince > 0) {
                // Whole seconds away, truncated: leaving and returning 95,400 ms later reports 95.
                long detik = Math.max(0, (System.currentTimeMillis() - leaveSince) / 1000);
                leaveSince = 0;
                pushPerilaku("aplikasi_ditinggalkan",
                        "Kembali ke aplikasi ujian setelah meninggalkannya", detik);
            }
            // Jika PIN layar pernah aktif lalu dilepas peserta, catat dan pasang ulang.
            if (pinPernahAktif && Build.VERSION.SDK_INT >= 23 && !sedangDipin()) {
                pushPerilaku("pin_layar_dilepas", "Kunci layar ujian dilepas peserta", 0);
                cobaPinLayar();
            }
        } else {
            // Di luar ujian: sekali per sesi aplikasi, sarankan akses notifikasi.
            if (!sudahPromptNotif && !ExamNotificationListener.aksesAktif(this)) {
                // Set before showing the dialog, so later resumes in this session, including the
                // return from settings, do not prompt again.
                sudahPromptNotif = true;
                promptAksesNotifikasi(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage so the session survives if the process is killed while paused.
        CookieManager.getInstance().flush();
        // Jangan catat "meninggalkan" selama deteksi native sedang diredam
        // (mis. dialog izin atau pemilih berkas).
        if (examActive && leaveSince == 0 && System.currentTimeMillis() >= deteksiDiredamSampai) {
            leaveSince = System.currentTimeMillis();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onCreate hands to restoreState.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // The key is swallowed outright: no WebView back navigation and no finishing the activity.
        if (examActive) return; // tombol kembali dikunci selama ujian.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // exitExamMode runs even when no exam is active; it clears window flags, lock task and the
        // capture callback before the WebView is destroyed.
        exitExamMode();
        // With instance null, the static push methods return early instead of touching a destroyed
        // WebView.
        instance = null;
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    // ===================================================================
    //  Mode ujian: notifikasi, perisai UI, pembagian layar.
    // ===================================================================

    void enterExamMode(boolean strict) {
        // pinPernahAktif and leaveSince are reset so each exam starts without earlier pin state or
        // time-away counts.
        examActive = true;
        examStrict = strict;
        // Mirrors the flag into the listener's static field.
        ExamNotificationListener.examActive = true;
        pinPernahAktif = false;
        leaveSince = 0;

        // Redam deteksi native sesaat selama sistem menampilkan dialog (PIN, izin).
        muteNativeDetection(12000);

        // Only strict mode adds FLAG_SECURE; overlay hiding, pinning and capture detection apply
        // in both modes.
        if (strict) {
            // FLAG_SECURE mencegah tangkapan dan rekaman layar.
            try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); } catch (Throwable ignored) {}
        }
        try {
            // setHideOverlayWindows exists from API 31; each step has its own try so one failure
            // does not skip the rest.
            if (Build.VERSION.SDK_INT >= 31) getWindow().setHideOverlayWindows(true);
        } catch (Throwable ignored) {}

        // Pins the screen now; the pin is confirmed 2.5 s later.
        cobaPinLayar();

        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // The callback only reports the screenshot; it is kept in screenCaptureCallback so
                // exitExamMode can unregister it.
                Activity.ScreenCaptureCallback cb = () ->
                        pushPerilaku("screenshot_terdeteksi", "Tangkapan layar terdeteksi oleh sistem", 0);
                screenCaptureCallback = cb;
                registerScreenCaptureCallback(getMainExecutor(), cb);
            }
        } catch (Throwable ignored) {}

        // Akses notifikasi harus diberikan peserta dari pengaturan Android;
        // catat dan minta bila belum aktif.
        try {
            // Checked each time an exam starts; the dialog gets sambilUjian = true so the settings
            // trip is not counted as leaving.
            if (!ExamNotificationListener.aksesAktif(this)) {
                pushPerilaku("akses_notifikasi_nonaktif",
                        "Akses notifikasi IAC belum aktif di pengaturan Android", 0);
                promptAksesNotifikasi(true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Safe to call when no exam is running; every step is wrapped separately so a failing call
     * does not leave later state uncleared.
     */
    void exitExamMode() {
        examActive = false;
        examStrict = false;
        ExamNotificationListener.examActive = false;
        leaveSince = 0;
        pinPernahAktif = false;
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= 31) getWindow().setHideOverlayWindows(false);
        } catch (Throwable ignored) {}
        // Releases any screen pin started by cobaPinLayar.
        try { stopLockTask(); } catch (Throwable ignored) {}
        try {
            // instanceof is false for null, so nothing is unregistered when no callback was
            // registered or on older SDKs.
            if (Build.VERSION.SDK_INT >= 34 && screenCaptureCallback instanceof Activity.ScreenCaptureCallback) {
                unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenCaptureCallback);
            }
        } catch (Throwable ignored) {}
        screenCaptureCallback = null;
    }

    /**
     * Coba sematkan layar ujian; setelah 2,5 detik periksa apakah PIN
     * benar-benar aktif.
     */
    private void cobaPinLayar() {
        // startLockTask may need user confirmation or fail silently, so success is judged only by
        // the check 2,500 ms later, which sets pinPernahAktif only if the exam is still active and
        // the task is pinned.
        try { startLockTask(); } catch (Throwable ignored) {}
        penunda.postDelayed(() -> {
            if (examActive && Build.VERSION.SDK_INT >= 23 && sedangDipin()) pinPernahAktif = true;
        }, 2500);
    }

    private boolean sedangDipin() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Any state other than LOCK_TASK_MODE_NONE, whether pinned or locked, counts as pinned.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Redam deteksi native selama durasiMs (maks. 60 detik) dan batalkan
     * hitungan meninggalkan aplikasi yang sedang berjalan.
     */
    void muteNativeDetection(int durasiMs) {
        // Clamped to 0..60000 ms: 90000 becomes 60000 and -5 becomes 0.
        durasiMs = Math.max(0, Math.min(durasiMs, 60000));
        long s = System.currentTimeMillis() + durasiMs;
        // Only extends the quiet window: a 6 s mute after a 15 s one started a second earlier
        // keeps the later end.
        if (s > deteksiDiredamSampai) deteksiDiredamSampai = s;
        // Also cancels a time-away count already in progress, so the coming resume reports
        // nothing.
        if (leaveSince != 0) leaveSince = 0;
    }

    private void promptAksesNotifikasi(boolean sambilUjian) {
        try {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("Aktifkan \"Akses notifikasi\" untuk IAC agar notifikasi " +
                            "aplikasi lain dapat ditekan selama ujian. Buka pengaturan " +
                            "sekarang?")
                    .setPositiveButton("Buka Pengaturan", (d, w) -> {
                        // Only when prompted during an exam: the pin is released so settings can
                        // open, and dariPengaturanNotif tells onResume to re-pin without reporting
                        // time away.
                        if (sambilUjian && examActive) {
                            dariPengaturanNotif = true;
                            leaveSince = 0;
                            try { stopLockTask(); } catch (Throwable ignored) {}
                        }
                        try {
                            // Failure to open settings is ignored; in that case
                            // dariPengaturanNotif stays set until the next resume.
                            startActivity(new Intent(
                                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        } catch (Throwable ignored) {}
                    })
                    .setNegativeButton("Nanti", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The obscured-window flags need API 29; the touch is blocked only during an exam.
        if (examActive && Build.VERSION.SDK_INT >= 29
                && ev != null
                && (ev.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0) {
            // Sentuhan terhalang overlay aplikasi lain: jangan diteruskan ke WebView.
            long sekarang = System.currentTimeMillis();
            // Reports at most once per 4 s: taps at 0, 1500 and 4200 ms give reports at 0 and
            // 4200, while all three are consumed.
            if (sekarang - overlayTerakhirDicatat >= 4000) {
                overlayTerakhirDicatat = sekarang;
                pushPerilaku("overlay_terdeteksi",
                        "Sentuhan terhalang lapisan aplikasi lain di atas layar ujian", 0);
            }
            // Consuming the event keeps it from reaching any view.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback callback) {
        // Returning null means no action mode, such as the copy and paste toolbar, starts during
        // an exam.
        if (examActive) return null;
        return super.startActionMode(callback);
    }

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback callback, int type) {
        if (examActive) return null;
        return super.startActionMode(callback, type);
    }

    void requestScreenCapture() {
        // Dialog izin proyeksi membuat aktivitas berhenti sesaat; redam deteksi.
        muteNativeDetection(15000);
        // On API 33+ notification permission is requested first; its result is not awaited, and
        // the capture consent screen follows right away.
        if (Build.VERSION.SDK_INT >= 33
                && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        }
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A missing projection service is reported to the page through pushStopped instead of
        // throwing.
        if (mgr == null) {
            pushStopped("Perangkat tidak mendukung perekaman layar.");
            return;
        }
        try {
            // The result comes back in onActivityResult under REQ_SCREEN.
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ_SCREEN);
        } catch (Throwable t) {
            pushStopped("Tidak dapat membuka izin rekam layar.");
        }
    }

    void stopScreenCapture() {
        // Stops the capture service; an exception from stopService is ignored.
        try { stopService(new Intent(this, ScreenCaptureService.class)); } catch (Exception ignored) {}
    }

    // ===================================================================
    //  Hasil izin / aktivitas.
    // ===================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCREEN) {
            // The consent result code and data are passed to the service as "result_code" and
            // "result_data"; API 26+ needs a foreground-service start.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Intent svc = new Intent(this, ScreenCaptureService.class);
                svc.putExtra("result_code", resultCode);
                svc.putExtra("result_data", data);
                try {
                    if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
                    else startService(svc);
                } catch (Throwable t) {
                    pushStopped("Perangkat menolak rekam layar. Ujian tetap berjalan tanpa rekam layar.");
                }
            } else {
                // Cancelling the consent screen also lands here, with a null data intent or a
                // non-OK code.
                pushStopped("Izin rekam layar ditolak peserta.");
            }
        } else if (requestCode == REQ_FILE) {
            if (uploadMessage != null) {
                // parseResult gives null on cancel, so the page's callback is completed with null
                // and the chooser can be opened again.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MEDIA && pendingMediaRequest != null) {
            PermissionRequest req = pendingMediaRequest;
            // Cleared before granting so a later permission result cannot answer the same request
            // twice.
            pendingMediaRequest = null;
            // An empty result array, as when the dialog is dismissed, counts as denied; a single
            // denial also denies every resource.
            boolean ok = grantResults.length > 0;
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) { ok = false; break; }
            try {
                // When all Android permissions are granted, every resource the page asked for is
                // granted.
                if (ok) req.grant(req.getResources());
                else req.deny();
            } catch (Throwable ignored) {}
        }
    }

    /** Apakah halaman yang sedang dimuat berasal dari asal aplikasi? Aman dari thread bridge. */
    boolean halamanAplikasi() {
        // Reads the volatile halamanSaatIni set in onPageStarted.
        return asalAplikasi(halamanSaatIni);
    }

    /** Skema, host, dan port sama dengan APP_URL. */
    private static boolean asalAplikasi(Uri uri) {
        Uri app = Uri.parse(APP_URL);
        return uri != null && app.getScheme().equals(uri.getScheme())
                && app.getHost().equalsIgnoreCase(uri.getHost()) && app.getPort() == uri.getPort();
    }

    private boolean hasPermission(String p) {
        // Below API 23 runtime permissions do not exist, so everything counts as granted.
        if (Build.VERSION.SDK_INT < 23) return true;
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Perpanjang umur cookie PHPSESSID agar sesi login bertahan setelah
     * aplikasi ditutup.
     */
    private void simpanSesiCookie(String url) {
        // Only pages whose URL starts with APP_URL trigger the rewrite.
        if (url == null || !url.startsWith(APP_URL)) return;
        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(APP_URL);
        if (cookie == null) return;
        // getCookie returns "name=value; name2=value2", so each part is trimmed before the prefix
        // test.
        for (String bagian : cookie.split(";")) {
            String b = bagian.trim();
            if (b.startsWith("PHPSESSID=")) {
                // Sets the same name and value again with Path=/ and Max-Age, which turns the
                // session cookie into one kept for 30 days.
                cm.setCookie(APP_URL, b + "; Path=/; Max-Age="
                        + UMUR_COOKIE_DETIK + "; Secure");
                cm.flush();
                return;
            }
        }
    }

    // ===================================================================
    //  Push event native ke halaman web (bisa dipanggil dari thread rekam).
    // ===================================================================

    static void pushFrame(String base64) {
        MainActivity a = instance != null ? instance.get() : null;
        // Frames are sent only while the loaded page has the app's origin; a null frame is
        // dropped.
        if (a == null || a.webView == null || base64 == null || !a.halamanAplikasi()) return;
        final String js = "window.__iacBingkaiLayarNative&&window.__iacBingkaiLayarNative('" + base64 + "')";
        // evaluateJavascript has to run on the UI thread, and webView is checked again there
        // because onDestroy may have nulled it in the meantime.
        a.runOnUiThread(() -> {
            try {
                if (a.webView != null) a.webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }

    static void pushStopped(String reason) {
        MainActivity a = instance != null ? instance.get() : null;
        if (a == null || a.webView == null) return;
        // Single quotes are removed so the reason cannot end the JavaScript string literal; null
        // gets a default message.
        final String safe = reason == null ? "Pembagian layar dihentikan." : reason.replace("'", "");
        final String js = "window.__iacLayarNativeBerhenti&&window.__iacLayarNativeBerhenti('" + safe + "')";
        a.runOnUiThread(() -> {
            try {
                if (a.webView != null) a.webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Laporkan perilaku peserta ke halaman ujian, hanya saat ujian aktif.
     * Teks dibersihkan dan dipotong, durasi dibatasi 0..86400 detik.
     */
    static void pushPerilaku(String event, String detail, long detik) {
        MainActivity a = instance != null ? instance.get() : null;
        // Nothing is sent outside an exam, so callers need no checks of their own.
        if (a == null || a.webView == null || !a.examActive) return;
        // Event is cut to 40 characters, detail to 120, and seconds are clamped: 100000 becomes
        // 86400 and -3 becomes 0.
        final String js = "window.__iacNativePerilaku&&window.__iacNativePerilaku('"
                + bersihkanJs(event, 40) + "','" + bersihkanJs(detail, 120) + "',"
                + Math.max(0, Math.min(detik, 86400)) + ")";
        a.runOnUiThread(() -> {
            try {
                if (a.webView != null) a.webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }

    private static String bersihkanJs(String s, int max) {
        if (s == null) return "";
        // Backslashes and single quotes are removed and line breaks become spaces before
        // truncation, so "a'b\nc" becomes "ab c".
        String v = s.replace("\\", "").replace("'", "").replace("\n", " ").replace("\r", " ");
        return v.length() > max ? v.substring(0, max) : v;
    }

    // ===================================================================
    //  Client WebView internal.
    // ===================================================================

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The whole decision runs on the UI thread, where pendingMediaRequest and the
            // permission dialog are used.
            runOnUiThread(() -> {
                try {
                    // Hanya halaman dari asal aplikasi yang boleh memakai kamera/mikrofon.
                    if (!asalAplikasi(request.getOrigin())) {
                        // Pages from any other origin are denied before any Android permission is
                        // checked.
                        request.deny();
                        return;
                    }
                    // Dialog izin kamera/mikrofon: redam deteksi sesaat.
                    muteNativeDetection(15000);
                    // Collects only the Android permissions that are still missing for the
                    // requested camera and microphone resources.
                    List<String> need = new ArrayList<>();
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                                && !hasPermission(Manifest.permission.CAMERA)) {
                            need.add(Manifest.permission.CAMERA);
                        }
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                                && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            need.add(Manifest.permission.RECORD_AUDIO);
                        }
                    }
                    // With nothing missing, or below API 23, the request is granted at once;
                    // otherwise onRequestPermissionsResult finishes it.
                    if (!need.isEmpty() && Build.VERSION.SDK_INT >= 23) {
                        pendingMediaRequest = request;
                        MainActivity.this.requestPermissions(
                                need.toArray(new String[0]), REQ_MEDIA);
                    } else {
                        request.grant(request.getResources());
                    }
                } catch (Throwable t) {
                    // On any error the pending request is dropped and denied, so the page is not
                    // left waiting.
                    pendingMediaRequest = null;
                    try { request.deny(); } catch (Throwable ignored) {}
                }
            });
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
            // Pemilih berkas membuka aplikasi lain: redam deteksi sesaat.
            muteNativeDetection(20000);
            // The WebView expects every chooser callback to be completed, so an older pending one
            // is answered with null first.
            if (uploadMessage != null) uploadMessage.onReceiveValue(null);
            uploadMessage = filePath;
            Intent intent;
            try {
                // If the page's parameters cannot build an intent, the fallback is any openable
                // file.
                intent = fileChooserParams.createIntent();
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
            }
            try {
                startActivityForResult(intent, REQ_FILE);
                return true;
            } catch (Exception e) {
                // Returning false tells the WebView no chooser was shown, and the cleared field
                // lets the next request proceed.
                uploadMessage = null;
                return false;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Returning false means no new window is created in either mode; during an exam the
            // attempt is also reported.
            if (examActive) {
                pushPerilaku("jendela_baru_diblokir", "Permukaan jendela baru ditolak selama ujian", 0);
            }
            return false;
        }

        // Dialog JS (alert/confirm/prompt/beforeunload) ditampilkan lewat AlertDialog.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true means this activity answers the dialog; each path calls confirm or
            // cancel once, and cancelling an alert confirms it.
            try {
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.confirm())
                        .show();
            } catch (Throwable t) {
                result.confirm();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            try {
                // Dismissing with back counts as cancel, so the page's confirm() receives false.
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setNegativeButton("Batal", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
            } catch (Throwable t) {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            try {
                android.widget.EditText input = new android.widget.EditText(MainActivity.this);
                // A null default value starts the input empty; OK passes the typed text to the
                // page.
                input.setText(defaultValue == null ? "" : defaultValue);
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("OK", (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("Batal", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
            } catch (Throwable t) {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            try {
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setNegativeButton("Batal", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
            } catch (Throwable t) {
                // If the dialog cannot be shown, the unload is confirmed and navigation goes
                // ahead.
                result.confirm();
            }
            return true;
        }
    }

    private class NavClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Records the main page URL at load start, which the bridges and pushFrame use for
            // origin checks.
            halamanSaatIni = url == null ? null : Uri.parse(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            boolean http = "http".equals(scheme) || "https".equals(scheme);
            // Selama ujian hanya host dan jalur aplikasi yang boleh dibuka;
            // selainnya diblokir dan dicatat. Di luar ujian, skema non-http
            // diserahkan ke aplikasi lain.
            if (examActive) {
                // Appending "/" lets the bare directory match: "/dashboard" becomes "/dashboard/"
                // and passes, as does "/dashboard/ujian/".
                String path = uri.getPath() == null ? "" : uri.getPath();
                // Host sama (tanpa beda huruf besar/kecil) dan jalur di bawah jalurAplikasi.
                boolean sahAplikasi = http && hostAplikasi != null
                        && hostAplikasi.equalsIgnoreCase(uri.getHost())
                        && (path + "/").startsWith(jalurAplikasi);
                // Returning false lets the WebView load the URL itself.
                if (sahAplikasi) return false;
                pushPerilaku("tautan_luar_diblokir",
                        "Tautan luar diblokir: " + scheme + "://" + uri.getHost(), 0);
                // Blocked URLs are only reported, and the WebView stays on the current page.
                return true;
            }
            // Outside an exam, http and https load in the WebView and other schemes go to another
            // app through ACTION_VIEW; if no app can handle them, nothing happens.
            if (http) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {}
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, so a newly issued session cookie is extended as soon
            // as it appears.
            simpanSesiCookie(url);
        }
    }
}
